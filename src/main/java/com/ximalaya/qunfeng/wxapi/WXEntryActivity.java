/*
 * Receives WeChat SDK callbacks on a fresh launch and on re-delivery. Both paths go through
 * handle(), which lets the SDK dispatch to onReq or onResp. A response is forwarded to
 * WXAuthCodeObservable, keyed by its transaction. Every path ends by finishing the activity.
 */
package com.ximalaya.qunfeng.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.Constants;
import com.ximalaya.ting.android.wxcallback.wxsharelogin.WXAuthCodeObservable;

/**
 * The activity WeChat calls back after a request: it passes the answer to WXAuthCodeObservable,
 * keyed by the request's transaction, and closes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created in onCreate before handle runs, so it is always set by the time
        // onNewIntent calls handle.
        api = WXAPIFactory.createWXAPI(getApplicationContext(), Constants.WEIXIN_APP_ID, false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new callback intent instead of the one
        // that first launched the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // When the SDK does not recognise the intent, no onReq or onResp will come, so the
        // activity finishes here instead.
        if (!api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Success means only errCode ERR_OK. The observers receive the error text and code
        // unchanged, so they can tell a cancel from a failure.
        WXAuthCodeObservable.getInstance().notifyObservers(resp.transaction,
                resp.errCode == BaseResp.ErrCode.ERR_OK, resp.errStr, resp.errCode);
        finish();
    }
}
