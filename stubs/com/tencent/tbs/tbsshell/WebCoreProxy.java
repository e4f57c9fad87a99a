// Stand-in for the host browser core's factory that the plug-in reaches by reflection.
package com.tencent.tbs.tbsshell;

import android.content.Context;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.smtt.export.external.proxy.X5ProxyWebChromeClient;
import com.tencent.smtt.export.external.proxy.X5ProxyWebViewClient;

public class WebCoreProxy {
    public static Object createSDKWebview(Context context) {
        return new CoreWebView(context);
    }

    public static IX5WebViewClient createDefaultX5WebViewClient() {
        // The default clients wrap null, so their callbacks do nothing and url overrides return
        // false.
        return new X5ProxyWebViewClient(null);
    }

    public static IX5WebChromeClient createDefaultX5WebChromeClient() {
        return new X5ProxyWebChromeClient(null);
    }

    public static IX5WebViewClientExtension createDefaultX5WebChromeClientExtension() {
        return new ProxyWebViewClientExtension();
    }
}
