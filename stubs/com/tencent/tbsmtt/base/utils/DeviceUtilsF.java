// Stand-in for the host browser core's device utilities: the display density.
package com.tencent.tbsmtt.base.utils;

import com.tencent.tbsmtt.ContextHolder;

public class DeviceUtilsF {
    public static float getDensity() {
        return ContextHolder.getAppContext().getResources().getDisplayMetrics().density;
    }
}
