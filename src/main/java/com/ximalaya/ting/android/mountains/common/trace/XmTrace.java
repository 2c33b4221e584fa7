/*
 * Sets up the XMTraceApi tracing library and answers its later requests for parameters. init
 * builds a TraceConfig from the device token, the logged-in user id from the "account" service and
 * the channel that walle reads from the APK, and passes in a RequestParamProvider. The provider
 * looks the account service up again on every getUid and getExt call, so those answers reflect
 * whichever account is present at call time, not the one seen at init.
 */
package com.ximalaya.ting.android.mountains.common.trace;

import android.content.Context;
import android.text.TextUtils;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.DeviceUtil;
import com.ximalaya.ting.android.xmtrace.IParamProvider;
import com.ximalaya.ting.android.xmtrace.TraceConfig;
import com.ximalaya.ting.android.xmtrace.XMTraceApi;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

public class XmTrace {

    public static void init(Context context) {
        // The service may be absent or may hold no account; either case gives a user id of -1
        // below.
        IAccountService accountService = (IAccountService) ServiceManager.getInstance()
                .getService("account");
        // channel info written into the APK by walle
        ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context);
        // A missing channel info and an empty channel string both give an empty channel, so the
        // builder never gets null there; the account read here is a snapshot taken once.
        XMTraceApi.getInstance()
                .init(context, new TraceConfig.TraceConfigBuilder(
                        context,
                        new RequestParamProvider(context)
                ).setDeviceToken(DeviceUtil.getDeviceToken(context))
                        .setAppToken("7777")
                        .setOpenLog(false)
                        .setUserId(accountService == null || accountService.getAccount() == null
                                ? -1 : ((Account) accountService.getAccount()).getUid())
                        .setChannel(channelInfo == null || TextUtils.isEmpty(
                                channelInfo.getChannel()) ? "" : channelInfo.getChannel())
                        .build());
    }

    /**
     * Answers the tracing library's queries; only getUid and getExt return data taken from app
     * state, while the rest return fixed values or do nothing.
     */
    private static class RequestParamProvider implements IParamProvider {

        private final Context context;

        private RequestParamProvider(Context context) {
            this.context = context;
        }

        @Override
        public boolean inSampling() {
            return true;
        }

        @Override
        public String getClientAbTest() {
            return null;
        }

        @Override
        public void saveTraceData(String data) {
        }

        @Override
        public void saveTraceData(String event, String name, String data) {
        }

        @Override
        public Map<String, String> getHeader() {
            return null;
        }

        @Override
        public boolean open() {
            return true;
        }

        @Override
        public String getServerAbTest() {
            return null;
        }

        @Override
        public long getUid() {
            IAccountService accountService = (IAccountService) ServiceManager.getInstance()
                    .getService("account");
            // Same rule as init: -1 when there is no account service or no account, otherwise the
            // account's uid.
            return accountService == null || accountService.getAccount() == null
                    ? -1 : ((Account) accountService.getAccount()).getUid();
        }

        @Override
        public Map<String, String> getExt() {
            Map<String, String> map = new HashMap<>();
            IAccountService accountService = (IAccountService) ServiceManager.getInstance()
                    .getService("account");
            // anchorRank is added for any present account, while anchorId needs a uid above zero;
            // for example uid 0 with grade 3 gives only anchorRank=3.
            if (accountService != null && accountService.getAccount() != null) {
                if (((Account) accountService.getAccount()).getUid() > 0) {
                    map.put("anchorId", "" + ((Account) accountService.getAccount()).getUid());
                }
                map.put("anchorRank", "" + ((Account) accountService.getAccount()).getAnchorGrade());
            }
            // The map is empty only when no account is available, and that case is returned as
            // null rather than an empty map.
            return map.size() <= 0 ? null : map;
        }

        @Override
        public void onPageShow(long showTime, String url) {
        }

        @Override
        public int getOneTimeUploadNum() {
            return 30;  // 一次上报的数量
        }

        @Override
        public void postLog(String identity, String errorMsg, String exceptionStackSummary) {
        }

        @Override
        public void postLog(String identity, String errorMsg, Map<String, Object> others) {
        }

        @Override
        public OkHttpClient getHttpClient(String tag) {
            return null;
        }

        @Override
        public HttpURLConnection getHttpURLConnection(String url, HttpCnnCallback cnnCallback) {
            return null;
        }
    }
}
