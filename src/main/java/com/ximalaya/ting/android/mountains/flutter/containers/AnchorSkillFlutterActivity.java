package com.ximalaya.ting.android.mountains.flutter.containers;

import com.ximalaya.android.router.annotations.Route;
import com.ximalaya.ting.android.mountains.flutter.XmFlutterActivity;
import com.ximalaya.ting.android.mountains.utils.trace.PageTrace;

/**
 * 主播技能
 * trace-code:
 * 开始上报 3813
 * 结束上报 3814
 */

@PageTrace(page = "anchorSkill", initId = "3813", exitId = "3814")
@Route(host = "anchorSkill")
public class AnchorSkillFlutterActivity extends XmFlutterActivity {
}
