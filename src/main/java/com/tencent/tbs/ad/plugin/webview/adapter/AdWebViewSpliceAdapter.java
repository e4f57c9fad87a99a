/*
 * Adapter for splice ads, the type the controller picks for position 0. It registers the
 * controller under the same "bubbleAdJs" name as the bubble adapter, so a page's height report
 * reaches the controller for either ad type. onPageReady lays out the bottom splice and then
 * decides whether to show the ad.
 */
package com.tencent.tbs.ad.plugin.webview.adapter;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.webview.AdWebViewController;

public class AdWebViewSpliceAdapter extends AdWebViewAdapter {

    public AdWebViewSpliceAdapter(Context context, AdInfo info, IX5WebViewBase webview, AdWebViewController controller) {
        super(context, info, webview, controller);
    }

    @Override
    protected void init() {
        type = AdType.Splice;
        initSplice();
        addJsInterface(adController, "bubbleAdJs");
    }

    @Override
    public void onPrepare() {
        loadAd();
    }

    @Override
    public void onPageReady() {
        refreshBottomSplice();
        // refreshBottomSplice only lays the ad out; it is shown here by the rule refreshTopSplice uses.
        if (status == Status.StatusLoaded && !adWebView.hasLoadError() && adWebView.isPageLoaded()
                && (int) (adController.getBubbleAdWebViewHeight() * adWebView.getScale()) > 10) {
            // The scaled height is cast to int, which truncates it. For example, a height of 8 at
            // scale 1.5 gives 12 and the ad is shown, while 7 at scale 1.5 gives 10, which is not
            // above 10, so the ad stays hidden.
            showAd();
        }
    }
}
