package com.ximalaya.ting.android.mountains.pages.main.workbench;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.android.router.api.RouterCore;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.pages.main.MainActivity;
import com.ximalaya.ting.android.mountains.pages.main.MainActivityTest;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;
import com.ximalaya.ting.android.mountains.utils.QFSharedPreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.AccountEndpoints;
import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.MainEndpoints;

/** The workbench, which MainActivity shows for the workbench hosts. */
@RunWith(RobolectricTestRunner.class)
public class WorkBenchFragmentTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    @Test
    public void showsTheCountsAndModulesOfTheSignedInUser() throws Exception {
        MainApplication app = MainApplication.getInstance();
        // grant registers user 42 on the local server; the first element of the returned pair is
        // used as the token in the saved cookie.
        String[] pair = AccountEndpoints.grant(serverRule.server, 42L);
        // The cookie value is the environment code, then "&_token=", then the token.
        QFSharedPreferencesUtil.getInstance(app).saveMainAppCookie(Environment.getEnvCode() + "&_token=" + pair[0]);
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(42L));
        // Registers two courses, ids 0 and 1, with the same figures for user 42.
        for (int i = 0; i < 2; i++) {
            MainEndpoints.study(serverRule.server, 42L, new MainEndpoints.Course(i, "c" + i, 1, 30, 1, 0));
        }
        MainEndpoints.message(serverRule.server, 42L);
        app.initPlatform();

        // The link goes through RouterCore as the app would route it, and MainActivity is built
        // from the intent the router returns.
        Intent routed = RouterCore.getInstance().route(app, new Intent(Intent.ACTION_VIEW, Uri.parse("qting://workbench")));
        MainActivity host = Robolectric.buildActivity(MainActivity.class, routed).setup().get();
        View view = host.findViewById(R.id.main_container_fl);
        // The fragment fills its views after the server answers. Waiting until the nickname reads
        // "user42" makes sure the answer has been applied before the counts are checked.
        MainActivityTest.await(() -> "user42".contentEquals(((TextView) view.findViewById(R.id.tv_wb_nickname)).getText()));

        // The fans count is shown as "2.4" with a separate 万 unit label. The play count of 60 has
        // its 万 label INVISIBLE, so the label is hidden but keeps its space.
        assertEquals("2.4", ((TextView) view.findViewById(R.id.tv_wb_fans_count)).getText().toString());
        assertEquals("万", ((TextView) view.findViewById(R.id.tv_wb_card_fans_count_wan)).getText().toString());
        assertEquals("60", ((TextView) view.findViewById(R.id.tv_wb_album_playcount)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.tv_wb_card_play_count_wan).getVisibility());
        assertEquals("2", ((TextView) view.findViewById(R.id.tv_wb_album_subscribe)).getText().toString());
        assertEquals("专辑管理", ((TextView) view.findViewById(R.id.tv_wb_album_manage)).getText().toString());
        assertEquals("粉丝数据", ((TextView) view.findViewById(R.id.tv_wb_fans_data)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.work_bench_msg_notice).getVisibility());

        // Clicking the sound-management module must start the URL the server gave for it.
        view.findViewById(R.id.rl_wb_sound_manage).performClick();
        Intent module = shadowOf(host).getNextStartedActivity();
        assertEquals("http://qf.example/workbench/2", module.getDataString());
    }
}
