/*
 * Singleton that uploads ad events to the beacon uploader with the ad URL and the host page URL,
 * plus an optional extra string.
 */
package com.tencent.tbs.ad.plugin.report;

import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbsmtt.ContextHolder;

import java.util.HashMap;

public class AdStatManager {
    private static final AdStatManager sInstance = new AdStatManager();

    public static AdStatManager getInstance() {
        return sInstance;
    }

    private AdStatManager() {
    }

    public void report(String event, String url, String hostUrl) {
        upload(event, url, hostUrl, new HashMap<String, String>());
    }

    public void reportWithExtra(String event, String url, String hostUrl, String extra) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("extra", extra);
        upload(event, url, hostUrl, data);
    }

    /**
     * url and hostUrl are added last to the map the caller built: report starts from an empty map,
     * and reportWithExtra from one already holding extra.
     */
    private void upload(String event, String url, String hostUrl, HashMap<String, String> data) {
        data.put("url", url);
        data.put("hostUrl", hostUrl);
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon(event, data);
    }
}
