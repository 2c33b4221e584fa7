/*
 * Exposes two native UI actions to Flutter. "showBottomSheet" shows a bottom-sheet dialog fragment
 * whose HTML content comes from the call argument. "showHistoryDrawer" opens the menu when the
 * current activity is MainActivity. The fragment builds its content view in onCreateDialog and
 * gives the sheet container a rounded background. It also keeps the sheet's behavior, so onStart
 * can expand it and a state callback can hide and dismiss it after a drag.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.plugins.base.XMMethodChannel;
import com.ximalaya.ting.android.mountains.pages.main.MainActivity;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class NativeViewPlugin extends XMMethodChannel.XMMethodCallHandler {

    public static final String NAME = "XMNativeView";

    public NativeViewPlugin(PluginRegistry.Registrar registrar) {
        super(registrar);
    }

    @Override
    public void realMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method){
            case "showBottomSheet":
                // The argument must be a String; any other type throws ClassCastException here,
                // outside the try block in showBottomSheet.
                showBottomSheet((String) methodCall.arguments,result);
                break;

            case "showHistoryDrawer":
                openHistoryDrawer(result);
                break;
        }

    }

    private void showBottomSheet(String content, MethodChannel.Result result){
        try {
            // The host must be a FragmentActivity. Any failure, including that cast, is reported
            // as error "-1" with the exception message.
            FlutterBottomSheetFragment.newInstance(content).show(((FragmentActivity)registrar.activity()).getSupportFragmentManager(),"dialog");
            result.success("成功");
        }catch (Exception e){
            result.error("-1",e.getMessage(),null);
        }
    }

    private void openHistoryDrawer(MethodChannel.Result result){
        Activity activity = registrar.activity();
        // Only the main activity has the drawer; from any other page the call fails with "wrong
        // page".
        if (activity instanceof MainActivity){
            ((MainActivity) activity).setMenuStatus(true);
            result.success(null);
        }else {
            result.error("-1","wrong page",null);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static class FlutterBottomSheetFragment extends BottomSheetDialogFragment {

        private String contentText;
        private TextView content;
        private ImageView dropArrow;

        /**
         * The content travels in the arguments bundle, which the fragment keeps when it is
         * re-created.
         */
        public static FlutterBottomSheetFragment newInstance(String content){
            FlutterBottomSheetFragment fragment = new FlutterBottomSheetFragment();
            Bundle bundle = new Bundle();
            bundle.putString("content",content);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
            View view = View.inflate(getContext(), R.layout.bottom_sheet_flutter_common, null);
            // Full width and a fixed height of 300 dp, converted to pixels.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,BaseUtil.dp2px(getActivity(),300)));
            initView(view);
            //获取对应key的html内容，最好支持带图片
            content.setText(Html.fromHtml(getArguments().getString("content")));
            dialog.setContentView(view);
            //圆角背景
            if (view.getParent() != null && (view.getParent() instanceof View)) {
                View parent = (View) view.getParent();
                parent.setBackgroundResource(R.drawable.bottom_shape_round);
            }
            // Behavior of that same container, kept in a field because onStart and the callback
            // need it.
            mBehavior = BottomSheetBehavior.from((View) view.getParent());
            mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Any settling, after a drag up or down, is turned into hiding, and reaching
                    // the hidden state dismisses the dialog, so the sheet never rests at a partial
                    // height.
                    if (newState == BottomSheetBehavior.STATE_SETTLING) {
                        mBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    } else if (newState == BottomSheetBehavior.STATE_HIDDEN){
                        dialog.dismiss();
                    }

                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });

            return dialog;
        }

        private BottomSheetBehavior mBehavior;
        @Override
        public void onStart() {
            // Runs after onCreateDialog has set mBehavior, then expands the sheet fully instead of
            // leaving it at peek height.
            super.onStart();
            //初始展开
            mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }



        private void initView(View view) {
            dropArrow = view.findViewById(R.id.drop_arrow);
            content = view.findViewById(R.id.content);
        }
    }
}
