/*
 * Exercises the account service against the local server's account endpoints. signIn grants a
 * token pair, hands it to the service with a one-hour expiry and sets the account. fetchProfile
 * requests the profile with caching disabled, passes a parsed account back to the service, and
 * idles the main looper until either callback runs. checkToken collects the service's verdict in
 * the same way. The tests check that the token becomes the stored cookie sent with requests, that
 * the account is persisted and read back by a new service, that a 401 answer clears everything,
 * and that an invalid token is renewed until its refresh token is gone too.
 */
package com.ximalaya.ting.android.mountains.service.account.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ximalaya.android.platform.services.http.IHttpService;
import com.ximalaya.ting.android.clean.remote.HttpFactory;
import com.ximalaya.ting.android.clean.remote.usecase.BaseHttpTask;
import com.ximalaya.ting.android.data.http.CacheType;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.base.IGetDataCallBack;
import com.ximalaya.ting.android.mountains.common.ApiConstants;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.AccessTokenInfo;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;
import com.ximalaya.ting.android.mountains.utils.ResponseUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServer;
import localserver.LocalServerRule;
import localserver.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final MainApplication app = MainApplication.getInstance();
    /**
     * The same service instance that requests go through, so changes made by callbacks are visible
     * here.
     */
    private final IAccountService<Account> account = ServiceManager.getInstance().getService("account");

    /**
     * The expiry is now plus 3,600,000 ms, one hour, so the token is still valid locally. pair[1]
     * is passed as the fourth field and gives later renewals something to use.
     */
    private String[] signIn(long uid) {
        String[] pair = AccountEndpoints.grant(serverRule.server, uid);
        account.toSetToken(new AccessTokenInfo(uid, pair[0], System.currentTimeMillis() + 3600_000L, pair[1], "device"));
        account.updateAccount(new Account(uid));
        return pair;
    }

    /** Fetches the profile as the login screens do and hands it to the account service. */
    private void fetchProfile() throws InterruptedException {
        // A one-element array lets the anonymous callbacks set the flag that the outer wait reads.
        final boolean[] done = {false};
        IHttpService http = ServiceManager.getInstance().getService("http");
        // Caching is disabled so every call reaches the server and carries the current cookie.
        http.httpGet(Environment.getUrl(ApiConstants.PATH_ACCOUNT_INFO), Account.class, CacheType.DISABLED, null,
                new HttpFactory.Callback() {
                    @Override
                    public void onSuccess(BaseHttpTask.ResponseValueDefault value) {
                        ResponseUtils.handleResponse(value.rawBodyStr(), Account.class, new ResponseUtils.IHandleCallback<Account>() {
                            @Override
                            public void onSuccess(Account data) {
                                account.updateAccount(data);
                            }

                            @Override
                            public void onFail(int code, String msg) {
                            }
                        });
                        // Set only after handleResponse returns, on both the parsed and the failed
                        // branch, so the wait ends once the account update has been attempted.
                        done[0] = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        // Transport errors end the wait too, so a failed request does not hang the
                        // test.
                        done[0] = true;
                    }
                });
        MainLooper.idleUntil(() -> done[0]);
    }

    private List<String> checkToken() throws InterruptedException {
        // A concurrent list, because the answer may be added on a thread other than the test's. A
        // second answer would show in the returned text, for example "[ok, ok]".
        List<String> answers = new CopyOnWriteArrayList<>();
        account.toCheckToken(new IGetDataCallBack<Void>() {
            @Override
            public void onSuccess(Void data) {
                answers.add("ok");
            }

            @Override
            public void onError(int code, String message) {
                answers.add("error " + code);
            }
        });
        // Returns once at least one verdict has arrived, while running main-looper work in
        // between.
        MainLooper.idleUntil(() -> !answers.isEmpty());
        return answers;
    }

    @Test
    public void tokenBecomesTheCookieThatFetchesTheProfileAndTheAccountSurvivesARestart() throws Exception {
        String[] pair = signIn(42);
        // Setting the token alone has already written the cookie in the form env code + "&_token="
        // + token.
        assertEquals(Environment.getEnvCode() + "&_token=" + pair[0], QFSharedPreferencesUtil.getInstance(app).getMainAppCookie());

        fetchProfile();
        // The profile request is the last one the server logged, so its Cookie header is the one
        // that was sent.
        LocalServer.Req sent = serverRule.server.log.get(serverRule.server.log.size() - 1);
        assertTrue(sent.header("Cookie").contains("&_token=" + pair[0]));
        assertEquals("user42", account.getAccount().getNickname());

        // A new service built on the same application reads the stored account, which is what
        // survives a restart.
        Account restored = new AccountService(app).getAccount();
        assertEquals(42, restored.getUid());
        assertEquals("user42", restored.getNickname());
    }

    @Test
    public void anAnswerWithCode401SignsTheUserOut() throws Exception {
        // Expiry 0 and a token that was not granted in this test, so the server answers the
        // profile request with 401.
        account.toSetToken(new AccessTokenInfo(7, "0123456789abcdef0123456789abcdef", 0, "r", "device"));
        account.updateAccount(new Account(7));
        fetchProfile();
        assertNull(account.getAccount());
        assertNull(QFSharedPreferencesUtil.getInstance(app).getMainAppCookie());
        // Even a new service finds no stored account, so the sign-out was persisted.
        assertNull(new AccountService(app).getAccount());
    }

    @Test
    public void checkTokenAsksTheServerAndRenewsAnInvalidToken() throws Exception {
        String[] pair = signIn(5);
        assertEquals("[ok]", checkToken().toString());

        // Dropping the token server-side makes it invalid. The check still answers ok because the
        // refresh token gets a new one, which changes the cookie and leaves exactly one token
        // granted.
        AccountEndpoints.map(serverRule.server, "tokens").remove(pair[0]);
        assertEquals("[ok]", checkToken().toString());
        String cookie = QFSharedPreferencesUtil.getInstance(app).getMainAppCookie();
        assertNotEquals(Environment.getEnvCode() + "&_token=" + pair[0], cookie);
        assertEquals(1, AccountEndpoints.map(serverRule.server, "tokens").size());

        // With both maps empty, renewal has nothing to use, so the check fails with 401 and signs
        // the user out.
        AccountEndpoints.map(serverRule.server, "tokens").clear();
        AccountEndpoints.map(serverRule.server, "refresh_tokens").clear();
        assertEquals("[error 401]", checkToken().toString());
        assertNull(account.getAccount());
    }
}
