package com.ximalaya.ting.android.shareservice;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;

/**
 * WeChat moments: the same WeChat share, the model's dest type picks the timeline scene.
 */
public class ShareToWXCircle extends ShareToWX {

    public ShareToWXCircle(IShareDstType.IShareTypeEnum shareTypeEnum) {
        super(shareTypeEnum);
    }
}
