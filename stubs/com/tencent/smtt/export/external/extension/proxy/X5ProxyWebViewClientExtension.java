// Stand-in for the host browser core's proxy that wraps a given web view client extension.
package com.tencent.smtt.export.external.extension.proxy;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;

public class X5ProxyWebViewClientExtension extends ProxyWebViewClientExtension {
    public X5ProxyWebViewClientExtension(IX5WebViewClientExtension delegate) {
        this.delegate = delegate;
    }
}
