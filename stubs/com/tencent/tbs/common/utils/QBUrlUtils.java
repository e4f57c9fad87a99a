// Stand-in for the host browser core's url resolver: keeps a url with a scheme, gives a bare host "http://".
package com.tencent.tbs.common.utils;

import java.util.regex.Pattern;

public class QBUrlUtils {
    private static final Pattern SCHEME_URL = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
    private static final Pattern BARE_HOST = Pattern.compile("[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+(:\\d+)?([/?#]\\S*)?");

    public static String resolvValidUrl(String s) {
        if (s == null) {
            return null;
        }
        if (SCHEME_URL.matcher(s).matches()) {
            return s;
        }
        if (BARE_HOST.matcher(s).matches()) {
            return "http://" + s;
        }
        return null;
    }
}
