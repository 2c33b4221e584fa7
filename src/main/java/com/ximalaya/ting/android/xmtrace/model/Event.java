/*
 * Represents one user action (a click, a page show or hide, an item scrolled into view, a dialog
 * click or a dialog shown) before and after it is matched with the trace config. Static fields
 * hold navigation state shared by all events: the current and previous page, the source module and
 * the show time of each page object, and page shows update them when the event is created. Each
 * find method looks the event up in a ConfigDataModel and, on a match, fills properties with
 * common fields, config props and values taken from bound data. A page show whose attributes need
 * page data that is not there yet is left unfilled, to be filled later through
 * parseWaitingPageEvent.
 */
package com.ximalaya.ting.android.xmtrace.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ximalaya.ting.android.timeutil.TimeService;
import com.ximalaya.ting.android.xmtrace.AutoTraceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A user action seen by the tracer, before it is matched with the config. Types: 0 click on a
 * view, 1 page show/hide, 2 item scrolled into view, 3 click in a dialog, 4 dialog shown.
 * Matching fills trackEvent, exposureEvent or dialogExposure and the properties uploaded.
 */
public class Event {
    /**
     * Shared by every event and every thread; volatile makes each update seen by later readers.
     */
    private static volatile String currPage;
    private static volatile String prePage;
    private static volatile String externalPrePage;
    private static volatile String srcModule;
    private static final Map<String, String> srcModules = new ConcurrentHashMap<>();
    /**
     * Show time per page object string, read when that page's hide computes durationTime.
     */
    private static final Map<String, Long> pageShowTimes = new ConcurrentHashMap<>();

    public Map<String, String> logTag;
    public ConfigModel.TrackEvent trackEvent;
    public ConfigModel.ExposureEvent exposureEvent;
    public ConfigModel.ExposureEvent dialogExposure;
    public List<ConfigModel.GRes> greses;

    /**
     * Per-event data set by the factories below; curr is the current page as seen when the event
     * was made.
     */
    private int eventType;
    private long clientTime;
    private long seq;
    private int cid;
    private String page;
    private String viewId;
    private String pageTitle;
    private String appendPageId;
    private String scrollViewId;
    private String pageObjStringValue;
    private Bundle bundle;
    private boolean hide;
    private Object bindData;
    private SpecialProperty sp;
    private AutoTraceHelper.IDataProvider dataProvider;
    private Object pageAppendData;
    private Object pageDataObj;
    private Object dialogData;
    private String curr;
    private boolean invalid;
    private final Map<String, String> properties = new HashMap<>();

    private Event(int type, long seq) {
        this.eventType = type;
        this.seq = seq;
        this.clientTime = TimeService.currentTimeMillis();
        // Snapshots the current page at creation, so later navigation does not change this event's
        // currPage.
        this.curr = currPage;
    }

    public static Event createViewEvent(long clientTime, String page, String viewId, String pageTitle, String appendPageId,
                                        Object tag, SpecialProperty sp, int type, long seq) {
        Event e = new Event(type, seq);
        // A positive clientTime from the caller replaces the time taken in the constructor; 0
        // keeps it.
        if (clientTime > 0) e.clientTime = clientTime;
        e.page = page;
        e.viewId = viewId;
        e.pageTitle = pageTitle;
        e.appendPageId = appendPageId;
        e.bindData = tag;
        e.sp = sp;
        return e;
    }

    public static Event createScrollEvent(String page, String viewId, String pageTitle, String appendPageId, String scrollViewId,
                                          Object tag, SpecialProperty sp, int type, long seq) {
        // Passing 0 makes scroll events always use the time of creation.
        Event e = createViewEvent(0, page, viewId, pageTitle, appendPageId, tag, sp, type, seq);
        e.scrollViewId = scrollViewId;
        return e;
    }

    public static Event createDialogTraceEvent(String page, String viewId, Object tag, SpecialProperty sp, int type, long seq) {
        return createViewEvent(0, page, viewId, null, null, tag, sp, type, seq);
    }

    public static Event createDialogExposureEvent(Object dialogData, String viewId, int type, long seq) {
        Event e = new Event(type, seq);
        e.viewId = viewId;
        e.dialogData = dialogData;
        return e;
    }

