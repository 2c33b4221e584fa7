package com.ximalaya.ting.android.mountains.flutter.containers;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;

/**
 * 竞速详情
 * trace-code:
 * 开始上报 3561
 * 结束上报 3562
 */

@PageTrace(page = "contestDetail", initId = "3561", exitId = "3562")
@Route(host = "contestDetail")
public class SpeedDetailsFlutterActivity extends XmFlutterActivity{
}
