/*
 * Registers this Flutter screen with the router under host "voiceDraftPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "voiceDraftPage")
public class VoiceDraftPageActivity extends XmFlutterActivity {
}
