/*
 * Shows one pop-up as a fragment whose view is built in code. newInstance puts the pop-up's name
 * and link into the arguments and the library's callback into a field. onCreate reads the
 * arguments back and fetches the callback again when the field is empty. The view is a dimmed
 * full-screen layer with a 280 dp square content panel centred and a close label at the top end.
 * The callback hears onLoadSuccess once the view exists, onJump when the panel is tapped and
 * onClose when close is tapped.
 */
package com.ximalaya.ting.android.mountains.common.firework;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ximalaya.ting.android.firework.FireworkApi;
import com.ximalaya.ting.android.firework.base.IFireworkPopPage;
import com.ximalaya.ting.android.firework.base.PopActionCallback;
import com.ximalaya.ting.android.firework.model.AdModel;
import com.ximalaya.ting.android.firework.model.Firework;
import com.ximalaya.ting.android.firework.model.FireworkShowInfo;

/**
 * The page of one pop-up: its content (the pop-up's name on a plain panel, standing for the
 * resource image) opens the pop-up's link, the close button closes it. It tells the pop-up
 * manager when it is ready, when it is closed and when the user follows it.
 */
public class FireworkPopFragment extends Fragment implements IFireworkPopPage {
    /**
     * The callback is not kept in the arguments, so a fragment the system recreates starts with
     * null here; onCreate fills it in again.
     */
    private PopActionCallback popAction;
    private String title;
    private String link;

    static FireworkPopFragment newInstance(FireworkShowInfo info) {
        FireworkPopFragment f = new FireworkPopFragment();
        Bundle args = new Bundle();
        args.putString("title", info.getName());
        // The link is jumpUrl for a Firework, realLink for an AdModel, or otherwise null. Firework
        // is tested first, so an object of both kinds takes jumpUrl.
        args.putString("link", info instanceof Firework ? ((Firework) info).jumpUrl
                : info instanceof AdModel ? ((AdModel) info).realLink : null);
        f.setArguments(args);
        // Setting the callback here makes it available before onCreate runs.
        f.setPopAction(FireworkApi.getInstance().getPopActionCallback());
        return f;
    }

    @Override
    public void setPopAction(PopActionCallback popAction) {
        this.popAction = popAction;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is fetched only when the field is empty, so one given by newInstance or
        // setPopAction is kept.
        if (popAction == null) popAction = FireworkApi.getInstance().getPopActionCallback();
        // Without arguments, as when the fragment is created outside newInstance, title and link
        // stay null.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            link = getArguments().getString("link");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // As an ARGB colour this is black at alpha 0x99 (153 of 255, about 60%), so the page
        // beneath stays faintly visible.
        root.setBackgroundColor(0x99000000);
        TextView content = new TextView(inflater.getContext());
        content.setText(title == null ? "" : title);
        content.setTextColor(Color.WHITE);
        content.setTextSize(20);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(0xFFF86F2D);
        content.setOnClickListener(v -> {
            // While no callback is set, taps do nothing.
            if (popAction != null) popAction.onJump(this);
        });
        // The size is truncated, not rounded: at density 2.75 it gives 770 px.
        int size = (int) (280 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.addView(content, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        TextView close = new TextView(inflater.getContext());
        close.setText("Close");
        close.setTextColor(Color.WHITE);
        close.setBackgroundColor(0xFF444444);
        // These padding values are raw pixels, not dp.
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(v -> {
            if (popAction != null) popAction.onClose(this);
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Success is reported as soon as the view exists, since its content is built in code with
        // nothing to load.
        if (popAction != null) popAction.onLoadSuccess();
    }

    /** The link the pop-up leads to. */
    public String getLink() {
        return link;
    }
}
