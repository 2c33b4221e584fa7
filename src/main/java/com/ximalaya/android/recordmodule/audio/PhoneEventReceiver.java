/*
 * Watches phone calls, wired-headset plugging and, on Android Q and later, audio recording
 * configuration, and forwards each event to a single CallbackListener. The constructor registers a
 * broadcast receiver for outgoing calls and phone state, a PhoneStateListener on up to three
 * TelephonyManager instances, a headset-plug receiver and an AudioRecordingCallback. release()
 * removes those same groups and clears the listener. Every handler reads the shared listener field
 * and checks it for null, so events that arrive before setListener or after release are dropped.
 * The wired-headset flag is read from AudioManager at construction and then kept current by the
 * plug receiver.
 */
package com.ximalaya.android.recordmodule.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.util.List;

public class PhoneEventReceiver {

    private final Context context;
    private final AudioManager audioManager;
    private HeadsetPlugReceiver headsetPlugReceiver = null;
    /**
     * Starts from AudioManager.isWiredHeadsetOn() in the constructor and stays false if that call
     * throws; after that, only HeadsetPlugReceiver changes it.
     */
    private boolean wiredHeadsetOn = false;
    private CallbackListener listener;
    /**
     * The first manager comes from TELEPHONY_SERVICE and the other two from the service names
     * "phone1" and "phone2"; a lookup that returns null leaves its field null, and
     * stopPhoneListening then skips it.
     */
    private TelephonyManager telephonyManager, telephonyManager1, telephonyManager2;
    /**
     * Held as Object and created only on Q or later; unregisterRecordingCallback checks its type
     * before casting, so it can stay null when registration was skipped or failed.
     */
    private Object recordingCallback;

    @SuppressLint("NewApi")
    public PhoneEventReceiver(Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        try {
            wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        } catch (Exception e) {
            Log.e("lwb_test", "PhoneEventReceiver isWiredHeadsetOn Exception:", e);
        }
        // A failure while registering call listeners is only logged, so the headset and recording
        // registrations that follow still run.
        try {
            registerCallReceiver();
        } catch (Exception e) {
            Log.e("lwb_test", "PhoneEventReceiver register Exception:", e);
        }
        registerHeadsetReceiver();
        // Uses getSdkVersion rather than SDK_INT, so a release string of "Q" also counts as Q.
        if (getSdkVersion() >= Build.VERSION_CODES.Q) {
            registerRecordingCallback();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void registerRecordingCallback() {
        try {
            recordingCallback = new AudioManager.AudioRecordingCallback() {
                @Override
                public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                    // Exceptions thrown by the listener are caught and printed here, so they do
                    // not propagate out of the audio framework callback.
                    try {
                        super.onRecordingConfigChanged(configs);
                        if (listener != null)
                            listener.onRecordingConfigChanged(configs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // A null handler means the framework posts the callbacks on the main looper.
            audioManager.registerAudioRecordingCallback((AudioManager.AudioRecordingCallback) recordingCallback, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerHeadsetReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter filter = new IntentFilter();
        // Headset-plug broadcasts carry the integer "state" extra that HeadsetPlugReceiver reads.
        filter.addAction("android.intent.action.HEADSET_PLUG");
        context.registerReceiver(headsetPlugReceiver, filter);
    }

    private void registerCallReceiver() {
        // The PhoneStateListener is registered before the broadcast receiver, so a call-state
        // change can reach the listener through both paths.
        listenPhoneState();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(callReceiver, intentFilter);
    }

    /**
     * An outgoing-call broadcast is reported as CALL_STATE_RINGING. Any other action, which here
     * is the phone-state broadcast, is answered by querying the current call state, so the
     * listener can receive the same state both from here and from phoneStateListener.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((action != null) && action.equals(
                    "android.intent.action.NEW_OUTGOING_CALL")) {
                if (listener != null) {
                    listener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING);
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (listener != null) listener.onCallStateChanged(tm.getCallState());
            }
        }
    };
    /**
     * Passed to abandonAudioFocus in release; any focus change it receives goes straight to the
     * listener as the raw AudioManager code.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (listener != null)
                listener.onAudioFocusChanged(focusChange);
        }
    };
    /**
     * Registered on each TelephonyManager obtained in listenPhoneState; only the state is
     * forwarded, not the incoming number.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (listener != null)
                listener.onCallStateChanged(state);
        }
    };

    /**
     * Receives events from every handler in this class; onCallStateChanged gets TelephonyManager
     * CALL_STATE_* values, and onHeadsetStateChanged gets true for plugged and false for
     * unplugged.
     */
    public interface CallbackListener {
        void onHeadsetStateChanged(boolean isConnect);

        void onAudioFocusChanged(int focusChanged);

        void onCallStateChanged(int systemCallState);

        void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs);
    }

    private void listenPhoneState() {
        // Each lookup and listen call sits in its own try block, so a failure on one manager does
        // not stop the others from being registered.
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            telephonyManager1 = (TelephonyManager) context.getSystemService("phone1");
            telephonyManager1.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
        try {
            telephonyManager2 = (TelephonyManager) context.getSystemService("phone2");
            telephonyManager2.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors listenPhoneState by setting LISTEN_NONE on every manager that was obtained.
     */
    private void stopPhoneListening() {
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        try {
            if (telephonyManager1 != null)
                telephonyManager1.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
        }
        try {
            if (telephonyManager2 != null)
                telephonyManager2.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
        }
    }

    /**
     * unregisterReceiver is called on callReceiver without any check, so this expects
     * registerCallReceiver to have registered it.
     */
    private void unregisterCallReceiver() {
        stopPhoneListening();
        context.unregisterReceiver(callReceiver);
    }

    private void unregisterHeadsetReceiver() {
        // The null check and the reset to null make a second call do nothing.
        if (this.headsetPlugReceiver != null) {
            context.unregisterReceiver(headsetPlugReceiver);
            headsetPlugReceiver = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void unregisterRecordingCallback() {
        // Skipped when the callback was never created.
        if (recordingCallback instanceof AudioManager.AudioRecordingCallback)
            audioManager.unregisterAudioRecordingCallback((AudioManager.AudioRecordingCallback) recordingCallback);
    }


    public boolean isWiredHeadsetOn() {
        return wiredHeadsetOn;
    }

    public void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    @SuppressLint("NewApi")
    public void release() {
        // The listener is cleared first, so no event that arrives during teardown is forwarded.
        listener = null;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        unregisterCallReceiver();
        unregisterHeadsetReceiver();
        if (getSdkVersion() >= Build.VERSION_CODES.Q) {
            unregisterRecordingCallback();
        }
    }

    /**
     * Reads the integer "state" extra: 0 marks the headset as unplugged and 1 as plugged; any
     * other value, or an intent without the extra, changes nothing and notifies nobody.
     */
    public class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    wiredHeadsetOn = false;
                    if (listener != null) {
                        listener.onHeadsetStateChanged(false);
                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    wiredHeadsetOn = true;
                    if (listener != null) {
                        listener.onHeadsetStateChanged(true);

                    }
                }
            }
        }
    }

    /**
     * Returns P or Q when Build.VERSION.RELEASE is the single letter "p" or "q" in any case, and
     * SDK_INT otherwise; for example, RELEASE "Q" yields Q even when SDK_INT is lower.
     */
    private int getSdkVersion() {
        String release = Build.VERSION.RELEASE;
        if (release.equalsIgnoreCase("p")) {
            return Build.VERSION_CODES.P;
        }
        if (release.equalsIgnoreCase("Q")) {
            return Build.VERSION_CODES.Q;
        }
        return Build.VERSION.SDK_INT;
    }
}
