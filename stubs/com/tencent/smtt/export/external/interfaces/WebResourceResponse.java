// Stand-in for the host browser core's web resource response.
package com.tencent.smtt.export.external.interfaces;

public class WebResourceResponse {
    private final int statusCode;

    public WebResourceResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
