/*
 * Registers this Flutter screen with the router under host "messageManager", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "messageManager")
public class MessageListPageActivity extends XmFlutterActivity {
}
