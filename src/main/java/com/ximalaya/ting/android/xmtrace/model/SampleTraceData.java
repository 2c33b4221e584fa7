package com.ximalaya.ting.android.xmtrace.model;

import org.json.JSONObject;

/**
 * The sampling answer of the upload endpoint: {"base": N, "range": [from, to]}. A device is in
 * range when its token hash modulo base falls in [from, to).
 */
public class SampleTraceData {
    public boolean inSamplingRange = true;

    public SampleTraceData(JSONObject sampling, int deviceHash) {
        if (sampling == null) return;
        int base = sampling.optInt("base", 0);
        if (base <= 0) return;
        int from = 0, to = base;
        if (sampling.optJSONArray("range") != null) {
            from = sampling.optJSONArray("range").optInt(0, 0);
            to = sampling.optJSONArray("range").optInt(1, base);
        }
        int v = Math.abs(deviceHash % base);
        inSamplingRange = v >= from && v < to;
    }
}
