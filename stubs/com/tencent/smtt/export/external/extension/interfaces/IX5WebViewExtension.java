// Stand-in for the host browser core's web view extension interface.
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebViewExtension {
    void setWebViewClientExtension(IX5WebViewClientExtension extension);

    void setWebChromeClientExtension(IX5WebChromeClientExtension extension);

    void active();

    IX5WebSettingsExtension getSettingsExtension();
}
