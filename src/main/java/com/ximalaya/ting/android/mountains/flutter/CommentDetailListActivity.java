/*
 * Maps router host voiceCommentDetailPage to a Flutter page, keeping all base activity behaviour.
 */
package com.ximalaya.ting.android.mountains.flutter;

import com.ximalaya.android.router.annotations.Route;

@Route(host = "voiceCommentDetailPage")
public class CommentDetailListActivity extends XmFlutterActivity {
}
