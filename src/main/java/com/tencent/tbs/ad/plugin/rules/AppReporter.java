/*
 * Sends ad app lists and download events to the beacon uploader through one shared instance.
 * reportListed turns a JSON array of app objects into one comma-joined "packages" value.
 * reportDownloadFinished attaches the target url and package name, which are read from cloud
 * switches once, when the class is first loaded.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbsmtt.ContextHolder;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;

public class AppReporter {

    public static final String EVENT_UNINSTALLED_APPS = "AD_UNINSTALLED_APPS";
    public static final String EVENT_INSTALLED_APPS = "AD_INSTALLED_APPS";
    public static final String EVENT_REPLACE = "AD_TARGET_REPLACE";
    // Read once; empty unless the host sets the cloud switches.
    public static final String TARGET_URL = PublicSettingManager.getInstance().getCloudStringSwitch("AD_TARGET_URL", "");
    public static final String TARGET_PACKAGE_NAME = PublicSettingManager.getInstance().getCloudStringSwitch("AD_TARGET_PACKAGE_NAME", "");

    private static final AppReporter INSTANCE = new AppReporter();

    public static AppReporter getInstance() {
        return INSTANCE;
    }

    private AppReporter() {

    }

    /**
     * Each element of apps is read as an object, and its packageName is taken with optString, so a
     * missing key adds an empty entry. For example, [{"packageName":"a"},{},{"packageName":"b"}]
     * gives packages "a,,b".
     */
    public void reportListed(JSONArray apps, Context context, String event) {
        ArrayList<String> packageNames = new ArrayList<String>();
        for (int i = 0; i < apps.length(); i++) {
            packageNames.add(apps.optJSONObject(i).optString("packageName"));
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("packages", TextUtils.join(",", packageNames));
        X5CoreBeaconUploader.getInstance(context).upLoadToBeacon(event, data);
    }

    /**
     * Uses the application context from ContextHolder instead of a caller's context, and sends an
     * empty data map.
     */
    public void reportDownloadStarted() {
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon("AD_DOWNLOAD_STARTED",
                new HashMap<String, String>());
    }

    public void reportDownloadFinished(Context context, String event) {
        HashMap<String, String> data = new HashMap<String, String>();
        // These are the static values captured at class load, so a cloud switch changed later is
        // not reflected here.
        data.put("url", TARGET_URL);
        data.put("packageName", TARGET_PACKAGE_NAME);
        X5CoreBeaconUploader.getInstance(context).upLoadToBeacon(event, data);
    }
}
