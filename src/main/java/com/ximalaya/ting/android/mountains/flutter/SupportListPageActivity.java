/*
 * Registers this Flutter screen with the router under host "supportListPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "supportListPage")
public class SupportListPageActivity extends XmFlutterActivity {
}
