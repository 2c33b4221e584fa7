/*
 * Robolectric tests for launching the app with a shared audio file. A signed-in user goes from the
 * share target through the splash to MainActivity on the home fragment, and the cached Flutter
 * view is sent the shared file's path. A signed-out user is sent to login instead. The start
 * helper builds each activity from the intent the previous screen started, so the test walks the
 * launch chain one hop at a time, the way the system would.
 */
package com.ximalaya.ting.android.mountains.pages.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.ximalaya.ting.android.mountains.MainApplication;
import com.ximalaya.ting.android.mountains.flutter.base.FlutterProvider;
import com.ximalaya.ting.android.mountains.pages.main.knowleadge.HomePageFragment;
import com.ximalaya.ting.android.mountains.pages.splash.SplashActivity;
import com.ximalaya.ting.android.mountains.service.ServiceManager;
import com.ximalaya.ting.android.mountains.service.account.IAccountService;
import com.ximalaya.ting.android.mountains.service.account.model.Account;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.StringCodec;
import localserver.AppStateRule;
import localserver.LocalServerRule;
import localserver.MainLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home route, reached through the splash, and audio shared with the app. */
@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {
    @Rule
    public AppStateRule appState = new AppStateRule();
    @Rule
    public LocalServerRule serverRule = new LocalServerRule();

    private final MainApplication app = MainApplication.getInstance();

    /** Starts the activity that the system starts for the intent. */
    private Activity start(Intent intent) throws Exception {
        // An explicit component is used as it stands; otherwise the package manager resolves the
        // intent through the manifest filters. For example, the component-less ACTION_SEND audio
        // intent resolves to whichever activity declares that filter, which the test asserts is
        // MainActivity. A null resolution would throw here.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() drives create, start and resume, so the activity's launch logic has already run
        // when it is returned.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private Intent sharedAudio() throws Exception {
        // The three bytes are arbitrary; later the test checks only the file's absolute path.
        File song = new File(app.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        // The file URI goes in EXTRA_STREAM with an audio/mpeg type so that the intent matches a
        // send filter.
        return new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(song));
    }

    @Test
    public void mainOpensTheFlutterHomeAfterTheSplashAndHandsItTheSharedAudio() throws Exception {
        IAccountService<Account> account = ServiceManager.getInstance().getService("account");
        // The user signs in first; otherwise the share is redirected to login, as the second test
        // shows.
        account.updateAccount(new Account(1001L));
        assertTrue(start(sharedAudio()) instanceof MainActivity);
        // Every permission the manifest requests is granted, so the splash does not stop at its
        // permission request and moves on to the next screen.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(start(shadowOf(app).getNextStartedActivity()) instanceof SplashActivity);
        Intent[] main = new Intent[1];
        // The splash hands on asynchronously, so the main looper is idled until it has started
        // something. The one-element array lets the lambda keep the intent it found.
        MainLooper.idleUntil(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("qting://main", main[0].getDataString());
        MainActivity activity = (MainActivity) start(main[0]);
        assertTrue(activity.getCurrentFragment() instanceof HomePageFragment);

        List<String> messages = new ArrayList<>();
        // Replaces the Dart side of the cached Flutter view and keeps only messages on
        // xm_flutter_message_channel, decoded as strings.
        FlutterProvider.viewProvider().getCacheFlutterView(activity).getFlutterNativeView().setDartSide((channel, message, reply) -> {
            if (channel.equals("xm_flutter_message_channel")) {
                messages.add(StringCodec.INSTANCE.decodeMessage(message));
            }
        });
        // Two seconds of looper time let the activity forward the shared audio. The first captured
        // message must then be the localAudio one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject message = new JSONObject(messages.get(0));
        assertEquals("localAudio", message.getString("type"));
        assertEquals(new File(app.getFilesDir(), "song.mp3").getAbsolutePath(), message.getString("path"));
    }

    @Test
    public void aSharedAudioSendsASignedOutUserToLogin() throws Exception {
        // The platform is initialised but no account is stored, so the share goes to login.
        app.initPlatform();
        start(sharedAudio());
        assertEquals("qting://login", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
