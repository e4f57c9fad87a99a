// Stand-in for the host browser core's JS API callback to a page: logs what it would send.
package com.tencent.tbs.common.jsapi;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class JsapiCallback {
    private final Context context;
    private final String url;
    private final String originUrl;
    private final String callbackId;

    public JsapiCallback(Context c, String url, String originUrl, String callbackId) {
        this.context = c;
        this.url = url;
        this.originUrl = originUrl;
        this.callbackId = callbackId;
    }

    public Context getContext() {
        return context;
    }

    public String getUrl() {
        return url;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * This stub only logs the given id, origin url and result; no script runs in any page.
     */
    public void sendSuccJsCallbackInFrame(String callbackId, String originUrl, JSONObject result) {
        Log.i("JsapiCallback", "success to " + originUrl + " callback " + callbackId + ": " + result);
    }
}
