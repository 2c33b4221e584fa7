/*
 * Defines a share destination: the contract each platform target follows, plus the five built-in
 * destinations. Each destination has an icon, a title, an ordering index and an English code.
 * Callers start a share with doShareAction, passing the activity, model and result callback. The
 * outcome is reported through shareSuccess or shareFail, and releaseData frees per-share state.
 */
package com.ximalaya.ting.android.shareservice.base;

import android.app.Activity;

import com.ximalaya.ting.android.shareservice.R;
import com.ximalaya.ting.android.shareservice.ShareModel;

import java.io.Serializable;

public interface IShareDstType extends Serializable {

     /**
      * These codes are the enName values of the matching CommonShareType constants.
      */
     String SHARE_TYPE_WX_FRIEND = "weixin";
     String SHARE_TYPE_WX_CIRCLE = "weixinGroup";
     String SHARE_TYPE_SINA_WB = "tSina";
     String SHARE_TYPE_QQ = "qq";
     String SHARE_TYPE_QZONE = "qzone";

    /**
     * 分享类型enum定义，枚举介绍：
     * 1.TYPE_WX_CIRCLE,微信朋友圈，序号1；
     * 2.TYPE_WX,微信好友，序号2；
     * 3.TYPE_SINA_WB，新浪微博，序号3；
     * 4.TYPE_QQ,QQ好友，序号4；
     * 5.TYPE_QZONE,QQ空间，序号5；
     *
     */
    public interface IShareTypeEnum {
        int getIconResId();

        String getTitle();

        /**
         * Position used when ordering destinations; the built-in values run from 1 to 5.
         */
        int getIndex();     // 排列序号
        
        String getEnName();
        
    }

    /**
     * The fields are public and have setters. Because each enum constant is a single shared
     * instance, a change made anywhere is seen by every user of that constant in the process.
     */
    public enum CommonShareType implements IShareTypeEnum {
    	TYPE_WX_CIRCLE(R.drawable.share_sv_main_share_weixin_circle, "微信朋友圈", 1,SHARE_TYPE_WX_CIRCLE),
        TYPE_WX(R.drawable.share_sv_main_share_weixin, "微信好友", 2,SHARE_TYPE_WX_FRIEND),
        TYPE_SINA_WB(R.drawable.share_sv_main_share_weibo, "新浪微博", 3,SHARE_TYPE_SINA_WB),
        TYPE_QQ(R.drawable.share_sv_main_share_qq_friend, "QQ好友", 4,SHARE_TYPE_QQ),
        TYPE_QZONE(R.drawable.share_sv_main_share_qq_zone, "QQ空间", 5,SHARE_TYPE_QZONE);

        CommonShareType(int resId, String title, int index,String enName) {
            this.iconResId = resId;
            this.title = title;
            this.index = index;
            this.enName = enName;
        }

        public int iconResId;
        public String title;
        public int index;
        public String enName;

        @Override
        public int getIconResId() {
            return iconResId;
        }

        @Override
        public String getTitle() {
            return title;
        }
        
        @Override
        public int getIndex() {
            return index;
        }
        
        @Override
        public String getEnName() {
        	return enName;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIndex(int index) {
            this.index = index;
        }
        
        public void setEnName(String enName) {
            this.enName = enName;
        }

    }

    void shareFail(ShareFailMsg failMsg);

    void shareSuccess();

    void releaseData();

    /**
     * Starts a share of the model from the given activity; the result is delivered to
     * shareCallback.
     */
    void doShareAction(Activity activity, ShareModel model, IShareResultCallBack shareCallback);
}
