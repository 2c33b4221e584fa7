/*
 * Registers this Flutter screen with the router under host "voiceDetailsPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "voiceDetailsPage")
public class VoiceDetailsActivity extends XmFlutterActivity {
}