    /** showOrHide 0 is a show, 1 a hide. A show makes the page current. */
    public static Event createPageEvent(String pageObjStr, Bundle bundle, String pageName, String pageTitle, String fragmentId,
                                        SpecialProperty sp, int type, long seq, int showOrHide) {
        Event e = new Event(type, seq);
        e.pageObjStringValue = pageObjStr;
        e.bundle = bundle;
        e.page = pageName;
        e.pageTitle = pageTitle;
        e.appendPageId = fragmentId;
        e.sp = sp;
        e.hide = showOrHide == 1;
        if (!e.hide) {
            // prePage moves only when the page changes, so showing the same page twice keeps the
            // earlier previous page.
            if (!TextUtils.equals(currPage, pageName)) prePage = currPage;
            currPage = pageName;
            e.curr = pageName;
            // Keyed by the page object string, so two instances of one page class keep separate
            // show times.
            pageShowTimes.put(pageObjStr, e.clientTime);
        }
        return e;
    }

    public static String getCurrPageStr() {
        return currPage;
    }

    public static String getPrePageStr(String pageName, String title) {
        // A previous page set from outside wins over the tracked one until it is reset to null.
        if (externalPrePage != null) return externalPrePage;
        // When the page asked about is current, its previous page is prePage; otherwise the
        // current page is the one it came from.
        return TextUtils.equals(pageName, currPage) ? prePage : currPage;
    }

    public static String getSrcModuleStr() {
        return srcModule;
    }

    public static void setSrcModuleStr(String module) {
        srcModule = module;
        // Also remembers the module per current page, so removeSrcModule can clear the global
        // value when that page goes.
        if (module != null && currPage != null) srcModules.put(currPage, module);
    }

    public static void setExternalPrePageStr(String page) {
        externalPrePage = page;
    }

    public static void setExternalCurrPage(String page) {
        if (page != null && !page.equals(currPage)) prePage = currPage;
        currPage = page;
    }

    public static void removeSrcModule(String pageName) {
        // Clears the global module only if this page had one recorded and is still the current
        // page.
        if (pageName != null && srcModules.remove(pageName) != null && TextUtils.equals(pageName, currPage)) srcModule = null;
    }

    public static void removePageShowInfo(String pageObjStr) {
        if (pageObjStr != null) pageShowTimes.remove(pageObjStr);
    }

    public int getEventType() {
        return eventType;
    }

    public String getViewId() {
        return viewId;
    }

    public long getClientTime() {
        return clientTime;
    }

