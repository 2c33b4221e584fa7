/*
 * Receives callbacks from the MiPush SDK and passes each one to a new IXmPushReceiver made by the
 * factory registered on XmPushManager. For notification clicks and register results, that receiver
 * can return true to take over; otherwise default handling runs. A click's JSON content is parsed
 * into XmPushModel and its url goes to the registered IPushMessageHandler. A successful register
 * result sets an alias and a topic, saves the regId in the "xm_push" preferences and starts
 * BindTask, which parses the third-party token info and calls XmPushManager.bindApp. An arrival
 * saves a PushStat record and reports the receive after a random delay.
 */
package com.ximalaya.ting.android.xmpushservice;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.ximalaya.ting.android.xmpushservice.model.PushStat;
import com.ximalaya.ting.android.xmpushservice.model.XiaomiThirdSdkModel;
import com.ximalaya.ting.android.xmpushservice.model.XmPushModel;
import com.ximalaya.ting.android.xmutil.Logger;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小米
 */
public class DelegatePushReceiver extends PushMessageReceiver {
    private static final String TAG = "DelegatePushReceiver";
    /**
     * Upper bound, in seconds, of the random wait before a receive is reported; it is static, so
     * it is shared by every receiver instance.
     */
    private static int pushReceiveDelay = 600; // 为0则不延迟
    
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
        Logger.i(TAG, "onReceivePassThroughMessage invoke: ");

