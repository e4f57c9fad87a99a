// Stand-in for the host browser core's url utilities: host, query map and browser-scheme prefix.
package com.tencent.tbscommon.utils;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlUtils {
    public static String getHost(String url) {
        return Uri.parse(url).getHost();
    }

    public static Map<String, String> getUrlParam(String url) {
        Map<String, String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        // Android throws UnsupportedOperationException here for an opaque uri such as "tel:123".
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        return params;
    }

    public static String deletePrefix(String url) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("mttbrowser://")) {
            return url.substring("mttbrowser://".length());
        }
        if (url.startsWith("qb://")) {
            return url.substring("qb://".length());
        }
        return url;
    }
}
