/*
 * Registered under route host hotwordAnalyze with page-trace start and exit ids, this Flutter
 * container only switches the base class's full-screen hook on.
 */
package com.ximalaya.ting.android.mountains.flutter.containers;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;

/**
 * 热词页面
 * trace-code:
 * 开始上报 3565
 * 结束上报 3566
 */

@PageTrace(page = "hotwordAnalyze", initId = "3565", exitId = "3566")
@Route(host = "hotwordAnalyze")
public class XmHotFlutterActivity extends XmFlutterActivity{

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
