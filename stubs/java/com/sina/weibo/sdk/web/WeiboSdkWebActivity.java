/*
 * Stand-in for the Weibo SDK 4.x web share page, used when the Weibo app is absent. It shows no
 * web page and answers at once as the user cancelling.
 */
package com.sina.weibo.sdk.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.share.WbShareHandler;

public class WeiboSdkWebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(WbShareHandler.KEY_ERRCODE, WbShareHandler.ERR_CANCEL));
        finish();
    }
}