        // A new IXmPushReceiver is asked for on each callback. With no factory, or a factory that
        // returns null, the message is only logged.
        IPushMessageReceiverFactory pushMessageReceiverFactory = XmPushManager.getInstance().getPushMessageReceiverFactory();
        if (pushMessageReceiverFactory != null) {
            IXmPushReceiver pushMessageReceiver = pushMessageReceiverFactory.newPushMessageReceiver();
            if (pushMessageReceiver != null) {
                pushMessageReceiver.onReceivePassThroughMessage(context, miPushMessage);
            }
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Logger.i(TAG, "onNotificationMessageClicked invoke: ");

        IPushMessageReceiverFactory pushMessageReceiverFactory = XmPushManager.getInstance().getPushMessageReceiverFactory();
        if (pushMessageReceiverFactory != null) {
            IXmPushReceiver pushMessageReceiver = pushMessageReceiverFactory.newPushMessageReceiver();
            if (pushMessageReceiver != null) {
                // A true result means the app handled the click, so the url dispatch below is
                // skipped.
                boolean done = pushMessageReceiver.onNotificationMessageClicked(context, miPushMessage);
                if (done) return;
            }
        }

        if (miPushMessage != null && miPushMessage.getContent() != null) {
            String content = miPushMessage.getContent();

            IPushMessageHandler pushMessageHandler = XmPushManager.getInstance().getPushMessageHandler();
            if (pushMessageHandler != null) {
                try {
                    Gson gson = new Gson();
                    // If the body is malformed, or Gson turns it into null, an exception is thrown
                    // here and caught below, so the handler is not called. A body without a url
                    // passes null to the handler.
                    XmPushModel xmPushModel = gson.fromJson(content, XmPushModel.class);
                    pushMessageHandler.handlePushMessage(xmPushModel.url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(final Context context, MiPushMessage miPushMessage) {
        Logger.i(TAG, "onNotificationMessageArrived invoke: ");

        if (miPushMessage != null && miPushMessage.getContent() != null) {
            try {
                XmPushModel xmPushModel = new Gson().fromJson(miPushMessage.getContent(), XmPushModel.class);
                // Records the message id and the recSrc/recTrack values under the "xiaomi"
                // provider label, using the application context so the record does not hold the
                // caller's context.
                final PushStat pushStat = new PushStat(context.getApplicationContext(), xmPushModel.msgId, "xiaomi", xmPushModel.recSrc, xmPushModel.recTrack);

                // 随机产生1-pushReceiveDelay秒之间的延迟
                int defer = pushReceiveDelay > 0 ? (new Random().nextInt(pushReceiveDelay) + 1) : 0;
                // defer comes from nextInt(600), which gives 0..599; adding 1 makes it 1..600
                // seconds, and it is 0 when the bound is 0. For example, a draw of 41 gives 42 s,
                // scheduled as 42000 ms. The record is saved on the calling thread before the
                // timer is armed.
                pushStat.save();
                // Each arrival creates its own Timer, and statReceive runs on that timer's thread,
                // not the callback thread.
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        pushStat.statReceive();
                    }
                }, defer * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The app's receiver is notified after the stat step, and it is still notified if parsing
        // above failed.
        IPushMessageReceiverFactory pushMessageReceiverFactory = XmPushManager.getInstance().getPushMessageReceiverFactory();
        if (pushMessageReceiverFactory != null) {
            IXmPushReceiver pushMessageReceiver = pushMessageReceiverFactory.newPushMessageReceiver();
            if (pushMessageReceiver != null) {
                pushMessageReceiver.onNotificationMessageArrived(context, miPushMessage);
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.i(TAG, "onCommandResult invoke: ");

        IPushMessageReceiverFactory pushMessageReceiverFactory = XmPushManager.getInstance().getPushMessageReceiverFactory();
        if (pushMessageReceiverFactory != null) {
            IXmPushReceiver pushMessageReceiver = pushMessageReceiverFactory.newPushMessageReceiver();
            if (pushMessageReceiver != null) {
                pushMessageReceiver.onCommandResult(context, miPushCommandMessage);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Logger.i(TAG, "onReceiveRegisterResult invoke: ");

        IPushMessageReceiverFactory pushMessageReceiverFactory = XmPushManager.getInstance().getPushMessageReceiverFactory();
        if (pushMessageReceiverFactory != null) {
            IXmPushReceiver pushMessageReceiver = pushMessageReceiverFactory.newPushMessageReceiver();
            if (pushMessageReceiver != null) {
                // A true result skips the alias, topic, preference and bind steps below.
                boolean done = pushMessageReceiver.onReceiveRegisterResult(context, miPushCommandMessage);
                if (done) return;
            }
        }

        XmPushInitConfig initConfig = XmPushManager.getInstance().getInitConfig();
        // Alias and topic subscription run on every register result that is not taken over, before
        // the command or result code is checked.
        MiPushClient.setAlias(context.getApplicationContext(), initConfig.deviceToken, null);
        MiPushClient.subscribe(context, "喜马拉雅FM", null);

        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String register_id = null;
        // The first command argument is the regId. A second argument, when present, holds the
        // third-party push info as JSON.
        if (arguments != null && arguments.size() > 0) {
            register_id = arguments.get(0);
        }

        // 第三方推送信息(Xiaomi)
        String thirdSdkInfo = null;
        if (arguments != null && arguments.size() > 1) {
            thirdSdkInfo = arguments.get(1);
        }

        // Only a "register" command with result code 0 saves the regId and binds. Other commands
        // or failed results stop after the alias and topic calls.
        if ("register".equals(command) && miPushCommandMessage.getResultCode() == 0) {
            //存到preference
            context.getSharedPreferences("xm_push", Context.MODE_PRIVATE)
                    .edit().putString("register_id", register_id).apply();
            Logger.i(TAG, "小米 reg_id XiaoMiPushReceiver XIAOMI_PUSH_REG_ID:" + register_id);
            Logger.i(TAG, "xiao push third sdk info:" + thirdSdkInfo);
            // BindTask runs the JSON parsing and the bindApp call on AsyncTask's background
            // thread.
            new BindTask(context).execute(register_id, thirdSdkInfo);
        }
    }

    /**
     * Holds the receiver's context for bindApp. The Integer result is always null and is not used.
     */
    private static class BindTask extends AsyncTask<String, Void, Integer> {
        private Context mContext;

        BindTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Integer doInBackground(String... params) {


            String regId = null;
            String brand = null;
            String token = null;

            if (params != null) {
                if (params.length > 0 && params[0] != null) {
                    regId = params[0];
                }

                if (params.length > 1 && params[1] != null) {
                    String thirdSdkInfo = params[1];

                    try {
                        Gson gson = new Gson();
                        // If this parse fails, brand and token stay null, and bindApp still runs
                        // without the refPushProvider/refToken fields.
                        XiaomiThirdSdkModel xiaomiThirdSdkModel = gson.fromJson(thirdSdkInfo, XiaomiThirdSdkModel.class);
                        if (xiaomiThirdSdkModel != null) {
                            brand = xiaomiThirdSdkModel.brand;
                            token = xiaomiThirdSdkModel.token;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            // Called even when regId is null or parameters are missing.
            XmPushManager.getInstance().bindApp(mContext, regId, brand, token);

            return null;
        }
    }
}
