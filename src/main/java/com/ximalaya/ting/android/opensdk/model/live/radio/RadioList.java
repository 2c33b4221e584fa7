package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PageList;
import java.util.List;

/**
 * Radios of a search or a rank, one page.
 */
public class RadioList extends PageList {
    @SerializedName("radios")
    private List<Radio> radios;

    public List<Radio> getRadios() {
        return radios;
    }
}
