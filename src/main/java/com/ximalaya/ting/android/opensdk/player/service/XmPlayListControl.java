package com.ximalaya.ting.android.opensdk.player.service;

/**
 * The play list's modes: what follows the end of a sound, and what next/previous pick.
 */
public class XmPlayListControl {

    public enum PlayMode {
        /** to the end of the list, then stop */
        PLAY_MODEL_LIST,
        /** the same sound again */
        PLAY_MODEL_SINGLE_LOOP,
        /** any sound of the list */
        PLAY_MODEL_RANDOM,
        /** the list round and round */
        PLAY_MODEL_LIST_LOOP,
        /** one sound, then stop */
        PLAY_MODEL_SINGLE;

        /**
         * The mode at this position; any other number gives PLAY_MODEL_LIST.
         */
        public static PlayMode getIndex(int index) {
            PlayMode[] modes = values();
            return index >= 0 && index < modes.length ? modes[index] : PLAY_MODEL_LIST;
        }
    }
}
