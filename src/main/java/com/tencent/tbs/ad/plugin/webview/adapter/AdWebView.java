/*
 * A FrameLayout that wraps a web view created by reflection through the class loader in
 * JsEvaluatorHolder, plus flags that adapters set to track loading, errors and placement. If no
 * loader is set, or the reflective call does not return an IX5WebViewBase, the inner web view
 * stays null. In that case each delegating method does nothing or returns a default: height 0,
 * scale 1, view null. Touch handling can swallow every touch or only move events, which lets an
 * adapter block clicks or scrolling from this wrapper without changing the inner view.
 */
package com.tencent.tbs.ad.plugin.webview.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbscommon.utils.ReflectionUtils;

public class AdWebView extends FrameLayout {
    /**
     * Null when creation fails, so every use of it is guarded by a null check.
     */
    private IX5WebViewBase webView;
    private IX5WebViewBase hostWebView;
    private String hostUrl;
    private int adHeight;
    private boolean pageLoaded;
    private boolean loadError;
    private boolean floating;
    private boolean embedded;
    /**
     * Both flags start true, so touches reach the inner view until an adapter turns them off.
     */
    private boolean touchEnabled = true;
    private boolean scrollEnabled = true;

    public AdWebView(Context context, AdWebViewAdapter adapter) {
        super(context);
        webView = createWebView(context);
        if (webView != null) {
            // The page reports its height through the bubbleAdJs bridge, which needs scripts.
            webView.getSettings().setJavaScriptEnabled(true);
            addView(webView.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    private IX5WebViewBase createWebView(Context context) {
        if (JsEvaluatorHolder.getLoader() != null) {
            // Calls the static createSDKWebview(Context) of WebCoreProxy found through the held
            // loader. Any other result, including null, falls through to return null.
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createSDKWebview", new Class[]{Context.class}, new Object[]{context});
            if (object instanceof IX5WebViewBase) {
                return (IX5WebViewBase) object;
            }
        }
        return null;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setLoadError(boolean loadError) {
        this.loadError = loadError;
    }

    public boolean hasLoadError() {
        return loadError;
    }

    public void setFloating(boolean floating) {
        this.floating = floating;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public int getContentHeight() {
        return webView == null ? 0 : webView.getContentHeight();
    }

    public float getScale() {
        // The default of 1 leaves a height unchanged when it is multiplied by this scale, as the
        // splice adapter does.
        return webView == null ? 1f : webView.getScale();
    }

    public void setHostWebView(IX5WebViewBase hostWebView) {
        this.hostWebView = hostWebView;
    }

    public void setHostUrl(String hostUrl) {
        this.hostUrl = hostUrl;
    }

    public void setAdHeight(int adHeight) {
        this.adHeight = adHeight;
    }

    public View getContentView() {
        return webView == null ? null : webView.getView();
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (webView != null) {
            webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    public void setWebViewClient(IX5WebViewClient client) {
        if (webView != null) {
            webView.setWebViewClient(client);
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * Unlike setTouchEnabled, which only affects this wrapper's interception, this sets the inner
     * view's own clickable flag.
     */
    public void setAdClickable(boolean clickable) {
        if (webView != null) {
            webView.getView().setClickable(clickable);
        }
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true here takes the event away from the inner web view, and onTouchEvent then
        // consumes it as well. For example, with scrollEnabled false a DOWN still reaches the web
        // view so taps work, but each MOVE is intercepted, so scrolling stops.
        return isSwallowed(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwallowed(ev) || super.onTouchEvent(ev);
    }

    private boolean isSwallowed(MotionEvent ev) {
        // Swallows every event when touch is off; when touch is on, it swallows only MOVE events
        // and only while scrolling is off.
        return !touchEnabled || (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    public IX5WebViewBase getWebView() {
        return webView;
    }

    /**
     * The inner view is detached before it is destroyed. The wrapper then removes itself from its
     * parent, and this step runs even when no web view was created.
     */
    public void destroy() {
        if (webView != null) {
            removeAllViews();
            webView.destroy();
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
