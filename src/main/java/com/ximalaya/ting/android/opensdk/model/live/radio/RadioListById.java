/*
 * Gson fills radios from the "radios" key. Unlike RadioList, this type extends nothing and so
 * carries no paging fields.
 */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Radios asked for by id.
 */
public class RadioListById {
    @SerializedName("radios")
    private List<Radio> radios;

    public List<Radio> getRadios() {
        return radios;
    }
}
