// Stand-in for the host browser core's default configuration: the browser (QB) mode flag, set by the host.
package com.tencent.tbs.common.config;

public class DefaultConfigurationManager {
    private static final DefaultConfigurationManager INSTANCE = new DefaultConfigurationManager();
    private boolean qbMode = false;

    public static DefaultConfigurationManager getInstance() {
        return INSTANCE;
    }

    public boolean isQbMode() {
        return qbMode;
    }

    public void setQbMode(boolean value) {
        qbMode = value;
    }
}
