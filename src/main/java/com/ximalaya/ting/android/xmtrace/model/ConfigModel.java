package com.ximalaya.ting.android.xmtrace.model;

import java.util.List;
import java.util.Map;

/**
 * The trace config of one page (JSON, read with Gson): the page's show and hide exposure, the
 * views whose clicks are traced, the scroll items and the dialogs shown on it.
 */
public class ConfigModel {
    public String page;
    public String title;
    public ExposureEvent show;
    public ExposureEvent hide;
    public List<TrackEvent> views;
    public List<Scroll> scrolls;
    public List<ExposureEvent> dialogs;

    public static class TrackEvent {
        public String viewId;
        public String name;
        public int dataId;
        public int metaId;
        public Map<String, String> props;
    }

    /** An exposure; attrs maps a property name to the key read from the page's data. */
    public static class ExposureEvent {
        public String viewId;
        public String name;
        public int dataId;
        public int metaId;
        public Map<String, String> attrs;
        transient boolean showPage;
        transient boolean needWaiting;

        public boolean isShowPage() {
            return showPage;
        }

        public boolean isNeedWaiting() {
            return needWaiting;
        }
    }

    /** An item of the scroll container {@code scrollViewId} that is traced when scrolled into view. */
    public static class Scroll extends TrackEvent {
        public String scrollViewId;
    }

    public static class GRes {
        public String name;
        public Map<String, String> props;
    }
}
