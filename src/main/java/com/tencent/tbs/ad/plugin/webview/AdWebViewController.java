/*
 * Owns the current ad adapter for one main web view and is the object that page scripts call.
 * showAd releases any previous adapter, resets the reported height, and picks the splice adapter
 * for position 0 or the bubble adapter for any other position. The page later calls setWvHeight
 * from script; this stores the height and posts the adapter's onPageReady to the main thread. The
 * ad content is handed over once through takePendingAd.
 */
package com.tencent.tbs.ad.plugin.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.info.AdContent;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebViewAdapter;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebViewBubbleAdapter;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebViewSpliceAdapter;
import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;

public class AdWebViewController {
    private final Context context;
    private final IX5WebViewBase mainWebView;
    private AdWebViewAdapter adapter;
    private AdContent pendingAd;
    /**
     * Height reported by the page's script. It is reset to 0 on each showAd so that a height from
     * the previous ad is not used for the new one.
     */
    private int bubbleAdWebViewHeight;

    public AdWebViewController(Context context, IX5WebViewBase mainWebView) {
        this.context = context;
        this.mainWebView = mainWebView;
    }

    public AdWebViewAdapter showAd(AdInfo info, AdContent content) {
        pendingAd = content;
        bubbleAdWebViewHeight = 0;
        // Releasing first leaves at most one adapter alive per controller.
        if (adapter != null) {
            adapter.release();
        }
        if (info.getPosition() == 0) {
            adapter = new AdWebViewSpliceAdapter(context, info, mainWebView, this);
        } else {
            adapter = new AdWebViewBubbleAdapter(context, info, mainWebView, this);
        }
        return adapter;
    }

    /**
     * Called from page script, which Android runs off the main thread, so the adapter work is
     * posted to the main thread. The adapter that runs is whichever one showAd set last.
     */
    @JavascriptInterface
    public void setWvHeight(int height) {
        bubbleAdWebViewHeight = height;
        BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                adapter.onPageReady();
            }
        });
    }

    public int getContentHeight() {
        return mainWebView.getContentHeight();
    }

    public float getScale() {
        return mainWebView.getScale();
    }

    public int getBubbleAdWebViewHeight() {
        return bubbleAdWebViewHeight;
    }

    /**
     * Hands the content over at most once: later calls return null until showAd sets new content.
     */
    public AdContent takePendingAd() {
        AdContent content = pendingAd;
        pendingAd = null;
        return content;
    }
}