    public long getSeq() {
        return seq;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void addDefaultProps(String key, String value) {
        if (key != null && value != null) properties.put(key, value);
    }

    public AutoTraceHelper.IDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(AutoTraceHelper.IDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public Object getPageAppendData() {
        return pageAppendData;
    }

    public void setPageAppendData(Object pageAppendData) {
        this.pageAppendData = pageAppendData;
    }

    public Object getPageDataObj() {
        return pageDataObj;
    }

    public void setPageDataObj(Object pageDataObj) {
        this.pageDataObj = pageDataObj;
    }

    public String getCurrPage() {
        return curr;
    }

    public void setCurrPage(String currPage) {
        this.curr = currPage;
    }

    public void setDialogData(Object dialogData) {
        this.dialogData = dialogData;
    }

    public String getPageObjStringValue() {
        return pageObjStringValue;
    }

    public boolean isInvalid() {
        return invalid;
    }

    private void putCommon() {
        // currPage falls back to the event's own page, then to an empty string, so the key is
        // always present.
        properties.put("currPage", curr != null ? curr : page == null ? "" : page);
        if (srcModule != null) properties.put("srcModule", srcModule);
        if (sp != null) {
            if (sp.vpIndex != null) properties.put("vpIndex", sp.vpIndex);
            if (sp.dragStartValue != null) properties.put("dragStartValue", sp.dragStartValue);
            if (sp.dragStopValue != null) properties.put("dragStopValue", sp.dragStopValue);
            if (sp.exploreType != null) properties.put("exploreType", sp.exploreType);
        }
    }

    private void putTrack(ConfigModel.TrackEvent track) {
        putCommon();
        properties.put("viewId", viewId);
        // Config props go in first and bound Map data after, so bound values overwrite config
        // props with the same key.
        if (track.props != null) properties.putAll(track.props);
        if (bindData instanceof Map) {
            for (Map.Entry<?, ?> en : ((Map<?, ?>) bindData).entrySet()) {
                if (en.getKey() != null && en.getValue() != null) properties.put(String.valueOf(en.getKey()), String.valueOf(en.getValue()));
            }
        }
    }

    private ConfigModel.TrackEvent findView(List<? extends ConfigModel.TrackEvent> list) {
        if (list == null || viewId == null) return null;
        for (ConfigModel.TrackEvent t : list) {
            // Plain views match on viewId alone; scroll items must also match the container id,
            // unless the event has none.
            if (viewId.equals(t.viewId) && (!(t instanceof ConfigModel.Scroll) || scrollViewId == null
                    || scrollViewId.equals(((ConfigModel.Scroll) t).scrollViewId))) {
                return t;
            }
        }
        return null;
    }

    public void findViewTraceConfigAndPackData(ConfigDataModel model) {
        ConfigModel page = model.findPage(this.page, pageTitle);
        // Only the page's views list is searched; dialog clicks use this same lookup.
        trackEvent = page == null ? null : findView(page.views);
        if (trackEvent != null) putTrack(trackEvent);
    }

    public void findAndParseScrollEvent(ConfigDataModel model) {
        ConfigModel page = model.findPage(this.page, pageTitle);
        trackEvent = page == null ? null : findView(page.scrolls);
        if (trackEvent != null) putTrack(trackEvent);
    }

    public void findAndParseDialogTraceEvent(ConfigDataModel model) {
        findViewTraceConfigAndPackData(model);
    }

    public void findAndParseDialogViewEvent(ConfigDataModel model) {
        dialogExposure = model.findDialog(viewId);
        if (dialogExposure != null) {
            putCommon();
            properties.put("viewId", viewId);
            putAttrs(dialogExposure, dialogData);
        }
    }

    public ConfigModel.ExposureEvent findPageConfig(ConfigDataModel model) {
        ConfigModel page = model.findPage(this.page, pageTitle);
        // A hide event takes the page's hide config and a show event its show config.
        return page == null ? null : hide ? page.hide : page.show;
    }

    public void findPageEventConfigAndParseValue(ConfigDataModel model) {
        ConfigModel.ExposureEvent config = findPageConfig(model);
        if (config == null) {
            // Marks a page event with no matching config as invalid, with no properties filled.
            invalid = true;
            return;
        }
        // Works on a copy so the per-event needWaiting flag never lands on the shared config
        // object.
        exposureEvent = copy(config);
        // Waits only for a page show with attributes to fill, no page data yet and a provider able
        // to supply it later.
        exposureEvent.needWaiting = exposureEvent.showPage && exposureEvent.attrs != null && !exposureEvent.attrs.isEmpty()
                && pageAppendData == null && dataProvider != null;
        if (!exposureEvent.needWaiting) fillPage();
    }

    public void parseWaitingPageEvent(ConfigModel.ExposureEvent config) {
        exposureEvent = copy(config);
        fillPage();
    }

    private static ConfigModel.ExposureEvent copy(ConfigModel.ExposureEvent c) {
        ConfigModel.ExposureEvent e = new ConfigModel.ExposureEvent();
        e.viewId = c.viewId;
        e.name = c.name;
        e.dataId = c.dataId;
        e.metaId = c.metaId;
        // attrs is shared with the config, not copied; the copy only reads it.
        e.attrs = c.attrs;
        e.showPage = c.showPage;
        return e;
    }

    private void fillPage() {
        putCommon();
        if (!hide) {
            // A show records the page it came from; a hide instead records how long the page was
            // shown.
            String pre = getPrePageStr(page, pageTitle);
            properties.put("prevPage", pre == null ? "" : pre);
        } else {
            Long shown = pageObjStringValue == null ? null : pageShowTimes.get(pageObjStringValue);
            // Seconds rounded up, e.g. shown at 1,000 ms and hidden at 3,500 ms gives ceil(2.5) =
            // "3"; no recorded show gives "0".
            properties.put("durationTime", shown == null ? "0" : String.valueOf((long) Math.ceil((clientTime - shown) / 1000.0)));
        }
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                // Only strings, numbers and booleans from the page arguments are kept, each under
                // an "arg_" prefix.
                if (v instanceof String || v instanceof Number || v instanceof Boolean) properties.put("arg_" + key, String.valueOf(v));
            }
        }
        putAttrs(exposureEvent, pageAppendData);
    }

    /** attrs name → key in the page data (a Map or any object Gson can turn into a JSON object). */
    private void putAttrs(ConfigModel.ExposureEvent config, Object data) {
        if (config.attrs == null || data == null) return;
        JsonElement tree;
        try {
            // Gson turns both a Map and a plain object into a tree; if that throws, no attributes
            // are added.
            tree = new Gson().toJsonTree(data);
        } catch (Exception e) {
            return;
        }
        if (!(tree instanceof JsonObject)) return;
        for (Map.Entry<String, String> a : config.attrs.entrySet()) {
            // Looks up only top-level fields, and only primitive values are taken, e.g. attrs
            // {"albumId": "id"} with data {"id": 7} adds albumId = "7".
            JsonElement v = ((JsonObject) tree).get(a.getValue());
            if (v != null && v.isJsonPrimitive()) properties.put(a.getKey(), v.getAsString());
        }
    }
}
