/*
 * Runs one popup at a time through its whole life. show(Activity) adds the pop-page fragment,
 * hidden, into a full-screen container on the activity's decor view. When the page reports its
 * resources are ready, onLoadSuccess reveals it and records times and counts. Every close path
 * (user close, jump, back press, page hide, load failure) goes through close or removePreShow,
 * which notify the manager and remove the fragment and container. currInfo, pageName and
 * fireworkFragment are the shared state: a non-null currInfo together with an added fragment means
 * a popup is showing.
 */
package com.ximalaya.ting.android.firework;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ximalaya.ting.android.firework.base.IController;
import com.ximalaya.ting.android.firework.base.IFireworkManager;
import com.ximalaya.ting.android.firework.base.IFireworkPopPage;
import com.ximalaya.ting.android.firework.model.AdModel;
import com.ximalaya.ting.android.firework.model.Firework;
import com.ximalaya.ting.android.timeutil.TimeService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

class FireworkController implements IController {
    /**
     * Supplies the pop page and exit animation, decides whether showing may proceed, and receives
     * the onShow, onClose and onJump callbacks.
     */
    private IFireworkManager fireworkManager;
    /**
     * Info for the popup in progress; null when none. close and removePreShow clear it.
     */
    private FireworkApi.CheckingInfo currInfo;
    /**
     * Page name captured at show time; hide(Activity) compares against it.
     */
    private String pageName;
    /**
     * The pop-page fragment currently added. It is cleared after removal, which can be delayed by
     * the exit animation.
     */
    private Fragment fireworkFragment;
    /**
     * Read by onAttach; cleared by close and onLoadSuccess, so onAttach only acts between show and
     * loading.
     */
    WeakReference<FragmentActivity> activityWeakReference = null;   //保存当前弹窗所属的 activity

