/*
 * Pairs a name string with an info string, both set by the constructor.
 */
package com.ximalaya.android.recordmodule.data;

public class EffectMixJsonData {
    public String name;
    public String info;

    public EffectMixJsonData(String name, String info) {
        this.name = name;
        this.info = info;
    }
}
