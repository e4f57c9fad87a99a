// Stand-in for the host browser core's web chrome client interface (load progress).
package com.tencent.smtt.export.external.interfaces;

public interface IX5WebChromeClient {
    void onProgressChanged(IX5WebViewBase view, int newProgress);
}
