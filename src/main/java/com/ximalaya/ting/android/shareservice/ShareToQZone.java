package com.ximalaya.ting.android.shareservice;

import com.ximalaya.ting.android.shareservice.base.IShareDstType;

/**
 * QQ zone: the same QQ share, the model's dest type picks the zone.
 */
public class ShareToQZone extends ShareToQQ {

    public ShareToQZone(IShareDstType.IShareTypeEnum shareTypeEnum) {
        super(shareTypeEnum);
    }
}
