/*
 * Reports an AD_PAGE_LEAVE stat for the web view's current url, passing that url as both the
 * second and the third argument to AdStatManager.report.
 */
package com.tencent.tbs.ad.plugin.webview;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.report.AdStatManager;

public class AdPageManager {
    private static final AdPageManager sInstance = new AdPageManager();

    public static AdPageManager getInstance() {
        return sInstance;
    }

    private AdPageManager() {
    }

    public void recordNavigation(IX5WebViewBase webView) {
        String pageUrl = webView.getUrl();
        AdStatManager.getInstance().report("AD_PAGE_LEAVE", pageUrl, pageUrl);
    }
}
