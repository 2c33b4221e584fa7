/*
 * Handles taps on Xiaomi push notifications by opening the page their payload names. The message
 * content is parsed as JSON, and its "url" is opened with an ACTION_VIEW intent on the UI thread.
 * When the url is empty or the launch throws, it falls back to the router's "main" page. The
 * launch uses the most recently resumed activity, tracked through activity lifecycle callbacks
 * that the first constructed receiver registers with the application. That activity is held in a
 * static field shared by every instance.
 */
package com.ximalaya.ting.android.mountains.push;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.ximalaya.android.router.Router;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.xmpushservice.BaseXmPushReceiver;
import com.ximalaya.ting.android.xmutil.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoMiPushReceiver extends BaseXmPushReceiver implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "PushMessageReceiver";

    /**
     * Set on each resume and cleared when any activity is destroyed, so it can be null while the
     * app still has live activities.
     */
    private static Activity currentActivity;

    /**
     * Static, so the callback is added only once however many receivers are constructed.
     */
    private static boolean sCallbackRegistered;

    /**
     * The first constructed receiver registers itself with the application to follow activity changes.
     */
    public XiaoMiPushReceiver() {
        // 监听获取最顶层的activity
        if (!sCallbackRegistered) {
            sCallbackRegistered = true;
            MainApplication.getInstance().addActivityLifeCycleCallback(this);
        }
    }

    @Override
    public boolean onNotificationMessageClicked(final Context context, MiPushMessage message) {
        Logger.i(TAG, "onNotificationMessageClicked invoked");
        if (message == null) {
            return false;
        }
        if (message != null) {
            String content = message.getContent();
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // optString gives an empty string when "url" is absent, which the runnable
                    // handles like an empty url.
                    final String pageUrl = jsonObject.optString("url");
                    // The runnable reads currentActivity when it runs, not when it is posted.
                    HandleManager.postOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (TextUtils.isEmpty(pageUrl)) {
                                try {
                                    // With no activity tracked, the receiver's context is used
                                    // instead.
                                    Router.open(currentActivity != null ? currentActivity : context, "main");
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                return;
                            }
                            try {
                                if (currentActivity != null) {
                                    // An activity can start another activity directly; a
                                    // non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
                                    // startActivity throws.
                                    currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)));
                                } else {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            } catch (Exception e1) {
                                // Any launch exception, such as no app handling the url, falls
                                // back to the main page.
                                try {
                                    Router.open(currentActivity != null ? currentActivity : context, "main");
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    // Malformed content is only logged, and the method still returns true below.
                    e.printStackTrace();
                }
            }
        }
        // True for every non-null message, even one whose empty content opened nothing.
        return true;
    }

    @Override
    public boolean onNotificationMessageArrived(Context context, MiPushMessage message) {
        Logger.i(TAG, "onNotificationMessageClicked invoked");
        // Arrivals are not handled, and false is returned for all of them.
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Writes the static field through this, so every instance sees the new activity.
        this.currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.currentActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
