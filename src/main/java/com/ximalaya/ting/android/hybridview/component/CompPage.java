package com.ximalaya.ting.android.hybridview.component;

import java.io.File;

/**
 * A page of a component: its html file inside the package and whether it needs a signed-in user.
 */
public class CompPage {
    private String name;
    private String path;
    private boolean needLogin;
    transient String installPath;

    public String getName() {
        return name;
    }

    public boolean needLogin() {
        return needLogin;
    }

    public String getInstaledlFileUrl() {
        return "file://" + new File(installPath, path).getAbsolutePath();
    }
}
