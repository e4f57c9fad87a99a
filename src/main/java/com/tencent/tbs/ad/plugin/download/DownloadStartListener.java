/*
 * Turns a web view's download request into a job for the system DownloadManager.
 */
package com.tencent.tbs.ad.plugin.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.tencent.smtt.export.external.interfaces.DownloadListener;
import com.tencent.tbscommon.utils.LogUtils;

public class DownloadStartListener implements DownloadListener {
    private Context context;

    public DownloadStartListener(Context context) {
        this.context = context;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // guessFileName builds the name from the URL, Content-Disposition and MIME type; the same
        // name becomes the notification title and the file name under the app's external Downloads
        // directory.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimetype);
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the job id at once and the transfer runs in the system service, so
        // nothing here waits for it.
        long id = downloadManager.enqueue(request);
        LogUtils.d("DownloadStartListener", "onDownloadStart id:" + id + " url:" + url);
    }
}
