/*
 * Holds the whole downloaded trace config, filled from JSON, and after initLogicPages an index
 * from page key to page config. The key is the page name followed by its title, so a
 * title-specific entry and a general one can live side by side, and findPage tries the titled key
 * before the plain one. initLogicPages also rebuilds the shared static map of scroll tracing,
 * grouped per page key by scroll container id. findDialog scans the raw page list instead of the
 * index.
 */
package com.ximalaya.ting.android.xmtrace.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The whole downloaded trace config: {"version": .., "pages": [ConfigModel, ...]}.
 * {@link #initLogicPages()} indexes it by page (and page + title) for matching.
 */
public class ConfigDataModel {
    /** Scroll tracing of each page key, read by ScrollViewTraceManager. */
    public static Map<String, PageScrollModel> pageScrollModels = new ConcurrentHashMap<>();

    public String version;
    public List<ConfigModel> pages;
    /**
     * transient keeps it out of the JSON; it is null until initLogicPages runs, and findPage
     * returns null until then.
     */
    private transient Map<String, ConfigModel> logicPages;

    public static class PageScrollModel {
        public Map<String, List<ConfigModel.Scroll>> scrIncludeTrace = new HashMap<>();

        public boolean existScrollview(String scrollViewId) {
            return scrollViewId != null && scrIncludeTrace.containsKey(scrollViewId);
        }
    }

    public ConfigDataModel initLogicPages() {
        Map<String, ConfigModel> map = new HashMap<>();
        Map<String, PageScrollModel> scrolls = new HashMap<>();
        if (pages != null) {
            for (ConfigModel page : pages) {
                if (page == null || page.page == null) continue;
                // Key is page name plus title, e.g. page "Home" with title "Tab1" gives
                // "HomeTab1"; a later page with the same key replaces an earlier one.
                String key = page.page + (page.title == null ? "" : page.title);
                map.put(key, page);
                // Marks the config as a page show, which Event uses to decide whether a page event
                // must wait for page data.
                if (page.show != null) page.show.showPage = true;
                if (page.scrolls != null && !page.scrolls.isEmpty()) {
                    PageScrollModel psm = new PageScrollModel();
                    for (ConfigModel.Scroll s : page.scrolls) {
                        List<ConfigModel.Scroll> list = psm.scrIncludeTrace.get(s.scrollViewId);
                        // Groups scroll items by container id, keeping the config's order inside
                        // each list.
                        if (list == null) psm.scrIncludeTrace.put(s.scrollViewId, list = new ArrayList<>());
                        list.add(s);
                    }
                    scrolls.put(key, psm);
                }
            }
        }
        logicPages = map;
        // The static map is replaced as a whole, so scroll entries of pages missing from this
        // config do not survive.
        pageScrollModels.clear();
        pageScrollModels.putAll(scrolls);
        return this;
    }

    /** The page config for a page class, preferring the one given for its title. */
    public ConfigModel findPage(String page, String title) {
        if (logicPages == null || page == null) return null;
        // E.g. findPage("Home", "Tab1") looks up "HomeTab1" first, then falls back to "Home".
        ConfigModel m = title == null ? null : logicPages.get(page + title);
        return m != null ? m : logicPages.get(page);
    }

    public ConfigModel.ExposureEvent findDialog(String viewId) {
        if (pages == null || viewId == null) return null;
        // Returns the first dialog with this view id in page order, from any page.
        for (ConfigModel page : pages) {
            if (page.dialogs == null) continue;
            for (ConfigModel.ExposureEvent e : page.dialogs) {
                if (viewId.equals(e.viewId)) return e;
            }
        }
        return null;
    }
}
