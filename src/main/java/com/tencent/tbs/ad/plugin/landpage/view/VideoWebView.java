/*
 * Hosts a web view that is created by reflection through the class loader from JsEvaluatorHolder,
 * and fills this FrameLayout with it. The constructor runs setupView, which runs initWebView: that
 * method creates the view, wraps default clients from the same loader in proxies that mostly
 * ignore their callbacks, and sets the page settings. If the loader is absent or the factory
 * returns something else, webView stays null, nothing is added to the layout, and loadUrl,
 * activate and destroy do nothing. Deep-link URLs are handed to AdResourceLoader instead of being
 * loaded in the page.
 */
package com.tencent.tbs.ad.plugin.landpage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebChromeClientExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.export.external.extension.proxy.X5ProxyWebViewClientExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.IX5WebSettings;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.proxy.X5ProxyWebChromeClient;
import com.tencent.smtt.export.external.proxy.X5ProxyWebViewClient;
import com.tencent.tbs.ad.plugin.download.DownloadStartListener;
import com.tencent.tbs.ad.plugin.rules.AdResourceLoader;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbscommon.utils.ReflectionUtils;

/**
 * 落地页WebView
 */
public class VideoWebView extends FrameLayout {
    /**
     * Null when reflective creation failed; each public method checks it before use.
     */
    private IX5WebViewBase webView = null;

    public VideoWebView(Context context) {
        super(context);
        setupView(context);
    }

    /**
     * Runs only after initWebView has set webView, then makes the inner view fill this layout. It
     * is made focusable in touch mode so that the requestFocus calls in the page callbacks can
     * actually move focus to it.
     */
    private void setupView(Context context) {
        initWebView(context);
        if (webView != null) {
            View realWebView = webView.getView();
            if (realWebView != null) {
                FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                realWebView.setLayoutParams(flp);
                addView(realWebView, flp);
                realWebView.setFocusableInTouchMode(true);
            }
        }
    }

    /**
     * Calls a static factory, looked up by class and method name on the loader, with the context
     * as its only argument. The instanceof check turns both a null result and an object of another
     * type into null, so callers only need a null check.
     */
    private IX5WebViewBase createWebView(Context context) {
        if (JsEvaluatorHolder.getLoader() != null) {
            Class[] argsClass = {Context.class};
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createSDKWebview", argsClass, new Object[]{context});
            if (object instanceof IX5WebViewBase) {
                return (IX5WebViewBase) object;
            }
        }
        return null;
    }

    /**
     * Same reflective pattern with no arguments; a null result is still passed into the proxy
     * wrapper below.
     */
    private IX5WebChromeClient createWebChromeClient() {
        if (JsEvaluatorHolder.getLoader() != null) {
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createDefaultX5WebChromeClient", new Class[0], new Object[0]);
            if (object instanceof IX5WebChromeClient) {
                return (IX5WebChromeClient) object;
            }
        }
        return null;
    }

    private IX5WebViewClient createWebViewClient() {
        if (JsEvaluatorHolder.getLoader() != null) {
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createDefaultX5WebViewClient", new Class[0], new Object[0]);
            if (object instanceof IX5WebViewClient) {
                return (IX5WebViewClient) object;
            }
        }
        return null;
    }

    /**
     * Reflective lookup like the others, accepted only if the result implements
     * IX5WebViewClientExtension, and otherwise null.
     */
    private IX5WebViewClientExtension createWebViewClientExtension() {
        if (JsEvaluatorHolder.getLoader() != null) {
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createDefaultX5WebChromeClientExtension", new Class[0], new Object[0]);
            if (object instanceof IX5WebViewClientExtension) {
                return (IX5WebViewClientExtension) object;
            }
        }
        return null;
    }

