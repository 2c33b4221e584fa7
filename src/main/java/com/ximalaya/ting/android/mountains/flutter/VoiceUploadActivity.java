/*
 * Registers this Flutter screen with the router under host "voiceUploadPage", inheriting all
 * behavior from XmFlutterActivity.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "voiceUploadPage")
public class VoiceUploadActivity extends XmFlutterActivity {
}
