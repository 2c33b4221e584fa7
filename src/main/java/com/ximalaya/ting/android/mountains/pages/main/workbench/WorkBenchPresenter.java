/*
 * Drives the workbench screen: construction triggers loadData, and a successful load pushes each
 * field to the view. When news exists, the first item is shown at once and a Runnable on the UI
 * thread then rotates through the items every 3000 ms. mCurrentNewsIndex is shared between that
 * ticker and toDetailNews, so a tap opens the item being shown. onPause and onDestroy stop the
 * ticker through isPause and removeCallbacks. onResume restarts it from the model's cached news
 * and refreshes the unread-message flag.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench;

import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.mountains.base.BasePresenter;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchData;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchModule;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchNews;
import com.ximalaya.ting.android.mountains.utils.HandleManager;
import com.ximalaya.ting.android.mountains.utils.trace.TraceUtils;

import java.util.List;

public class WorkBenchPresenter extends BasePresenter<IWorkBenchTask.IWorkBenchView, IWorkBenchTask.IWorkBenchModel> implements IWorkBenchTask.IWorkBenchPresenter {
    /**
     * Created once and reused, so removeCallbacks in onPause and onDestroy can cancel the pending
     * tick by identity.
     */
    private Runnable mUpdateNewsTask;
    /**
     * Starts at 0 to match the first news item that updateView shows directly; the ticker advances
     * it and toDetailNews reads it.
     */
    private int mCurrentNewsIndex = 0;
    /**
     * Set by onPause and onDestroy and cleared at the end of onResume. A tick that sees it true
     * returns without reposting, which ends the rotation chain.
     */
    private boolean isPause = false;

    public WorkBenchPresenter(IWorkBenchTask.IWorkBenchView view, IWorkBenchTask.IWorkBenchModel model) {
        super(view, model);
        // The fetch starts as soon as the presenter is built; start() is empty and does not
        // trigger it.
        loadData();
    }

    @Override
    public void loadData() {
        getModel().getWorkBenchData(new IGetDataCallBack<WorkBenchData>() {
            @Override
            public void onSuccess(WorkBenchData workBenchData) {
                updateView(workBenchData);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // A failed load is only logged, so the view keeps whatever it showed before.
                Log.e("hbtest", "loadData onError: " + errorMsg);
            }
        });
    }

    /**
     * A null payload leaves the view untouched; otherwise each field is pushed to its own view
     * method.
     */
    private void updateView(WorkBenchData data) {
        if (data != null) {
            getView().updateAlbumDescribe(data.getSubCount());
            getView().updatePlayCount(data.getTotalPalyCntNum());
            getView().updateFans(data.getFansCount());
            getView().updateModuleInfo(data.getModules());
            getView().updateAvatar(data.getLogoPic());
            getView().updateNikeName(data.getNickname());
            getView().updateCreditLevel(data.getCreditScore()); //信用等级
            getView().updateLevel(data.getUserGrade());
            getView().handleMessage(data.isHasMessage());
            getView().updateLevelImage(data.getVerifyType(), data.getAnchorGrade());
            // The ticker starts only when the first news entry is non-null; that entry is shown
            // immediately, and rotation begins 3000 ms later.
            if (data.getNews() != null && !data.getNews().isEmpty() && data.getNews().get(0) != null) {
                getView().updateNewsIntro(data.getNews().get(0).getContent());
                updateNews(data.getNews());
            }
        }
    }

    /**
     * Each call posts one delayed tick. The tick advances the index, wraps it at the end, shows
     * the item, and calls back into this method to post the next tick, so the rotation keeps going
     * until isPause stops it.
     */
    private void updateNews(final List<WorkBenchNews> newsList) {
        if (newsList == null || newsList.isEmpty()) {
            return;
        }
        // The Runnable keeps the newsList from the call that created it; later calls reuse it and
        // only repost it.
        if (mUpdateNewsTask == null) {
            mUpdateNewsTask = new Runnable() {
                @Override
                public void run() {
                    if (isPause) {
                        return;
                    }
                    Log.i("hbtest", "run: " + mCurrentNewsIndex);
                    // The index wraps to 0 at the end; for example, with 3 items successive ticks
                    // show index 1, 2, 0, 1.
                    mCurrentNewsIndex++;
                    if (mCurrentNewsIndex >= newsList.size()) {
                        mCurrentNewsIndex = 0;
                    }
                    WorkBenchNews news = newsList.get(mCurrentNewsIndex);
                    // A null entry skips the view update but still uses up its slot, and the chain
                    // still reschedules.
                    if (news != null) {
                        getView().updateNewsIntro(news.getContent());
                    }
                    updateNews(newsList);
                }
            };
        }
        // The delay is in milliseconds, and the tick runs on the UI thread, so its view calls
        // happen on the main thread.
        HandleManager.postOnUIThreadDelay(mUpdateNewsTask, 3000);
    }

    @Override
    public void toDetailNews() {
        List<WorkBenchNews> list = getModel().getNews();
        if (list == null || list.isEmpty()) {
            return;
        }
        // The ticker's current index is used so that the news item opened is the one on screen.
        WorkBenchNews news = list.get(mCurrentNewsIndex);
        if (news == null) {
            return;
        }
        // The click is traced with the news item's id converted to a string.
        TraceUtils.click("3588", "notice", "" + news.getId());
        String linkUrl = news.getLinkUrl();
        Log.e("ad---url", "" + linkUrl);
        getView().goWebView(linkUrl);
    }

    @Override
    public void toModuleDetail(String code) {
        List<WorkBenchModule> modules = getModel().getModules();
        if (modules == null || modules.isEmpty()) {
            return;
        }
        // The loop does not stop at the first match, so every module whose code matches triggers
        // navigation.
        for (WorkBenchModule module : modules) {
            // TextUtils.equals treats two nulls as equal, so a null code matches any module with a
            // null moduleCode.
            if (module != null && TextUtils.equals(code, module.getModuleCode())) {
                toModuleDetail(module);
            }
        }
    }


    @Override
    public void toUserInfo() {
        getView().goRNPage("rn_mine");
    }

    @Override
    public void toModuleDetail(WorkBenchModule module) {
        if (module != null) {
            getView().goPage(module.getLinkUrl());
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void onResume() {
        // Before the first successful load the model returns null news, and updateNews then
        // returns without posting anything.
        updateNews(getModel().getNews());
        toSetHasNewMessage();
        // The flag is cleared after the tick is posted; the tick fires 3000 ms later on the UI
        // thread and by then sees false.
        isPause = false;
    }

    @Override
    public void onPause() {
        // The flag is set first so that a tick already running when removeCallbacks is called
        // still returns without rescheduling.
        isPause = true;
        if (mUpdateNewsTask != null) {
            HandleManager.obtainMainHandler().removeCallbacks(mUpdateNewsTask);
        }
    }

    @Override
    public void onDestroy() {
        // Shuts the ticker down in the same way as onPause.
        isPause = true;
        if (mUpdateNewsTask != null) {
            HandleManager.obtainMainHandler().removeCallbacks(mUpdateNewsTask);
        }
    }

    @Override
    public void toSetHasNewMessage() {
        getModel().getMessageHasNew(new IGetDataCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean hasNew) {
                // Updates only the message indicator; the rest of the view is not changed.
                getView().handleMessage(hasNew);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("hbtest", "loadData onError: " + errorMsg);
            }
        });
    }
}
