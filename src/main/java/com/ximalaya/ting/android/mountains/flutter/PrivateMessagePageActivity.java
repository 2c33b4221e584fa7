/*
 * Registers this Flutter screen with the router under host "privateMessagePage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "privateMessagePage")
public class PrivateMessagePageActivity extends XmFlutterActivity {
}
