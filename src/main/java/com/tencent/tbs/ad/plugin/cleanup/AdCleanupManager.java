/*
 * Singleton that claims URLs for cleanup handling. With both a URL and a web view present it
 * reports AD_URL_CLEANUP with the URL and the web view's current URL and returns true; otherwise
 * it returns false and reports nothing.
 */
package com.tencent.tbs.ad.plugin.cleanup;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.report.AdStatManager;

public class AdCleanupManager {
    private static final AdCleanupManager sInstance = new AdCleanupManager();

    public static AdCleanupManager getInstance() {
        return sInstance;
    }

    private AdCleanupManager() {
    }

    public boolean handleUrl(Context context, String url, IX5WebViewBase webView) {
        if (url == null || webView == null) {
            return false;
        }
        AdStatManager.getInstance().report("AD_URL_CLEANUP", url, webView.getUrl());
        return true;
    }
}
