// Stand-in for the host browser core's web view client interface (page load events).
package com.tencent.smtt.export.external.interfaces;

import android.graphics.Bitmap;

public interface IX5WebViewClient {
    void onPageStarted(IX5WebViewBase view, String url, Bitmap favicon);

    void onPageStarted(IX5WebViewBase view, int errorCode, int netErrorCode, String description, Bitmap favicon);

    void onPageFinished(IX5WebViewBase view, String url);

    void onPageFinished(IX5WebViewBase view, int errorCode, int netErrorCode, String description);

    boolean shouldOverrideUrlLoading(IX5WebViewBase view, String url);

    boolean shouldOverrideUrlLoading(IX5WebViewBase view, WebResourceRequest request);

    void onReceivedError(IX5WebViewBase view, int errorCode, String description, String failingUrl);

    void onReceivedHttpError(IX5WebViewBase view, WebResourceRequest request, WebResourceResponse errorResponse);
}
