package com.ximalaya.ting.android.hybridview.component;

import android.text.TextUtils;

import java.util.List;

/**
 * An offline H5 component: pages packed in a zip (url), installed under installPath, with a
 * degrade URL for when it can't be loaded. Read from JSON (comps/presetconfig, the server list).
 */
public class Component {
    protected String id;
    protected String version;
    protected String url;
    protected String degradeUrl;
    protected boolean useDefaultUserAgent;
    protected List<CompPage> pages;
    protected CompConfig config;
    protected String installPath;

    public String getID() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getDegradeUrl() {
        return degradeUrl;
    }

    public boolean useDefaultUserAgent() {
        return useDefaultUserAgent;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /**
     * @param create make an empty config when the component has none
     */
    public CompConfig getConfig(boolean create) {
        if (config == null && create) {
            config = new CompConfig();
        }
        return config;
    }

    /**
     * @return the named page, pointing at this component's installed files, or null
     */
    public CompPage getPage(String name) {
        if (pages == null || TextUtils.isEmpty(installPath)) {
            return null;
        }
        for (CompPage page : pages) {
            if (name.equals(page.getName())) {
                page.installPath = installPath;
                return page;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Component)) return false;
        Component that = (Component) o;
        return TextUtils.equals(id, that.id) && TextUtils.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return (id == null ? 0 : id.hashCode()) * 31 + (version == null ? 0 : version.hashCode());
    }
}
