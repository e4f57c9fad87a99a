// Stand-in for the host browser core's build info: the QUA2 string the host sets.
package com.tencent.tbs.common.utils;

public class TbsInfoUtils {
    private static String qua2 = "";

    public static String getQUA2() {
        return qua2;
    }

    public static void setQUA2(String value) {
        qua2 = value;
    }
}