    /**
     * Main-looper handler, used for delayed removal after the exit animation and for view removal
     * requested off the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context context;

    FireworkController(Context context, IFireworkManager fireworkManager) {
        this.context = context;
        this.fireworkManager = fireworkManager;
    }

    @Override
    public void show(Activity topActivity, FireworkApi.CheckingInfo info) {
        if (info == null) {
            return;
        }
        if (topActivity == null) {
            return;
        }
        // Location id is copied as a string onto showInfo before the show attempt is logged.
        info.showInfo.setLocationId(info.location.getLocationId() + "");
        FireworkApi.getInstance().stepLog("real_show", info.plan.id + "", info.plan.name, info.showInfo.getId() + "", info.showInfo.getId() + "", info.plan.type + "", false, null, "real show",info.location);

        if (!(topActivity instanceof FragmentActivity)) {
            return;
        }

        // Aborts with a logged reason when another dialog is already up, or when the manager's
        // tryToShow refuses.
        if (Util.hasOthersDialog(topActivity)) {
            FireworkApi.getInstance().stepLog("real_show", info.plan.id + "", info.plan.name, info.showInfo.getId() + "", info.showInfo.getId() + "", info.plan.type + "", false, "10", "other_showing",info.location);
            return;
        }
        if (!fireworkManager.tryToShow((FragmentActivity) topActivity)) {
            FireworkApi.getInstance().stepLog("real_show", info.plan.id + "", info.plan.name, info.showInfo.getId() + "", info.showInfo.getId() + "", info.plan.type + "", false, "10", "other_showing_checking_try",info.location);
            return;
        }

        this.currInfo = info;
        this.currInfo.showInfo.setLocationId(this.currInfo.location.getLocationId() + "");
        // Alpha video setup applies only to Firework content, before the page is created.
        if (this.currInfo.showInfo instanceof Firework) {
            Util.initAlphaVideo((Firework) this.currInfo.showInfo, topActivity);
        }
        Fragment fragment = fireworkManager.createPopPage(info.showInfo);
        if (!(fragment instanceof IFireworkPopPage)) {
            return;
        }

        // The pop page must implement IFireworkPopPage and the manager must approve preToShow, or
        // nothing is attached.
        if (!fireworkManager.preToShow()) {
            return;
        }

        ViewGroup decor = Util.getRootView(topActivity);
        if (decor == null) {
            return;
        }
        // An existing container is reused. clearAnimation drops a leftover fill-after exit
        // animation, and the view is made visible and MATCH_PARENT because other code creates it
        // as WRAP_CONTENT and GONE.
        View floatingView = decor.findViewById(R.id.firework_container_id);
        if (floatingView != null) {
            floatingView.clearAnimation();
            if (floatingView.getVisibility() != View.VISIBLE) {
                floatingView.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams layoutParams = floatingView.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            floatingView.setLayoutParams(layoutParams);
        } else {
            FrameLayout decorContainer = new FrameLayout(topActivity);
            decorContainer.setId(R.id.firework_container_id);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(decorContainer, layoutParams);
        }
        pageName = currInfo.pageName;
        FragmentManager fm = ((FragmentActivity) topActivity).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        activityWeakReference = new WeakReference<>((FragmentActivity)topActivity);
        // The tag lets the destroy observer in FireworkAgent find the page. It stays hidden until
        // onLoadSuccess shows it.
        ft.replace(R.id.firework_container_id, fragment, IFireworkPopPage.FIREWORK_FRAGMENT_TAG);
        ft.hide(fragment);
        ft.commitAllowingStateLoss();
        this.fireworkFragment = fragment;
        // Unregister before register so repeated shows never stack the same callback; false limits
        // it to this manager's direct fragments.
        fm.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        fm.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false);
    }

    @Override
    public void show(Fragment fragment, FireworkApi.CheckingInfo info) {
        // A page already marked hidden gets no popup; a missing or finishing host activity also
        // stops the show.
        if (info.isHidden.get()) {
            return;
        }
        FragmentActivity act = fragment.getActivity();
        if (act == null) {
            return;
        }
        if (act.isFinishing()) {
            return;
        }
        if (info != null) {
            show(act, info);
        }
    }

    @Override
    public void hide(Activity activity) {
        if (currInfo == null) {
            return;
        }
        // When the activity's page name differs from the stored one and the activity is itself a
        // pop page, it does not close the popup. Any other activity pause closes it with type
        // "10".
        if (!Util.getPageName(activity).equals(pageName)) {
            if (activity instanceof IFireworkPopPage) {
                return;
            }
        }
        if (currInfo.showInfo != null) {
            currInfo.showInfo.setStatus(3);
        }
        close("10");
    }

    @Override
    public void hide(Fragment fragment) {
        if (currInfo == null) {
            return;
        }
        // A fragment hide closes the popup only when that fragment's page name matches the one the
        // popup belongs to.
        if (!Util.getPageName(fragment).equals(currInfo.pageName)) {
            return;
        }
        if (currInfo.showInfo != null) {
            currInfo.showInfo.setStatus(3);
        }
        close("10");
    }

    @Override
    public boolean onBackPressed(Activity act) {
        if (currInfo == null) {
            return false;
        }
        if (fireworkFragment != null && fireworkFragment.getActivity() != act) {
            return false;
        }
        close("3");
        if (fireworkManager != null) {
            fireworkManager.onBackPressed();
        }
        return true;
    }

    /**
     * Order matters: notify, log, feedback and save use currInfo before it is nulled. The local
     * copy info is kept so the Firework can still be deleted afterwards.
     */
    private void close(String closeType) {
        activityWeakReference = null;
        if (fireworkFragment == null || currInfo == null) {
            // With no fragment or no info, the manager is still told with null so it can reset.
            fireworkManager.onClose(null);
            return;
        }
        fireworkManager.onClose(currInfo.showInfo);
        Map<String, String> map = new HashMap<>();
        map.put("planId", currInfo.plan.id + "");
        map.put("fireworkId", currInfo.showInfo.getId() + "");
        map.put("locationId", currInfo.location.locationId + "");
        map.put("closeType", closeType);
        FireworkApi.getInstance().closeLog(map);
        FireworkApi.CheckingInfo info = currInfo;
        // Feedback is sent only when the popup really appeared (realShow set and a start time
        // recorded) and the close type is not "5", which onLoadFail passes. The end time is
        // stamped now.
        if (!"5".equals(closeType) && currInfo.realShow.get() && currInfo.showInfo.getRealStartTime() > 0) {
            currInfo.showInfo.setRealEndTime(TimeService.currentTimeMillis());
            FireworkApi.getInstance().feedbackFirework(currInfo);
        }
        FireworkApi.getInstance().saveShowInfo(currInfo);
        currInfo = null;
        pageName = null;
        if (fireworkFragment != null) {
            closeFireworkFragment(closeType);
        }
        if (info.showInfo instanceof Firework) {
            fireworkManager.delete((Firework) info.showInfo);
        }
    }

