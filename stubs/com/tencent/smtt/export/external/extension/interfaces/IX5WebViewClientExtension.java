// Stand-in for the host browser core's web view client extension interface.
package com.tencent.smtt.export.external.extension.interfaces;

import android.os.Bundle;
import android.view.View;

public interface IX5WebViewClientExtension {
    void didFirstVisuallyNonEmptyPaint();

    void onReportAdFilterInfo(int res, int action, String target, boolean adindex);

    void onScrollChanged(int dx, int dy, int xvel, int yvel);

    void onScrollChanged(int dx, int dy, int xvel, int yvel, View target);

    Object onMiscCallBack(String method, Bundle bundle);

    Object onMiscCallBack(String method, Bundle bundle, Object arg, Object arg1, Object arg2, Object arg3);
}
