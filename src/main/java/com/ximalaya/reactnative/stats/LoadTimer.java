/*
 * Measures a bundle load from a start time to two later marks, framework done and run loop, and
 * sends one loadBundle event once both marks are in. The marks may arrive in either order;
 * whichever comes second triggers the report, which then resets the timer for the next load.
 */
package com.ximalaya.reactnative.stats;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.statistics.StatisticsManager;

import java.util.HashMap;

public class LoadTimer {
    private long startTime = -1;
    private long frameworkDoneTime = -1;
    private long runLoopTime = -1;
    private Bundle2 bundle;
    private boolean direct = true;
    private boolean frameworkDone = false;
    public void setStartTime(long startTime) {
        // Only the first start time counts until reset, so repeated calls do not move the origin.
        if (this.startTime < 0) {
            this.startTime = startTime;
        }
    }

    public void markRunLoop() {
        runLoopTime = System.currentTimeMillis();
        if (frameworkDone) {
            report();
        }
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public void setBundle(Bundle2 bundle) {
        this.bundle = bundle;
    }

    public void markFrameworkDone() {
        frameworkDone = true;
        frameworkDoneTime = System.currentTimeMillis();
        // runLoopTime holds a positive epoch time once marked. For example, start 1000, framework
        // done at 1300 and run loop at 1500 report frameworkrunloop 300 and runloop 500.
        if (runLoopTime > 0) {
            report();
        }
    }

    public void reset() {
        startTime = -1;
        frameworkDoneTime = -1;
        runLoopTime = -1;
        direct = true;
        frameworkDone = false;
    }

    private void report() {
        // Without a start time nothing is sent, but the marks are still reset. bundle is not
        // cleared by reset and must be set before a report that has a start time.
        if (startTime > 0) {
            HashMap<String, Object> props = new HashMap<>();
            props.put("bundle", bundle.getBundleName());
            props.put("version", bundle.getVersion());
            props.put("frameworkrunloop", frameworkDoneTime - startTime);
            props.put("runloop", runLoopTime - startTime);
            props.put("isDirect", direct);
            StatisticsManager.getInstance().trackEvent("loadBundle", props);
        }

        reset();
    }
}
