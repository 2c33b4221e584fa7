/*
 * Exercises the debug screen with the platform initialised and account 7 stored. Checking the test
 * environment radio button changes Environment's code and host and clears the stored account. Its
 * three buttons start the RN test, Flutter debug and web container screens, and each click is read
 * back as the next intent the activity started.
 */
package com.ximalaya.ting.android.mountains.pages.main.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.common.Environment;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.AppStateRule;
import localserver.LocalServerRule;

@RunWith(RobolectricTestRunner.class)
public class DebugNativeActivityTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    @Test
    public void switchesTheEnvironmentSigningOutAndOpensTheTestScreens() {
        MainApplication app = MainApplication.getInstance();
        app.initPlatform();
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        account.updateAccount(new Account(7L));
        // setup() runs the lifecycle so the views and their listeners are bound before they are
        // clicked.
        DebugNativeActivity activity = Robolectric.buildActivity(DebugNativeActivity.class).setup().get();

        ((RadioGroup) activity.findViewById(R.id.env_select)).check(R.id.env_test);
        // Environment code 4 and this host are what choosing env_test must produce.
        assertEquals(4, Environment.getEnvCode());
        assertEquals("http://qf.test.example", Environment.getHost());
        // Switching environment signs the user out, so the account set above is gone.
        assertNull(account.getAccount());

        activity.findViewById(R.id.to_rn_debug).performClick();
        Intent rn = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ximalaya.ting.android.mountains.pages.rn.debug.RNTestActivity", rn.getComponent().getClassName());

        activity.findViewById(R.id.to_flutter_debug).performClick();
        Intent flutter = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ximalaya.ting.android.mountains.flutter.DebugFlutterActivity", flutter.getComponent().getClassName());

        ((EditText) activity.findViewById(R.id.hybrid_url)).setText("web.example/page");
        activity.findViewById(R.id.to_hybrid).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ximalaya.ting.android.mountains.pages.container.ContainerActivity", web.getComponent().getClassName());
        assertEquals("http://web.example/page", web.getStringExtra("url"));
    }
}
