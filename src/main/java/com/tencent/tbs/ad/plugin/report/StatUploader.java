/*
 * Fires one GET per URL, each as its own background task, and logs the response code or the
 * failure; nothing is returned to the caller.
 */
package com.tencent.tbs.ad.plugin.report;

import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;
import com.tencent.tbscommon.utils.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class StatUploader {
    private static final String TAG = "StatUploader";

    public static void sendHttpStats(List<String> urls) {
        // A null list is ignored, and an empty list posts no tasks.
        if (urls == null) {
            return;
        }
        for (final String url : urls) {
            // One task per URL, so the URLs are hit independently and in no set order.
            BrowserExecutorSupplier.forBackgroundTasks().execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestMethod("GET");
                        // getResponseCode sends the request and waits for the status, and the
                        // response body is never read; connect and read are each capped at 5000
                        // ms.
                        LogUtils.d(TAG, "sendHttpStats: url=" + url + " code=" + connection.getResponseCode());
                    } catch (IOException e) {
                        LogUtils.d(TAG, "sendHttpStats: url=" + url + " failed: " + e);
                    } finally {
                        // disconnect in finally releases the connection even when the request
                        // failed.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            });
        }
    }
}
