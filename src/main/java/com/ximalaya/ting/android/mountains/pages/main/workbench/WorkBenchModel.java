/*
 * Fetches the workbench summary and a has-new-message flag over HTTP and reports each outcome to
 * the caller's IGetDataCallBack. Both requests get the HTTP service from ServiceManager, accept
 * only status 200 and pass the body to ResponseUtils.handleResponse. Each failure path is mapped
 * to an error code and message. The last successful summary is kept in mCacheData, which
 * getModules, getNews and getNickname read; the avatar comes from the account service instead.
 */
package com.ximalaya.ting.android.mountains.pages.main.workbench;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchData;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchModule;
import com.ximalaya.ting.android.mountains.pages.main.workbench.models.WorkBenchNews;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;

import java.util.List;

public class WorkBenchModel implements IWorkBenchTask.IWorkBenchModel {
    /**
     * Replaced as a whole on each successful getWorkBenchData and null until the first one, so the
     * cache-backed getters return null before that.
     */
    private WorkBenchData mCacheData;

    /**
     * Does nothing: the model keeps no presenter reference and reports only through the callbacks
     * passed to each request.
     */
    @Override
    public void setPresenter(IWorkBenchTask.IWorkBenchPresenter presenter) {

    }

    /**
     * Errors reach dataCallBack in three ways: a transport exception gives -1 and the exception
     * message, a non-200 status gives that status and the raw body, and a parse failure gives
     * whatever handleResponse reports.
     */
    @Override
    public void getWorkBenchData(final IGetDataCallBack<WorkBenchData> dataCallBack) {
        // The service is looked up under the key "http" on every call, and the cast assumes the
        // registered service implements IHttpService.
        IHttpService service = (IHttpService) ServiceManager.getInstance().getService("http");
        service.httpGet(Environment.getUrl("/api/workbench"), String.class, CacheType.DISABLED, null,
                new HttpFactory.Callback() {

                    @Override
                    public void onError(Exception e) {
                        dataCallBack.onError(-1, e.getMessage());
                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault responseValueDefault) {
                        // Only exactly 200 counts as success; for example, 204 or 304 goes to the
                        // else branch and is reported with that status as the error code.
                        if (responseValueDefault.getStatusCode() == 200) {
                            // String(byte[]) decodes with the platform default charset.
                            String data = new String(responseValueDefault.getRawData());
                            // Any exception escaping handleResponse, including one thrown from the
                            // callbacks it invokes, is reported as code -1 with the exception
                            // message.
                            try {
                                ResponseUtils.handleResponse(data, WorkBenchData.class, new ResponseUtils.IHandleCallback<WorkBenchData>() {
                                    @Override
                                    public void onSuccess(WorkBenchData workBenchData) {
                                        // The cache is set before the caller is notified, so a
                                        // caller that reads getModules or getNews inside onSuccess
                                        // sees the new data.
                                        mCacheData = workBenchData;
                                        dataCallBack.onSuccess(workBenchData);
                                    }

                                    @Override
                                    public void onFail(int code, String msg) {
                                        dataCallBack.onError(code, msg);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                dataCallBack.onError(-1, e.getMessage());
                            }
                        } else {
                            // The HTTP status becomes the error code and the raw response body
                            // becomes the message.
                            dataCallBack.onError(responseValueDefault.getStatusCode(), responseValueDefault.rawBodyStr());
                        }
                    }
                });
    }

    @Override
    public List<WorkBenchModule> getModules() {
        // Returns the cached payload's own list rather than a copy, so changes made by a caller
        // show up in later reads.
        return mCacheData != null ? mCacheData.getModules() : null;
    }

    @Override
    public List<WorkBenchNews> getNews() {
        return mCacheData != null ? mCacheData.getNews() : null;
    }

    @Override
    public String getAvatar() {
        // Read live from the account service rather than from mCacheData, so it works before the
        // workbench data loads; it returns null when there is no account.
        IAccountService accountService = (IAccountService) ServiceManager.getInstance().getService("account");
        String avatar = null;
        Account account = (Account) accountService.getAccount();
        if (null != account) {
            avatar = account.getLogoPic();
        }
        return avatar;
    }

    @Override
    public Account getUserInfo() {
        // Always returns null.
        return null;
    }

    @Override
    public String getNickname() {
        // Comes from the cached workbench payload, unlike getAvatar, which reads the current
        // account.
        return mCacheData != null ? mCacheData.getNickname() : null;
    }

    @Override
    public void getMessageHasNew(final IGetDataCallBack<Boolean> newsCallback) {
        IHttpService service = (IHttpService) ServiceManager.getInstance().getService("http");
        service.httpGet(Environment.getUrl("/api/workbench/message/hasNew"), String.class, CacheType.DISABLED, null,
                new HttpFactory.Callback() {

                    @Override
                    public void onError(Exception e) {
                        newsCallback.onError(-1, e.getMessage());
                    }

                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault responseValueDefault) {
                        if (responseValueDefault.getStatusCode() == 200) {
                            String data = new String(responseValueDefault.getRawData());
                            try {
                                ResponseUtils.handleResponse(data, Boolean.class, new ResponseUtils.IHandleCallback<Boolean>() {
                                    @Override
                                    public void onSuccess(Boolean hasNew) {
                                        newsCallback.onSuccess(hasNew);
                                    }

                                    @Override
                                    public void onFail(int code, String msg) {
                                        newsCallback.onError(code, msg);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                newsCallback.onError(-1, e.getMessage());
                            }
                        } else {
                            newsCallback.onError(responseValueDefault.getStatusCode(), responseValueDefault.rawBodyStr());
                        }
                    }
                });
    }
}
