/*
 * Holds a config file path, an output file path and a seek offset in milliseconds.
 */
package com.ximalaya.android.recordmodule.data;

public class MixData {
    public String voiceEffectJsonConfigPath;
    public String finalM4aPath;
    public int seekTimeMs;
}
