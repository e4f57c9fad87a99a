/*
 * Reports install-lifecycle events to the beacon uploader through one shared instance. Each public
 * report method passes a fixed event name and alternating key and value strings to upload, which
 * builds the data map and sends it. getReportInfo is separate: it parses the refer and channel
 * values from a task url's query string.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbscommon.utils.UrlUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ReportManager {

    public static final String REPORT_FINISH_INSTALL = "AD_FINISH_INSTALL";

    private static final ReportManager INSTANCE = new ReportManager();

    public static class ReportInfo {
        public String refer;
        public String channel;
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    private ReportManager() {

    }

    /**
     * Keys missing from info become empty strings through optString, while url is sent exactly as
     * given.
     */
    public void reportFinishInstall(Context context, String event, String url, JSONObject info) {
        upload(context, event, "url", url, "packagePath", info.optString("packagePath"),
                "refer", info.optString("refer"), "linkUrl", info.optString("linkUrl"));
    }

    public void reportPackageReplace(Context context, String packageName, String sourceUrl, String downloadMd5,
                                     String installedMd5, String refer) {
        upload(context, "AD_PACKAGE_REPLACE", "packageName", packageName, "sourceUrl", sourceUrl,
                "downloadMd5", downloadMd5, "installedMd5", installedMd5, "refer", refer);
    }

    public void reportInstallStarted(Context context, String taskUrl, String packageName) {
        upload(context, "AD_INSTALL_STARTED", "url", taskUrl, "packageName", packageName);
    }

    public void reportInstallResult(Context context, String taskUrl, String result, String channel, String packageName) {
        upload(context, "AD_INSTALL_RESULT", "url", taskUrl, "result", result, "channel", channel,
                "packageName", packageName);
    }

    /**
     * Reads refer and channel from the task url's query; a url without a channel gives null.
     */
    public ReportInfo getReportInfo(Context context, String taskUrl, String type) {
        // A null task url is parsed as an empty string, which has no channel and so yields null.
        Map<String, String> params = UrlUtils.getUrlParam(taskUrl == null ? "" : taskUrl);
        // An empty channel counts the same as a missing one. For example,
        // "?channel=ch1001&refer=media.example" gives channel ch1001 and refer media.example,
        // while "?refer=x" gives null. The context and type arguments are not read.
        if (TextUtils.isEmpty(params.get("channel"))) {
            return null;
        }
        ReportInfo info = new ReportInfo();
        // refer can be null when the query has a channel but no refer.
        info.refer = params.get("refer");
        info.channel = params.get("channel");
        return info;
    }

    /**
     * keysAndValues must come in pairs: an odd count throws at i + 1. A repeated key keeps its
     * last value, and null values are stored as given.
     */
    private void upload(Context context, String event, String... keysAndValues) {
        HashMap<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        X5CoreBeaconUploader.getInstance(context).upLoadToBeacon(event, data);
    }
}
