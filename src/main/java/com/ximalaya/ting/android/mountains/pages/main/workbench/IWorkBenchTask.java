/*
 * Defines the contract for the work bench screen as three nested interfaces: a model that supplies
 * data, a view that opens pages and shows values, and a presenter that reacts to user actions and
 * lifecycle events. The model and the view are each bound to the presenter type through their
 * generic base interfaces, while the presenter extends its base without a type argument. Data that
 * needs a fetch comes back through IGetDataCallBack, while the other model getters return their
 * values directly.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench;

import android.os.Bundle;

import com.ximalaya.ting.android.mountains.base.IBaseModel;
import com.ximalaya.ting.android.mountains.base.IBasePresenter;
import com.ximalaya.ting.android.mountains.base.IBaseView;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchData;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchModule;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchNews;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import java.util.List;

/**
 * 工作台
 */
public interface IWorkBenchTask {

    interface IWorkBenchModel extends IBaseModel<IWorkBenchPresenter>{

        /**
         * Asynchronous: the result is delivered to the callback instead of being returned.
         */
        void getWorkBenchData(IGetDataCallBack<WorkBenchData> callBack);

        String getNickname();

        String getAvatar();

        Account getUserInfo();

        /**
         * This also answers through a callback, here with a Boolean.
         */
        void getMessageHasNew(IGetDataCallBack<Boolean> callBack);

        List<WorkBenchModule> getModules();

        List<WorkBenchNews> getNews();

    }

    /**
     * Navigation comes in three kinds, a native page, an RN page and an H5 web view, and each kind
     * has an overload that also passes a Bundle of arguments.
     */
    interface IWorkBenchView extends IBaseView<IWorkBenchPresenter>{

        /**
         * 打开新页面
         * @param url
         */
        void goPage(String url);

        /**
         * 打开新页面
         * @param url
         */
        void goPage(String url,Bundle args);

        /**
         * 打开RN页面
         * @param pageName
         */
        void goRNPage(String pageName);
        /**
         * 打开RN页面
         * @param pageName
         */
        void goRNPage(String pageName, Bundle args);

        /**
         * 打开H5页面
         * @param url
         */
        void goWebView(String url);

        /**
         * 打开H5页面
         * @param url
         */
        void goWebView(String url,Bundle args);

        void updateAvatar(String avatarUrl);

        void updateNikeName(String nickName);

        void updateLevel(int level);

        /**
         * Takes both the user type and the level, unlike updateLevel, which takes the level alone.
         */
        void updateLevelImage(int userType,int level);

        void updateCreditLevel(int creditLevel);

        void updateFans(int fansNum);

        void updatePlayCount(int playCount);

        void updateAlbumDescribe(int albumCount);

        void updateNewsIntro(String introduction);

        void handleMessage(boolean result);

        void updateModuleInfo(List<WorkBenchModule> modules);
    }

    interface IWorkBenchPresenter extends IBasePresenter{

        /**
         * 加载首页数据
         */
        void loadData();

        /**
         * 处理用户点击
         */
        void toUserInfo();

        /*
        处理消息
         */
        void toSetHasNewMessage();

        void toDetailNews();

        /**
         * This overload takes a module code. The other overload takes the whole
         * WorkBenchModule.
         */
        void toModuleDetail(String moduleCode);

        /**
         * 打开详情页
         * @param data
         */
        void toModuleDetail(WorkBenchModule data);

        /**
         * These lifecycle callbacks are declared here alongside the user-action methods above.
         */
        void onResume();

        void onPause();

        void onDestroy();


    }
}
