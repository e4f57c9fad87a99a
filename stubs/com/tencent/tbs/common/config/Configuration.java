// Stand-in for the host browser core's configuration: the reinstall-tips switch, set by the host.
package com.tencent.tbs.common.config;

import android.content.Context;

public class Configuration {
    private static final Configuration INSTANCE = new Configuration();
    private boolean enableReinstallTipsforAd = false;

    public static Configuration getInstance(Context c) {
        return INSTANCE;
    }

    public boolean isEnableReinstallTipsforAd() {
        return enableReinstallTipsforAd;
    }

    public void setEnableReinstallTipsforAd(boolean value) {
        enableReinstallTipsforAd = value;
    }
}
