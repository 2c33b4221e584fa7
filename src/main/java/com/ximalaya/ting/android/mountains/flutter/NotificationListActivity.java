/*
 * Registers this Flutter screen with the router under host "notificationPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "notificationPage")
public class NotificationListActivity extends XmFlutterActivity {
}
