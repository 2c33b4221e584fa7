package com.ximalaya.ting.android.mountains;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.flutter.FlutterCommand;
import com.ximalaya.ting.android.opensdk.OpenSdkTestSupport;

import localserver.LocalServer;

/**
 * The start: boots the app under Robolectric with the local server, launches the launcher activity
 * and prints the screen it reaches (activity, visible texts, view ids) with a screenshot.
 * Options: --open <qting://...> delivers a deep link as the system would, once the user has allowed
 * the permissions that the splash asks for; --signin plays the user signing in on the login screen
 * (the sign-in button, then "Allow" on the sign-in page) and follows the screens that come next;
 * --rn <Module> <method> <json> calls a React Native module as the JS side would (json: the
 * argument list) and prints the callbacks and events;
 * --js <service> <action> <json> calls the bridge as the open web page's script would and prints
 * the callH5 reply; --flutter <channel> <method> <json> calls a plug-in on the open Flutter screen
 * as Dart would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final String ARGS = "appstart.args";

    public static void main(String[] args) {
        System.setProperty(ARGS, String.join("\n", args));
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static LocalServer server;
    private final MainApplication app = MainApplication.getInstance();
    private Activity top;

    /** The local server runs before the app is created, so that the app's start-up requests reach it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new LocalServer();
        System.out.println("local server on 127.0.0.1:" + server.start());
        server.useAsProxy();
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty(ARGS, "").isEmpty() ? new String[0] : System.getProperty(ARGS).split("\n");
        // the device has room on its storage (Robolectric's reports none)
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            follow(launch);
            ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("asks for permissions: " + Arrays.toString(asked.requestedPermissions));
            }
            for (int i = 0; i < args.length; i++) {
                if (("--open".equals(args[i]) || "--rn".equals(args[i]) || "--signin".equals(args[i])) && asked != null) {
                    System.out.println("the user allows them");
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    int[] granted = new int[asked.requestedPermissions.length];
                    top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                    follow(null);
                    asked = null;
                }
                if ("--open".equals(args[i]) && i + 1 < args.length) {
                    String link = args[++i];
                    System.out.println("open " + link);
                    follow(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } else if ("--signin".equals(args[i])) {
                    System.out.println("the user signs in");
                    top.findViewById(R.id.to_login).performClick();
                    follow(null);
                    WebView page = (WebView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
                    String redirect = OpenSdkTestSupport.answerAuthorizePage(shadowOf(page).getLastLoadedUrl(), true);
                    shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
                    follow(null);
                } else if ("--rn".equals(args[i]) && i + 3 < args.length) {
                    String module = args[++i];
                    String method = args[++i];
                    String json = args[++i];
                    System.out.println("rn " + module + "." + method + " " + json);
                    com.ximalaya.reactnative.RnCommand.run(app, module, method, json, System.out);
                } else if ("--js".equals(args[i]) && i + 3 < args.length) {
                    com.ximalaya.ting.android.hybridview.PageScript.run(top, args[i + 1], args[i + 2], args[i + 3], System.out);
                    i += 3;
                } else if ("--flutter".equals(args[i]) && i + 3 < args.length) {
                    FlutterCommand.run(top, args[i + 1], args[i + 2], args[i + 3], System.out);
                    i += 3;
                }
            }
            print(top);
        } finally {
            server.stop();
        }
    }

    /** Starts the intent (or waits for what the top activity starts) and follows each start. */
    private void follow(Intent intent) throws Exception {
        for (int step = 0; step < 10; step++) {
            if (intent == null) {
                intent = awaitStart();
                if (intent == null) {
                    return;
                }
            }
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(intent);
            if (name == null) {
                System.out.println("-> " + intent.getAction() + " (for the system)");
                return;
            }
            System.out.println("-> " + (intent.getData() != null ? intent.getData() + " " : "") + name);
            Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("   (" + name + " is not in this build)");
                return;
            }
            top = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
        }
    }

    private String resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    /** Runs the main looper until the app starts another activity, or 5 s pass. */
    private Intent awaitStart() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private void print(Activity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("top activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        dump(root, "  ");
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("appstart.screenshot", "target/start/screen.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: \"" + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
        }
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent);
            }
        }
    }
}
