/*
 * Reads and writes the player's settings as typed values in one private preferences file, shared
 * by the whole process through a lazily made singleton. Each getter supplies its own default for a
 * key that was never stored. Each setter writes at once through apply().
 */
package com.ximalaya.ting.android.opensdk.player.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept in the preferences file "xm_player_config".
 */
public class XmPlayerConfig {
    private static final String KEY_TRACK_HIGH = "track_high_bitrate";
    private static final String KEY_RADIO_HIGH = "radio_high_bitrate";
    private static final String KEY_BREAKPOINT = "breakpoint_resume";
    private static final String KEY_DUCK_VOLUME = "receive_duck_volume";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile XmPlayerConfig sInstance;
    private final SharedPreferences prefs;

    private XmPlayerConfig(Context context) {
        // The application context is kept, so holding the singleton does not keep an activity
        // alive.
        prefs = context.getApplicationContext().getSharedPreferences("xm_player_config", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static XmPlayerConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (XmPlayerConfig.class) {
                if (sInstance == null) {
                    sInstance = new XmPlayerConfig(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * False until a value is stored, the same as the radio setting.
     */
    public boolean isUseTrackHighBitrate() {
        return prefs.getBoolean(KEY_TRACK_HIGH, false);
    }

    public void setUseTrackHighBitrate(boolean use) {
        // apply() updates the in-memory value at once and writes the file in the background, so
        // the getter sees the new value straight away.
        prefs.edit().putBoolean(KEY_TRACK_HIGH, use).apply();
    }

    public boolean isUseRadioHighBitrate() {
        return prefs.getBoolean(KEY_RADIO_HIGH, false);
    }

    public void setUseRadioHighBitrate(boolean use) {
        prefs.edit().putBoolean(KEY_RADIO_HIGH, use).apply();
    }

    /** Whether a sound starts again where it was left. */
    public boolean isBreakpointResume() {
        // Defaults to true, so resuming is on until it is switched off.
        return prefs.getBoolean(KEY_BREAKPOINT, true);
    }

    public void setBreakpointResume(boolean resume) {
        prefs.edit().putBoolean(KEY_BREAKPOINT, resume).apply();
    }

    /** The volume to play at while another app holds the audio focus transiently. */
    public float getReceviceDuckVolume() {
        // Gives 0.5, half volume, when no value has been stored.
        return prefs.getFloat(KEY_DUCK_VOLUME, 0.5f);
    }
}
