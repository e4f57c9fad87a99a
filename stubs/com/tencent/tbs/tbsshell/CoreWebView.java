// Stand-in for the host browser core's web view: keeps what it is given and posts page events (no renderer).
package com.tencent.tbs.tbsshell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebChromeClientExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;
import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;
import com.tencent.smtt.export.external.interfaces.DownloadListener;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.IX5WebSettings;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class CoreWebView implements IX5WebViewBase, IX5WebViewExtension {
    private final AbsoluteLayout view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Settings settings = new Settings();
    private final SettingsExtension settingsExtension = new SettingsExtension();
    private final Map<String, Object> jsInterfaces = new HashMap<>();
    private IX5WebViewClient client;
    private IX5WebChromeClient chromeClient;
    private IX5WebViewClientExtension clientExtension;
    private IX5WebChromeClientExtension chromeClientExtension;
    private DownloadListener downloadListener;
    private String url;
    private String lastScript;
    private int contentHeight;
    private boolean active;

    public CoreWebView(Context context) {
        view = new AbsoluteLayout(context);
        // Lets the host find the web view from its view tree.
        view.setTag(this);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setWebViewClient(IX5WebViewClient client) {
        this.client = client;
    }

    public IX5WebViewClient getWebViewClient() {
        return client;
    }

    @Override
    public void setWebChromeClient(IX5WebChromeClient client) {
        chromeClient = client;
    }

    @Override
    public IX5WebViewExtension getX5WebViewExtension() {
        return this;
    }

    @Override
    public IX5WebSettings getSettings() {
        return settings;
    }

    @Override
    public void setDownloadListener(DownloadListener listener) {
        downloadListener = listener;
    }

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url, null);
            return;
        }
        this.url = url;
        handler.post(() -> {
            if (client != null) {
                client.onPageStarted(this, url, null);
                client.onPageFinished(this, url);
            }
        });
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Ignores data, mimeType, encoding and historyUrl and only loads baseUrl in this stub,
        // unlike a real web view, which shows the given data with baseUrl as its base.
        loadUrl(baseUrl);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Runs no script in this stub: the callback always receives the string "null", whereas a
        // real web view evaluates the script and passes back its result.
        lastScript = script;
        if (callback != null) {
            handler.post(() -> callback.onReceiveValue("null"));
        }
    }

    public String getLastScript() {
        return lastScript;
    }

    @Override
    public void addJavascriptInterface(Object obj, String name) {
        jsInterfaces.put(name, obj);
    }

    public Object getJavascriptInterface(String name) {
        return jsInterfaces.get(name);
    }

    public void clickLink(String url) {
        if (client == null || !client.shouldOverrideUrlLoading(this, url)) {
            loadUrl(url);
        }
    }

    public void setContentHeight(int height) {
        contentHeight = height;
    }

    @Override
    public int getContentHeight() {
        return contentHeight;
    }

    @Override
    public float getScale() {
        // Always 1 in this stub, unlike a real web view, whose scale follows the page's current
        // zoom.
        return 1f;
    }

    @Override
    public void destroy() {
        view.removeAllViews();
        client = null;
        chromeClient = null;
        clientExtension = null;
        chromeClientExtension = null;
    }

    @Override
    public void setWebViewClientExtension(IX5WebViewClientExtension extension) {
        clientExtension = extension;
    }

    @Override
    public void setWebChromeClientExtension(IX5WebChromeClientExtension extension) {
        chromeClientExtension = extension;
    }

    @Override
    public void active() {
        active = true;
    }

    @Override
    public IX5WebSettingsExtension getSettingsExtension() {
        return settingsExtension;
    }

    public static class SettingsExtension implements IX5WebSettingsExtension {
        private int splicedNativeAdHeight;

        public void setSplicedNativeAdHeight(int height) {
            splicedNativeAdHeight = height;
        }

        public int getSplicedNativeAdHeight() {
            return splicedNativeAdHeight;
        }
    }

    public static class Settings implements IX5WebSettings {
        public boolean mediaPlaybackRequiresUserGesture;
        public boolean supportZoom;
        public boolean builtInZoomControls;
        public boolean useWideViewPort;
        public boolean supportMultipleWindows;
        public boolean loadWithOverviewMode;
        public boolean appCacheEnabled;
        public boolean databaseEnabled;
        public boolean domStorageEnabled;
        public boolean javaScriptEnabled;
        public boolean allowFileAccess;
        public boolean geolocationEnabled;
        public boolean savePassword;
        public long appCacheMaxSize;
        public PluginState pluginState;
        public RenderPriority renderPriority;

        @Override
        public void setMediaPlaybackRequiresUserGesture(boolean require) {
            mediaPlaybackRequiresUserGesture = require;
        }

        @Override
        public void setSupportZoom(boolean support) {
            supportZoom = support;
        }

        @Override
        public void setBuiltInZoomControls(boolean enabled) {
            builtInZoomControls = enabled;
        }

        @Override
        public void setUseWideViewPort(boolean use) {
            useWideViewPort = use;
        }

        @Override
        public void setSupportMultipleWindows(boolean support) {
            supportMultipleWindows = support;
        }

        @Override
        public void setLoadWithOverviewMode(boolean overview) {
            loadWithOverviewMode = overview;
        }

        @Override
        public void setAppCacheEnabled(boolean enabled) {
            appCacheEnabled = enabled;
        }

        @Override
        public void setDatabaseEnabled(boolean enabled) {
            databaseEnabled = enabled;
        }

        @Override
        public void setDomStorageEnabled(boolean enabled) {
            domStorageEnabled = enabled;
        }

        @Override
        public void setJavaScriptEnabled(boolean enabled) {
            javaScriptEnabled = enabled;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public void setGeolocationEnabled(boolean enabled) {
            geolocationEnabled = enabled;
        }

        @Override
        public void setSavePassword(boolean save) {
            savePassword = save;
        }

        @Override
        public void setAppCacheMaxSize(long size) {
            appCacheMaxSize = size;
        }

        @Override
        public void setPluginState(PluginState state) {
            pluginState = state;
        }

        @Override
        public void setRenderPriority(RenderPriority priority) {
            renderPriority = priority;
        }
    }
}
