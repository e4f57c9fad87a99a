// Stand-in for the host browser core's download listener interface.
package com.tencent.smtt.export.external.interfaces;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
