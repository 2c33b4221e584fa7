/*
 * Holds string keys shared by share code: action names and an extra key for selecting or
 * cancelling a share destination, and a chatroom share-success action with its uid extra. It also
 * holds the identifiers for each share channel or extra action such as saving, QR codes or adding
 * to the desktop. CustomShareDstType adapts custom destinations to the share service's type
 * interface, but it declares no constants.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.share;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;

public class ShareConstants {


    public static final String ACTION_SELECT_SHARE_DEST_TYPE = "com.ximalaya.android.ting.ACTION_SELECT_SHARE_DEST_TYPE";
    public static final String ACTION_CANCEL_SHARE_DIALOG = "com.ximalaya.android.ting.ACTION_CANCEL_SHARE_DIALOG";
    public static final String KEY_SHARE_DEST_TYPE = "key_share_dest_type";

    public static final String ACTION_SHARE_USER_CHATROOM_TING_ZONE = "user_chatroom_share_ting_zong_sucess";
    public static final String SHARE_SUCESS_PARAM_ANCHOR_UID = "user_chatroom_anchor_uid";

    public static final String SHARE_STRING_MESSAGE = "message";

    /**
     * Channel identifiers mix styles (snake_case, camelCase, single words), so each must be copied
     * exactly as written; e.g. the link channel's value is url, not link.
     */
    public static final String SHARE_TYPE_SAVE_LOCAL = "save_to_local";
    public static final String SHARE_TYPE_DOWNLOAD = "download";
    public static final String SHARE_TYPE_CREATE_QR_CODE = "qrcode";
    public static final String SHARE_TYPE_CREATE_WEIKE_QR = "weike_qrcode";
    public static final String SHARE_TYPE_MORE = "more";
    public static final String SHARE_TYPE_LINK = "url";
    public static final String SHARE_TYPE_SHORT_CONTENT = "share_short_content";

    //发送到钉钉
    public static final String SHARE_TYPE_DINGDING = "dingTalk";
    public static final String SHARE_TYPE_TING_CIRCLE = "tingZone";

    //分享至社区
    public static final String SHARE_TYPE_COMMUNITY = "community";

    //分享至喜马族群
    public static final String SHARE_TYPE_XM_GROUP = "xmGroup";

    //添加至桌面
    public static final String SHARE_TYPE_ADD_TO_DESKTOP = "add_to_desktop";

    // 签到分享
    public static final String SHARE_TYPE_ALBUM_CHECK_IN_ACTIVITY = "activityAlbumCheckIn";

    /**
     * The lone semicolon ends an empty constant list so that fields and methods can follow. Any
     * added constant must pass an icon resource id, a title, an index and an English name, which
     * the getters return unchanged.
     */
    public enum CustomShareDstType implements IShareDstType.IShareTypeEnum {

        ;

        public int iconResId;
        public String title;
        public int index;
        public String enName;

        CustomShareDstType(int iconResId, String title, int index, String enName) {
            this.iconResId = iconResId;
            this.title = title;
            this.index = index;
            this.enName = enName;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public int getIconResId() {
            return iconResId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getEnName() {
            return enName;
        }
    }
}
