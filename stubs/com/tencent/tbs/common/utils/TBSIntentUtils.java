// Stand-in for the host browser core's intent helper: opens a url in the browser app.
package com.tencent.tbs.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

public class TBSIntentUtils {
    public static boolean openUrlInQQBrowserWithReport(Context c, String url, String from, String packageName,
                                                       String sourceTag, Point p1, Point p2) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.tencent.mtt");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(c.getPackageManager()) == null) {
            return false;
        }
        c.startActivity(intent);
        return true;
    }
}
