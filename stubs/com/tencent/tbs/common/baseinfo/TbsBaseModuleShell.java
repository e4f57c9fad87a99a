// Stand-in for the host browser core's base module info: browser mode and core version, set by the host.
package com.tencent.tbs.common.baseinfo;

public class TbsBaseModuleShell {
    public static final int REQ_SRC_TBS = 1;
    private static boolean browserMode = false;
    private static String x5CoreVersion = "";

    public static boolean isBrowserMode() {
        return browserMode;
    }

    public static void setBrowserMode(boolean value) {
        browserMode = value;
    }

    public static String getX5CoreVersion() {
        return x5CoreVersion;
    }

    public static void setX5CoreVersion(String value) {
        x5CoreVersion = value;
    }
}
