/*
 * Registered under route host courseDetail with page-trace start and exit ids, this Flutter
 * container only switches the base class's full-screen hook on.
 */
package com.ximalaya.ting.android.mountains.flutter.containers;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;

/**
 * 课程详情
 * trace-code:
 * 开始上报 3815
 * 结束上报 3816
 */

@PageTrace(page = "courseDetail", initId = "3815", exitId = "3816")
@Route(host = "courseDetail")
public class ClassDetailsFlutterActivity extends XmFlutterActivity{

    @Override
    protected boolean isFullScreen() {
        return true;
    }
}