    /**
     * If the host activity is gone, finishing, or has no container, nothing is removed here.
     */
    private void closeFireworkFragment(String closeType) {
        FragmentActivity activity = fireworkFragment.getActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }

        ViewGroup decor = Util.getRootView(activity);
        if (decor == null) {
            return;
        }
        View floatingView = decor.findViewById(R.id.firework_container_id);
        if (floatingView == null) {
            return;
        }

        // The manager's animation is preferred, with the default dismiss resource as fallback. If
        // loading fails, animation stays null and removal is immediate.
        Animation animation = fireworkManager.createOutAnim();
        if (animation == null) {
            try {
                animation = AnimationUtils.loadAnimation(context, R.anim.firework_dismiss_default_anim);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Close type "2", passed by onJump, skips the animation and removes at once.
        if (animation != null && !"2".equals(closeType)) {
            // Fill-after keeps the final frame until the delayed removal runs.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            floatingView.startAnimation(animation);
            // Captured so the delayed task does nothing if a new popup has replaced
            // fireworkFragment while the animation ran.
            final Fragment closingFragment = fireworkFragment;
            // 动画结束后再移除弹窗
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fireworkFragment != closingFragment) {
                        return;
                    }
                    remove(activity, decor, floatingView);
                    fireworkFragment = null;
                }
            }, animation.getDuration());
        } else {
            remove(activity, decor, floatingView);
            fireworkFragment = null;
        }
    }

    /**
     * Tears down a popup that loaded but cannot be displayed. It notifies the manager and removes
     * fragment and container without logging, feedback or saving.
     */
    private void removePreShow() {
        if (fireworkFragment == null || currInfo == null) {
            fireworkManager.onClose(null);
            return;
        }
        fireworkManager.onClose(currInfo.showInfo);
        FragmentActivity activity = fireworkFragment.getActivity();
        currInfo = null;
        pageName = null;
        if (activity == null) {
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fireworkFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        ViewGroup decor = Util.getRootView(activity);
        if (decor == null) {
            return;
        }
        View floatingView = decor.findViewById(R.id.firework_container_id);
        if (floatingView == null) {
            return;
        }
        remove(activity, decor, floatingView);
        fireworkFragment = null;
    }

    /**
     * Removes the fragment if it is still added, then removes the container view. The view work
     * runs directly on the main thread and is posted to the handler from any other thread.
     */
    private void remove(FragmentActivity activity, ViewGroup decor, View floatingView) {
        if (null != fireworkFragment && fireworkFragment.isAdded()) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(fireworkFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            fireworkFragment = null;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (decor == null || floatingView == null) return;
            decor.removeView(floatingView);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    decor.removeView(floatingView);
                }
            });
        }
    }

    @Override
    public boolean isOpen() {
        if (fireworkManager == null) {
            return false;
        }
        return fireworkManager.isOpen();
    }

    @Override
    public boolean isShowing() {
        // Showing needs all three: current info, a fragment, and that fragment still added.
        return !(currInfo == null || fireworkFragment == null || !fireworkFragment.isAdded());
    }

    @Override
    public void onClose(Fragment self) {
        if (currInfo != null && currInfo.showInfo != null) {
            currInfo.showInfo.setStatus(2);
        }
        close("1");
    }

    @Override
    public void onJump(Fragment fragment) {
        // Without info or show info, earning is still started and the popup closed with "2".
        if (currInfo == null || currInfo.showInfo == null) {
            FireworkApi.getInstance().startEarn(currInfo);
            close("2");
            return;
        }
        currInfo.showInfo.setStatus(3);
        currInfo.showInfo.setJumpTime(TimeService.currentTimeMillis());
        fireworkManager.onJump(currInfo.showInfo);
        // An AdModel without realLink records the jump but stays open and starts no earning.
        if (currInfo.showInfo instanceof AdModel && ((AdModel) currInfo.showInfo).realLink == null) {
            return;
        }
        FireworkApi.getInstance().startEarn(currInfo);
        close("2");
    }

    @Override
    public void onLoadSuccess() {
        activityWeakReference = null;
        if (fireworkFragment == null) {
            return;
        }
        if (currInfo == null) {
            return;
        }
        // Returns early if this popup has already been revealed, or if its fragment is already
        // visibly shown, so counts are never bumped twice.
        if (currInfo.realShow.get()) {
            return;
        }
        if (fireworkFragment != null && !fireworkFragment.isHidden() && fireworkFragment.isAdded() && fireworkFragment.isVisible()) {
            return;
        }
        FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", false, null, "succ",currInfo.location);

        ViewGroup decor = Util.getRootView(fireworkFragment.getActivity());
        if (decor == null) {
            return;
        }
        View floatingView = decor.findViewById(R.id.firework_container_id);
        // If the page was hidden during loading, or the container is not visible, the popup is
        // dropped through removePreShow instead of shown.
        if (currInfo.isHidden.get()) {
            FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", false, "11", "succ_pageHidden",currInfo.location);
            if (fireworkFragment != null) {
                removePreShow();
            }
            return;
        }
        if (floatingView != null && floatingView.getVisibility() != View.VISIBLE) {
            FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", false, "11", "succ_pageHidden",currInfo.location);
            if (fireworkFragment != null) {
                removePreShow();
            }
            return;
        }

        Activity act = null;
        if (fireworkFragment != null) {
            act = fireworkFragment.getActivity();
        }
        if (act == null || act.isFinishing()) {
            FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", false, "12", "succ_act_finish",currInfo.location);
            return;
        }
        FragmentManager fragmentManager = ((FragmentActivity) act).getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        // The attach callback is no longer needed once the popup is revealed.
        fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks);
        FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", true, null, "succ_realShow",currInfo.location);
        // Start and end are both set to now; close later overwrites the end. For example, shown at
        // 1000 and closed at 6000 gives start 1000 and end 6000.
        long currTime = TimeService.currentTimeMillis();
        currInfo.showInfo.setHasShow(true);
        FireworkApi.getInstance().updateDeviceShowCount();
        currInfo.showInfo.setRealEndTime(currTime);
        currInfo.showInfo.setRealStartTime(currTime);
        // Per-location last show time and show count are updated, then saved before the fragment
        // is made visible.
        currInfo.location.setLastShowTime(currTime);
        currInfo.location.setShowCount(currInfo.location.getShowCount() + 1);
        FireworkApi.getInstance().saveShowInfo(currInfo);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (fireworkFragment != null) {
            ft.show(fireworkFragment);
        }
        // Marks the popup as really shown, which close checks before sending feedback and
        // onLoadSuccess checks to avoid repeating.
        currInfo.realShow.set(true);
        ft.commitAllowingStateLoss();
        fireworkManager.onShow(currInfo.showInfo);
    }

    /**
     * Registered in show; passes only IFireworkPopPage attachments on to onAttach.
     */
    private FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

        @Override
        public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
            super.onFragmentAttached(fm, f, context);
            if (f instanceof IFireworkPopPage) {
                onAttach(f);
            }
        }
    };

    @Override
    public void onLoadFail() {
        if (currInfo != null) {
            FireworkApi.getInstance().stepLog("load_success", currInfo.plan.id + "", currInfo.plan.name, currInfo.showInfo.getId() + "", currInfo.showInfo.getId() + "", currInfo.plan.type + "", false, "13", "loadResFail",currInfo.location);
        }
        close("5");
    }

    /**
     * Acts only for the current popup fragment while the activity reference is still held. It
     * recreates the container, as WRAP_CONTENT and GONE, if the decor view lost it.
     */
    private void onAttach(Fragment fragment) {
        if (fireworkFragment == null) {
            return;
        }
        if (fragment != fireworkFragment) {
            return;
        }
        if (activityWeakReference == null) {
            return;
        }
        FragmentActivity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }
        ViewGroup decor = Util.getRootView(activity);
        if (decor == null) {
            return;
        }
        View floatingView = decor.findViewById(R.id.firework_container_id);
        if (floatingView == null) {
            FrameLayout decorContainer = new FrameLayout(activity);
            decorContainer.setId(R.id.firework_container_id);
            ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            decorContainer.setVisibility(View.GONE);
            decor.addView(decorContainer, containerParams);
            decorContainer.setVisibility(View.GONE);
        }

    }
}
