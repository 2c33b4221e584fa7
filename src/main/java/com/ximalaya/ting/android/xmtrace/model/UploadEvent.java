/*
 * Carries one trace record to storage and upload. The constructor fills the public record fields,
 * while the bundle fields and the upload-at-once flag are set afterwards through setters.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.List;
import java.util.Map;

/** One trace record as stored in the database and uploaded (serialized with Gson). */
public class UploadEvent {
    public String serviceId;
    public long clientTime;
    public int dataId;
    public int metaId;
    public Map<String, String> props;
    public boolean isManual;
    public long sessionId;
    public List<ConfigModel.GRes> gres;
    public long seq;
    public int cid;
    /**
     * Private with setters only; Gson reads fields directly, so these are still serialized once
     * set.
     */
    private String bundle;
    private String bundleVersion;
    /**
     * Transient, so Gson skips it: the flag exists only in memory on this object and is neither
     * stored nor uploaded.
     */
    private transient boolean uploadAtOnce;

    public UploadEvent(String serviceId, long clientTime, int dataId, int metaId, Map<String, String> props,
                       boolean isManual, long sessionId, List<ConfigModel.GRes> gres, long seq, int cid) {
        this.serviceId = serviceId;
        this.clientTime = clientTime;
        this.dataId = dataId;
        this.metaId = metaId;
        this.props = props;
        this.isManual = isManual;
        this.sessionId = sessionId;
        this.gres = gres;
        this.seq = seq;
        this.cid = cid;
    }

    public int getDataId() {
        return dataId;
    }

    public boolean isUploadAtOnce() {
        return uploadAtOnce;
    }

    public void setUploadAtOnce(boolean uploadAtOnce) {
        this.uploadAtOnce = uploadAtOnce;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setBundleVersion(String bundleVersion) {
        this.bundleVersion = bundleVersion;
    }
}
