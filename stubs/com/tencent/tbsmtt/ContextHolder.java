// Stand-in for the host browser core's holder of the app context (set by the host).
package com.tencent.tbsmtt;

import android.content.Context;

public class ContextHolder {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
