/*
 * Registers this Flutter screen with the router under host "newFollowersPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "newFollowersPage")
public class FollowersPageActivity extends XmFlutterActivity {
}
