/*
 * Adapter for bubble ads. init marks the type, lays out the ad and registers the controller as the
 * script interface "bubbleAdJs"; onPrepare loads the ad. When the page reports its height through
 * that interface, onPageReady refreshes the top splice.
 */
package com.tencent.tbs.ad.plugin.webview.adapter;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.webview.AdWebViewController;

public class AdWebViewBubbleAdapter extends AdWebViewAdapter {

    public AdWebViewBubbleAdapter(Context context, AdInfo info, IX5WebViewBase webview, AdWebViewController controller) {
        super(context, info, webview, controller);
    }

    @Override
    protected void init() {
        type = AdType.Bubble;
        initLayout();
        addJsInterface(adController, "bubbleAdJs");
    }

    @Override
    public void onPrepare() {
        loadAd();
    }

    @Override
    public void onPageReady() {
        refreshTopSplice();
    }
}
