// Stand-in for the host browser core's web view client proxy: forwards to the wrapped client.
package com.tencent.smtt.export.external.proxy;

import android.graphics.Bitmap;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

public class X5ProxyWebViewClient implements IX5WebViewClient {
    private final IX5WebViewClient client;

    public X5ProxyWebViewClient(IX5WebViewClient client) {
        this.client = client;
    }

    @Override
    public void onPageStarted(IX5WebViewBase view, String url, Bitmap favicon) {
        if (client != null) {
            client.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageStarted(IX5WebViewBase view, int errorCode, int netErrorCode, String description, Bitmap favicon) {
        if (client != null) {
            client.onPageStarted(view, errorCode, netErrorCode, description, favicon);
        }
    }

    @Override
    public void onPageFinished(IX5WebViewBase view, String url) {
        if (client != null) {
            client.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageFinished(IX5WebViewBase view, int errorCode, int netErrorCode, String description) {
        if (client != null) {
            client.onPageFinished(view, errorCode, netErrorCode, description);
        }
    }

    /**
     * A null client makes both shouldOverrideUrlLoading overloads return false and every other
     * callback do nothing.
     */
    @Override
    public boolean shouldOverrideUrlLoading(IX5WebViewBase view, String url) {
        return client != null && client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(IX5WebViewBase view, WebResourceRequest request) {
        return client != null && client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(IX5WebViewBase view, int errorCode, String description, String failingUrl) {
        if (client != null) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpError(IX5WebViewBase view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (client != null) {
            client.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
