// Stand-in for the host browser core's web chrome client proxy: forwards to the wrapped client.
package com.tencent.smtt.export.external.proxy;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;

public class X5ProxyWebChromeClient implements IX5WebChromeClient {
    private final IX5WebChromeClient client;

    public X5ProxyWebChromeClient(IX5WebChromeClient client) {
        this.client = client;
    }

    @Override
    public void onProgressChanged(IX5WebViewBase view, int newProgress) {
        if (client != null) {
            client.onProgressChanged(view, newProgress);
        }
    }
}
