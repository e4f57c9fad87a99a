package com.tencent.tbs.ad.plugin.reinstall;

public class AdPackageConstants {

    // Channel recorded for a download of the target URL.
    public static final String DOWNLOAD_SOURCE = "target_download";
}
