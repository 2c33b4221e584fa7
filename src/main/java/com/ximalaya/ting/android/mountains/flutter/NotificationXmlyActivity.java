/*
 * Registers this Flutter screen with the router under host "notificationXmly", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "notificationXmly")
public class NotificationXmlyActivity extends XmFlutterActivity {
}
