// Stand-in for the host browser core's file utilities: the app's external files directory.
package com.tencent.tbscommon.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {
    public static File getExternalFilesDir(Context c, String type) {
        return c.getExternalFilesDir(type);
    }
}
