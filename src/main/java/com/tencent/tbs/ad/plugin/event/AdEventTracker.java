/*
 * Reports screen-ad shown, clicked and dismissed events to the beacon uploader, each carrying the
 * ad position as a string and, for clicks, the ad id.
 */
package com.tencent.tbs.ad.plugin.event;

import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbsmtt.ContextHolder;

import java.util.HashMap;

public class AdEventTracker {
    /**
     * volatile makes the instance written inside the synchronized block visible to threads doing
     * the first, unlocked null check.
     */
    private static volatile AdEventTracker sInstance;

    private AdEventTracker() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both passed the outer check from creating two instances.
     */
    public static AdEventTracker getInstance() {
        if (sInstance == null) {
            synchronized (AdEventTracker.class) {
                if (sInstance == null) {
                    sInstance = new AdEventTracker();
                }
            }
        }
        return sInstance;
    }

    public void onAdShown(int position) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("position", String.valueOf(position));
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon("AD_SCREEN_SHOWN", data);
    }

    public void onAdClicked(int position, String adId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("position", String.valueOf(position));
        data.put("adId", adId);
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon("AD_SCREEN_CLICKED", data);
    }

    public void onAdDismissed(int position) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("position", String.valueOf(position));
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon("AD_SCREEN_DISMISSED", data);
    }
}
