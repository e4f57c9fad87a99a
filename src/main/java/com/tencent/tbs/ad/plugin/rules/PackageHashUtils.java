/*
 * Finds an installed package's APK path through the package manager and hashes that file with MD5.
 * It returns an empty string when the package is not installed or when the hash comes back null,
 * so callers always get a non-null string.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.tbscommon.utils.Md5Utils;
import com.tencent.tbsmtt.ContextHolder;

import java.io.File;

public class PackageHashUtils {

    public static String getInstalledMd5(String packageName) {
        try {
            // Flags 0 are enough here because only sourceDir, the installed APK path, is read.
            ApplicationInfo info = ContextHolder.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
            String md5 = Md5Utils.getMD5(new File(info.sourceDir));
            return md5 == null ? "" : md5;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
