/*
 * Binds share targets into grid cells for ShareDialog. Each cell gets the target's title and icon,
 * and the icon is swapped for a local drawable for five known names when the context is an
 * Activity. bindViewDatas hands the icon, model and position to setClickListener, and taps
 * arriving in onClick are forwarded, with the adapter's whole list, to the IHandleClick the dialog
 * set. Once removeHandleItemClick clears that handler, taps are ignored.
 */
package com.ximalaya.ting.android.mountains.utils.share;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.utils.BaseUtil;
import com.ximalaya.ting.android.shareservice.AbstractShareType;
import com.ximalaya.ting.android.xmtrace.AutoTraceHelper;

import java.util.List;

public class ShareDialogAdapter extends HolderAdapter<AbstractShareType> {

    private IHandleClick mHandlerClick;
    /**
     * Read when each view holder is built; true enlarges icons to 44 dp square.
     */
    private boolean isDubbingNewType = false;

    /**
     * The same list given to the superclass; it is passed to the click handler so that the
     * position indexes it.
     */
    private List<AbstractShareType> mShareTypeList;

    public ShareDialogAdapter(Context context, List<AbstractShareType> shareTypeList, boolean isDubbingNewType) {
        super(context, shareTypeList);
        this.isDubbingNewType = isDubbingNewType;
        this.mShareTypeList = shareTypeList;
    }

    public void setHandleItemClick(IHandleClick listener) {
        this.mHandlerClick = listener;
    }

    public void removeHandleItemClick() {
        this.mHandlerClick = null;
    }

    @Override
    public void onClick(View v, AbstractShareType model, int position, BaseViewHolder holder) {
        // A null handler means none was set or the dialog has dismissed, so the tap is dropped.
        if (null != mHandlerClick) {
            mHandlerClick.onItemClick(v, model, position, mShareTypeList);
        }
    }


    @Override
    public BaseViewHolder buildHolder(View view) {
        return new ShareDialogViewHolder(view);
    }

    @Override
    public void bindViewDatas(BaseViewHolder viewHolder, AbstractShareType model, int position) {
        ShareDialogViewHolder holder = (ShareDialogViewHolder) viewHolder;
        // The share type's own icon is the default; it is overridden below only when the context
        // is an Activity and the name matches.
        holder.shareImg.setImageResource(model.getIconResId());
        if (context instanceof Activity) {
            // getEnName must not return null here, or equals throws.
            if (model.getEnName().equals("qq")) {
                holder.shareImg.setImageResource(R.drawable.qq_share);
            } else if (model.getEnName().equals("qzone")) {
                holder.shareImg.setImageResource(R.drawable.share_sv_main_share_qq_zone_land);
            } else if (model.getEnName().equals("tSina")) {
                holder.shareImg.setImageResource(R.drawable.sina_share);
            } else if (model.getEnName().equals("weixinGroup")) {
                holder.shareImg.setImageResource(R.drawable.wx_group_share);
            } else if (model.getEnName().equals("weixin")) {
                holder.shareImg.setImageResource(R.drawable.wx_share);
            }
        }
        holder.shareTitle.setText(model.getTitle());
        // Only the icon is made clickable, and the bound position is passed through to onClick.
        setClickListener(holder.shareImg, model, position, viewHolder);
        AutoTraceHelper.bindData(holder.shareImg, model);
    }

    @Override
    public int getConvertViewId() {
        return R.layout.host_item_panel_share_grid;
    }

    class ShareDialogViewHolder extends BaseViewHolder {
        final TextView shareTitle;
        final TouchableImageView shareImg;

        public ShareDialogViewHolder(View convertView) {
            shareTitle = (TextView) convertView.findViewById(R.id.main_group_share_title);
            shareImg = (TouchableImageView) convertView.findViewById(R.id.main_group_share_img);
            // Reads the outer adapter's flag, which the constructor sets before any holder is
            // built; ShareDialog passes false, so the inflated sizes stay unchanged.
            if (isDubbingNewType) {
                ViewGroup.LayoutParams layoutParams = shareImg.getLayoutParams();
                layoutParams.width = BaseUtil.dp2px(shareImg.getContext(), 44);
                layoutParams.height = BaseUtil.dp2px(shareImg.getContext(), 44);
                shareImg.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Receives the adapter's whole list so the handler can check the position against it.
     */
    public interface IHandleClick {
        void onItemClick(View v, AbstractShareType model, int position, List<AbstractShareType> shareTypeList);
    }
}
