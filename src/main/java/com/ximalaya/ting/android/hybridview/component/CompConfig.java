package com.ximalaya.ting.android.hybridview.component;

/**
 * Settings of a component; compResource makes its files answer web requests whose URL starts with
 * matchRule.
 */
public class CompConfig {
    private CompResource compResource;

    public CompResource getCompResource() {
        return compResource;
    }

    public static class CompResource {
        private String matchRule;
        private String installCompPath;

        public String getMatchRule() {
            return matchRule;
        }

        public String getInstallCompPath() {
            return installCompPath;
        }

        public void setInstallCompPath(String installCompPath) {
            this.installCompPath = installCompPath;
        }
    }
}
