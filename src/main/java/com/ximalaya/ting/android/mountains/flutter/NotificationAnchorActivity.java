/*
 * Registers this Flutter screen with the router under host "notificationAnchor", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "notificationAnchor")
public class NotificationAnchorActivity extends XmFlutterActivity {
}
