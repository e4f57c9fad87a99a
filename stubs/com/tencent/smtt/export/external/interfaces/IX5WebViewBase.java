// Stand-in for the host browser core's web view interface, as the plug-in sees it.
package com.tencent.smtt.export.external.interfaces;

import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewExtension;

public interface IX5WebViewBase {
    View getView();

    void setWebViewClient(IX5WebViewClient client);

    void setWebChromeClient(IX5WebChromeClient client);

    IX5WebViewExtension getX5WebViewExtension();

    IX5WebSettings getSettings();

    void setDownloadListener(DownloadListener listener);

    void loadUrl(String url);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    String getUrl();

    void evaluateJavascript(String script, ValueCallback<String> callback);

    void addJavascriptInterface(Object obj, String name);

    int getContentHeight();

    float getScale();

    void destroy();
}
