/*
 * Registers this Flutter screen with the router under host "voiceFollowPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "voiceFollowPage")
public class VoiceFollowPageActivity extends XmFlutterActivity {
}
