/*
 * Holds the data for one share request as a plain bean that a share target reads, with one
 * subclass each for WX, QQ and WB that carries that target's extra fields. Callers fill a model
 * through its setters and pass it to ShareService.share, which hands it to the chosen target.
 * ShareToQQ casts it to QQShareModel, and ShareToSinaWB casts it to WBShareModel and sends it to
 * an activity as a Serializable intent extra. All subclasses share the integer content-type codes,
 * and each subclass lists the codes it accepts in its own IntDef annotation.
 */
package com.ximalaya.ting.android.shareservice;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.IntDef;

import com.ximalaya.ting.android.shareservice.base.ISDKShareLifeCycleListener;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Getters and setters only read or write their field, with no checks, so which fields matter
 * depends on the target and content type chosen.
 */
public class ShareModel  implements Serializable{
    /**
     * Content-type codes 0 to 5 are stored in shareContentType and listed in each subclass's
     * IntDef, and they are compared as plain ints.
     */
    public static final int SHARE_CONTENT_MUSIC = 0;
    public static final int SHARE_CONTENT_IMAGE = 1;
    public static final int SHARE_CONTENT_TEXT = 2;
    public static final int SHARE_CONTETN_WEB = 3;
    public static final int SHATE_CONTENT_APP = 4;
    public static final int SHATE_CONTENT_MINIPROGRAM = 5;

    /**
     * 以字符串(json)形式保存的分享内容
     */
    private String serializableContent;

    private int type;
    /**
     * Holds one of the content-type codes. The WX and WB constructors set it, while QQShareModel
     * leaves it at 0, the music code, unless setShareContentType is called.
     */
    private int shareContentType;
    private long id;
    private String shareUrl;
    private byte[] shareBitmap;//二进制流分享
    private byte[] thumbData;
    private String title;
    private String content;
    private String description;
    /**
     * When this is set, ShareToQQ hands its Tencent IUiListener to this listener before it starts
     * a share.
     */
    private ISDKShareLifeCycleListener sdkShareLifeCycleListener;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSerializableContent() {
        return serializableContent;
    }

    public void setSerializableContent(String serializableContent) {
        this.serializableContent = serializableContent;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public byte[] getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(byte[] shareBitmap) {
        this.shareBitmap = shareBitmap;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public void setThumbData(byte[] thumbData) {
        this.thumbData = thumbData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getShareContentType() {
        return shareContentType;
    }

    public void setShareContentType(int shareContentType) {
        this.shareContentType = shareContentType;
    }

    public ISDKShareLifeCycleListener getSdkShareLifeCycleListener() {
        return sdkShareLifeCycleListener;
    }

    public void setSdkShareLifeCycleListener(ISDKShareLifeCycleListener sdkShareLifeCycleListener) {
        this.sdkShareLifeCycleListener = sdkShareLifeCycleListener;
    }


    /**
     * Destination and content type are fixed at construction. The other fields default to null or
     * 0, so miniprogramType is 0 unless it is set.
     */
    public static class WXShareModel extends ShareModel {
        private int destType;//0是分享到朋友,1是分享到朋友圈
        private String audioUrl;
        private String musicUrl;
        private String webpageUrl;
        /**
         * Held as a live Bitmap rather than as bytes, unlike shareBitmap and thumbData in the base
         * class.
         */
        private Bitmap imgBmp;
        private String userName;
        private String path;
        private int miniprogramType;//小程序版本类型：正式版:0，开发版:1，体验版:2

        @WXShareContentTypes
        public WXShareModel(int destType,int shareContentType) {
            this.destType = destType;
            setShareContentType(shareContentType);
        }

        public int getDestType() {
            return destType;
        }

        public void setDestType(int destType) {
            this.destType = destType;
        }

        public String getAudioUrl() {
            return audioUrl;
        }

        public void setAudioUrl(String audioUrl) {
            this.audioUrl = audioUrl;
        }

        public String getMusicUrl() {
            return musicUrl;
        }

        public void setMusicUrl(String musicUrl) {
            this.musicUrl = musicUrl;
        }

        public String getWebpageUrl() {
            return webpageUrl;
        }

        public void setWebpageUrl(String webpageUrl) {
            this.webpageUrl = webpageUrl;
        }

        public Bitmap getImgBmp() {
            return imgBmp;
        }

        public void setImgBmp(Bitmap imgBmp) {
            this.imgBmp = imgBmp;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getMiniprogramType() {
            return miniprogramType;
        }

        public void setMiniprogramType(int miniprogramType) {
            this.miniprogramType = miniprogramType;
        }

        /**
         * Accepts all six base content-type codes.
         */
        @IntDef({SHARE_CONTENT_MUSIC,SHARE_CONTENT_IMAGE,SHARE_CONTENT_TEXT,SHARE_CONTETN_WEB,SHATE_CONTENT_APP,SHATE_CONTENT_MINIPROGRAM})
        @Retention(RetentionPolicy.SOURCE)
        public @interface WXShareContentTypes{}
    }

    /**
     * Only destType is taken at construction. The bundle must be set before sharing, because
     * ShareToQQ passes it straight to Tencent.shareToQQ or shareToQzone.
     */
    public static class QQShareModel extends ShareModel{

        private int destType;//0是分享到QQ好友,其他是分享到QQ空间
        private Bundle bundle;
        /**
         * Value 5 equals SHATE_CONTENT_MINIPROGRAM, so the meaning of 5 depends on which model
         * type carries it.
         */
        public static final int SHARE_CONTENT_IMAGE_TEXT = 5;
        public static final int SHARE_CONTENT_DEFAULT = 100;

        @QQShareContentTypes
        public QQShareModel(int destType) {
            this.destType = destType;
        }

        public int getDestType() {
            return destType;
        }

        public void setDestType(int destType) {
            this.destType = destType;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * QQ accepts only the text, image-text and default codes.
         */
        @IntDef({SHARE_CONTENT_TEXT,SHARE_CONTENT_IMAGE_TEXT,SHARE_CONTENT_DEFAULT})
        @Retention(RetentionPolicy.SOURCE)
        public @interface QQShareContentTypes{}
    }

    /**
     * ShareToSinaWB puts an instance into an Intent as a Serializable extra under
     * KEY_WB_SHARE_MODEL, so it reaches the receiving activity through Java serialization of its
     * fields.
     */
    public static class WBShareModel extends ShareModel  implements Serializable{

        private String defaultContent;

        /**
         * Leaves shareContentType at 0, the music code.
         */
        public WBShareModel(){}

        @WBShareContentTypes
        public WBShareModel(int shareContentType) {
            setShareContentType(shareContentType);
        }

        public String getDefaultContent() {
            return defaultContent;
        }

        public void setDefaultContent(String defaultContent) {
            this.defaultContent = defaultContent;
        }

        /**
         * WB leaves out the web and miniprogram codes.
         */
        @IntDef({SHARE_CONTENT_MUSIC,SHARE_CONTENT_IMAGE,SHARE_CONTENT_TEXT,SHATE_CONTENT_APP})
        @Retention(RetentionPolicy.SOURCE)
        public @interface WBShareContentTypes{}

    }
}
