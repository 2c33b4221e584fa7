/*
 * Measures how long a component page takes to open and reports the time as a "hybridopenpage" stat
 * event. The start time is set when the object is built, by setCompE2EStartTS, or by reset.
 * startLoadUrl records the component and page, and end stamps the finish time and reports. After
 * reporting, end sets both timestamps to -1, so a second end without a new start reports nothing.
 * The directLoad flag goes into the event and returns to true after each end or reset.
 */
package com.ximalaya.ting.android.hybridview.monitor;

import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.hybridview.HybridAPI;
import com.ximalaya.ting.android.hybridview.component.Component;
import com.ximalaya.ting.android.hybridview.service.StatService;

import java.util.HashMap;

public class PageSpeedMonitor {

    private static final String TAG = "comp_monitor";

    // native层组件e2e启动时间戳
    private long compE2EStartTS = System.currentTimeMillis();

    // 组件页面加载结束时间戳
    private long currentEndTS;

    // 组件
    private Component component;

    // 页面id
    private String compPage;

    // comp怎么打开的，直接打开还是通过缓存打开
    private boolean directLoad = true;


    private void statistics() {
        boolean hasStatData = component != null || !TextUtils.isEmpty(compPage);
        // Both timestamps must be positive, and after end() they are -1, so the stat fires at most
        // once per start; for example, a start of 1000 and an end of 1350 give a runloop of 350.
        if (hasStatData && compE2EStartTS > 0 && currentEndTS > 0) {   // 统计结束后会被置为-1
            HashMap<String, Object> metaData = new HashMap<>();
            if (component != null) {
                // 组件id
                metaData.put("compid", component.getID());
                // 组件版本
                metaData.put("compv", component.getVersion());
            }

            // 组件页面
            metaData.put("pageid", compPage);
            // 是否是直接加载
            metaData.put("directload", directLoad);
            // 当前加载的jsv
            metaData.put("jsv", HybridAPI.jsVersion());

            // 跑完所有任务总耗时
            metaData.put("runloop", (currentEndTS - compE2EStartTS));
            StatService.getInstance().stat("hybridopenpage", metaData);
        }

    }

    /**
     * 设置组件开启时间
     *
     * @param startTS 时间戳
     */
    public void setCompE2EStartTS(long startTS) {
        this.compE2EStartTS = startTS;
    }

    public void setDirectLoad(boolean directLoad) {
        this.directLoad = directLoad;
    }

    public void startLoadUrl(Component component, String compPage) {
        // A call with neither a component nor a page is ignored, and any earlier values are kept.
        if (component == null && TextUtils.isEmpty(compPage))
            return;

        this.component = component;
        this.compPage = compPage;
    }

    public void end() {
        currentEndTS = System.currentTimeMillis();
        Log.d(TAG, "page load success");

        // 开始统计组件打开耗时
        statistics();
        // 重置时间
        compE2EStartTS = -1;
        currentEndTS = -1;
        directLoad = true;
    }

    public void reset() {
        compE2EStartTS = System.currentTimeMillis();
        currentEndTS = -1;
        directLoad = true;
    }
}
