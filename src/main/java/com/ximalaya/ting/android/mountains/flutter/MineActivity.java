/*
 * Registers this Flutter screen with the router under host "mine", inheriting all behavior from
 * XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "mine")
public class MineActivity extends XmFlutterActivity {
}
