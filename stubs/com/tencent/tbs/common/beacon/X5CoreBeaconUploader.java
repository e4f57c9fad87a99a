// Stand-in for the host browser core's statistics uploader: logs each event (the server is not rebuilt).
package com.tencent.tbs.common.beacon;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class X5CoreBeaconUploader {
    private static final String TAG = "X5CoreBeacon";
    private static final X5CoreBeaconUploader INSTANCE = new X5CoreBeaconUploader();

    public static X5CoreBeaconUploader getInstance(Context c) {
        return INSTANCE;
    }

    public void upLoadToBeacon(String event, Map<String, String> data) {
        Log.i(TAG, event + " " + data);
    }

    public void userBehaviorStatistics(String key) {
        Log.i(TAG, key);
    }
}