    /**
     * The calls below need webView to be non-null, so everything is inside this check and a failed
     * creation leaves the view bare.
     */
    private void initWebView(Context context) {
        webView = createWebView(context);
        if (webView != null) {
            IX5WebChromeClient webChromeClient = createWebChromeClient();
            // Progress updates are swallowed; other chrome callbacks go to the wrapped default
            // client.
            webView.setWebChromeClient(new X5ProxyWebChromeClient(webChromeClient) {
                @Override
                public void onProgressChanged(IX5WebViewBase webView, int newProgress) {
                }
            });
            IX5WebViewClient webViewClient = createWebViewClient();
            webView.setWebViewClient(new X5ProxyWebViewClient(webViewClient) {
                @Override
                public void onPageStarted(IX5WebViewBase webView, String url, Bitmap favicon) {
                    // Focus is moved to the page view at the start and at the end of each load,
                    // using this class's field rather than the callback argument.
                    VideoWebView.this.webView.getView().requestFocus();
                }

                @Override
                public void onPageStarted(IX5WebViewBase webView, int errorCode, int netErrorCode, String description, Bitmap favicon) {
                }

                @Override
                public void onPageFinished(IX5WebViewBase webView, int errorCode, int netErrorCode, String description) {

                }

                @Override
                public void onPageFinished(IX5WebViewBase webView, String url) {
                    VideoWebView.this.webView.getView().requestFocus();
                }

                @Override
                public boolean shouldOverrideUrlLoading(IX5WebViewBase webView, WebResourceRequest request) {
                    // The request-based overload hands its URL string to the string overload, so
                    // deep-link handling lives in one place.
                    return shouldOverrideUrlLoading(webView, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(IX5WebViewBase webView, String url) {
                    // Returning true tells the web view the URL was handled here and should not be
                    // loaded; this happens only for deep links, and every other URL returns false
                    // and loads normally.
                    boolean isOpenIntent = false;
                    if (AdResourceLoader.isDeepLink(url)) {
                        AdResourceLoader.openDeepLink(webView.getView().getContext(), url);
                        isOpenIntent = true;
                    }
                    return isOpenIntent;
                }
            });

            // A client extension whose misc callback always returns null; the call at 146 sets
            // another extension on the same object afterwards.
            webView.getX5WebViewExtension().setWebViewClientExtension(new ProxyWebViewClientExtension() {
                @Override
                public Object onMiscCallBack(String method, Bundle bundle) {
                    return null;
                }
            });

            IX5WebViewClientExtension webViewClientExtension = createWebViewClientExtension();
            // Wraps the reflectively created default extension; the scroll, paint and ad-filter
            // callbacks overridden here do nothing and both misc callbacks return null.
            webView.getX5WebViewExtension().setWebViewClientExtension(new X5ProxyWebViewClientExtension(webViewClientExtension) {
                @Override
                public void didFirstVisuallyNonEmptyPaint() {
                }

                @Override
                public void onReportAdFilterInfo(int res, int action, String target, boolean adindex) {
                }

                @Override
                public void onScrollChanged(int dx, int dy, int xvel, int yvel) {
                }

                @Override
                public void onScrollChanged(int dx, int dy, int xvel, int yvel, View target) {
                }

                @Override
                public Object onMiscCallBack(String method, Bundle bundle, Object arg, Object arg1, Object arg2, Object arg3) {
                    return null;
                }

                @Override
                public Object onMiscCallBack(String method, Bundle args) {
                    return null;
                }
            });

            webView.getX5WebViewExtension().setWebChromeClientExtension(new ProxyWebChromeClientExtension() {
                @Override
                public void onBackforwardFinished(int step) {
                }
            });
            // Downloads started by the page are passed to DownloadStartListener built with the
            // same context.
            webView.setDownloadListener(new DownloadStartListener(context));

            // Media may autoplay without a user gesture, JavaScript and DOM, database and
            // app-cache storage are on, and only one window is allowed, so links that ask for a
            // new window are not given one. Long.MAX_VALUE puts no limit on the app-cache size at
            // this level.
            IX5WebSettings x5WebSettings = webView.getSettings();
            x5WebSettings.setMediaPlaybackRequiresUserGesture(false);
            x5WebSettings.setSupportZoom(true);
            x5WebSettings.setBuiltInZoomControls(true);
            x5WebSettings.setUseWideViewPort(true);
            x5WebSettings.setSupportMultipleWindows(false);
            x5WebSettings.setLoadWithOverviewMode(true);
            x5WebSettings.setAppCacheEnabled(true);
            x5WebSettings.setDatabaseEnabled(true);
            x5WebSettings.setDomStorageEnabled(true);
            x5WebSettings.setJavaScriptEnabled(true);
            x5WebSettings.setAllowFileAccess(true);
            x5WebSettings.setGeolocationEnabled(true);
            x5WebSettings.setSavePassword(true);
            x5WebSettings.setAppCacheMaxSize(Long.MAX_VALUE);
            x5WebSettings.setPluginState(IX5WebSettings.PluginState.ON_DEMAND);
            x5WebSettings.setRenderPriority(IX5WebSettings.RenderPriority.HIGH);
        }
    }

    /**
     * 用于加载url
     * @param url URL
     */
    public void loadUrl(String url) {
        // Silently ignored when the web view could not be created.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * 用于激活webview, 让其内部逻辑串起来
     */
    public void activate() {
        // Needs both the view and its extension to exist; activation goes through the extension
        // object.
        if (webView != null && webView.getX5WebViewExtension() != null) {
            webView.getX5WebViewExtension().active();
        }
    }

    /**
     * 用于释放资源
     */
    public void destroy() {
        if (webView != null) {
            // Child views are removed before the web view is destroyed, so this layout no longer
            // holds the destroyed view.
            removeAllViews();
            webView.destroy();
        }
    }
}
