/*
 * Static hooks that turn fragment and activity lifecycle changes into show and hide calls on
 * FireworkApi, plus a before-advice that forwards Activity back presses. The fragment callbacks
 * all lead to realVisible or realHidden. realVisible shows only when the fragment is user-visible,
 * resumed and inside visible parents, while realHidden hides unconditionally. The singleton
 * instance holds the back-press debounce state. A lifecycle observer removes tagged pop-page
 * fragments when an activity is destroyed.
 */
package com.ximalaya.ting.android.firework;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.GenericLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ximalaya.ting.android.firework.base.IFireworkPopPage;
import com.ximalaya.ting.android.timeutil.TimeService;

import java.util.List;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class FireworkAgent {

    /**
     * Set by the static initializer; stays null if constructing the instance threw.
     */
    public static FireworkAgent ajc$perSingletonInstance = null ;
    /**
     * Kept so aspectOf can report why the singleton is missing.
     */
    private static Throwable initFailureCause;

    /**
     * Hash of the last Activity whose back press was forwarded; 0 means none has been forwarded
     * yet.
     */
    private int lastHash = 0;
    /**
     * Time of that forward, used for the 500 ms debounce in backPressed.
     */
    private long lastTime = 0;

    static {
        try { postClinit(); } catch (Throwable throwable) {
            initFailureCause = throwable;
        }
    }

    private static void postClinit() {
        ajc$perSingletonInstance = new FireworkAgent();
    }

    /**
     * Throws NoAspectBoundException with initFailureCause attached when the static initializer
     * failed, instead of returning null.
     */
    public static FireworkAgent aspectOf() {
        if(ajc$perSingletonInstance == null) {
            throw new org.aspectj.lang.NoAspectBoundException("com.ximalaya.ting.android.firework.FireworkAgent", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Callers may pass any object; anything that is not an androidx Fragment is ignored.
     */
    public static void onFragmentResume(Object fragment) {

        if (!(fragment instanceof Fragment)) {
            return;
        }

        Fragment fra = (Fragment) fragment;
        // A hidden fragment, or one whose parent chain is not visible, never triggers a show here.
        if (!fra.isHidden() && Util.isParentFraVisible(fra)) {
            realVisible(fra);
        }
    }


    public static void onFragmentPause(Object fragment) {
        if (!(fragment instanceof Fragment)) {
            return;
        }

        Fragment fra = (Fragment) fragment;
        // Only a fragment that counted as visible (user hint set and not hidden) hides the popup,
        // so pausing a background fragment leaves it alone.
        if (fra.getUserVisibleHint() && !fra.isHidden()) {
            realHidden(fra);
        }

    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        if (!(fragment instanceof Fragment)) {
            return;
        }

        Fragment fra = (Fragment) fragment;
        if (isVisibleToUser) {
            realVisible(fra);
        } else {
            realHidden(fra);
        }
    }

    public static void onFragmentHiddenChanged(Object fragment, boolean hidden) {
        if (!(fragment instanceof Fragment)) {
            return;
        }
        Fragment fra = (Fragment) fragment;
        if (!hidden) {
            realVisible(fra);
        } else {
            realHidden(fra);
        }
    }

    public static void onActivityPause(Activity activity) {
        FireworkApi.getInstance().hide(activity);
    }

    public static void onActivityResume(Activity activity) {
        FireworkApi.getInstance().show(activity);
    }

    /**
     * Stores the logical page name as a tag on the decor view under firework_page_logic_name.
     */
    public static void setPageLogicName(@NonNull View decoView, String pageLogicName) {
        if (decoView == null) {
            return;
        }
        decoView.setTag(R.id.firework_page_logic_name, pageLogicName);
    }


    private static void realVisible(Fragment fra) {
        if (fra == null) {
            return;
        }
        // All three must hold; for example, a fragment with a true user-visible hint that is not
        // yet resumed shows nothing.
        boolean visible = fra.getUserVisibleHint() && fra.isResumed() && Util.isParentFraVisible(fra);
        if (visible) {
            FireworkApi.getInstance().show(fra);
        }
    }

    private static void realHidden(Fragment fra) {
        FireworkApi.getInstance().hide(fra);
    }

    @Deprecated
    public static void initActivityDecorView(Activity activity) {
        if (activity == null) return;
        View decoView = activity.getWindow().getDecorView();
        ViewGroup decor = decoView instanceof ViewGroup ? (ViewGroup) decoView : null;
        if (decor == null) return;
        // Adds the container once, as WRAP_CONTENT and GONE; FireworkController.show later makes
        // it visible and MATCH_PARENT.
        View floatingView = decor.findViewById(R.id.firework_container_id);
        if (floatingView == null) {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout decorContainer = new FrameLayout(activity);
            decorContainer.setId(R.id.firework_container_id);
            decor.addView(decorContainer, layoutParams);
            decorContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Runs before every onBackPressed execution on an Activity target, except code inside
     * android.support packages.
     */
    @Before("execution(void onBackPressed()) && target(android.app.Activity) && !within(android.support..*)")
    public void backPressed(JoinPoint pjp) {
        if (!(pjp.getTarget() instanceof Activity)) return;
        // Repeated presses are dropped: the same activity pressed at 1000 ms and again at 1300 ms
        // is forwarded once, since 300 is not over 500. A different activity hash, or a gap over
        // 500 ms, is forwarded.
        if (lastHash == 0 || pjp.getTarget().hashCode() != lastHash || TimeService.currentTimeMillis() - lastTime > 500) {
            lastHash = pjp.getTarget().hashCode();
            lastTime = TimeService.currentTimeMillis();
            FireworkApi.getInstance().onBackPressed((Activity) pjp.getTarget());
        }
    }

    private static void addLifecycleObserver(@NonNull FragmentActivity activity) {
        activity.getLifecycle().addObserver(sGenericLifecycleObserver);
    }

    /**
     * Acts only on ON_DESTROY of a FragmentActivity, stripping pop pages so they are not left in
     * its fragment manager.
     */
    private static GenericLifecycleObserver sGenericLifecycleObserver = new GenericLifecycleObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event != Lifecycle.Event.ON_DESTROY){
                return;
            }
            if (!(source instanceof FragmentActivity)) {
                return;
            }
            FragmentActivity activity = (FragmentActivity) source;
            //从fragmentManager 中取出所有弹窗fragment ，并remove掉
            try {
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                if (fragments == null || fragments.size() == 0) {
                    return;
                }
                FragmentTransaction fragmentTrans = activity.getSupportFragmentManager().beginTransaction();
                boolean hasRemoved = false;
                for (Fragment fragment : fragments) {
                    // A fragment is removed only if it is an IFireworkPopPage and also carries the
                    // firework tag.
                    if (fragment instanceof IFireworkPopPage && IFireworkPopPage.FIREWORK_FRAGMENT_TAG.equals(fragment.getTag())) {
                        hasRemoved = true;
                        fragmentTrans.remove(fragment);
                    }
                }
                // Commits only when something was removed. State loss is allowed because the
                // activity's state may already be saved by destroy time.
                if (hasRemoved) {
                    fragmentTrans.commitAllowingStateLoss();
                }
            } catch (Exception e) {
            }
        }
    };
}
