// Stand-in for the host browser core's web view client extension proxy: forwards to its delegate.
package com.tencent.smtt.export.external.extension.proxy;

import android.os.Bundle;
import android.view.View;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension;

/**
 * With no delegate, each void callback does nothing and both onMiscCallBack overloads return null.
 */
public class ProxyWebViewClientExtension implements IX5WebViewClientExtension {
    protected IX5WebViewClientExtension delegate;

    @Override
    public void didFirstVisuallyNonEmptyPaint() {
        if (delegate != null) {
            delegate.didFirstVisuallyNonEmptyPaint();
        }
    }

    @Override
    public void onReportAdFilterInfo(int res, int action, String target, boolean adindex) {
        if (delegate != null) {
            delegate.onReportAdFilterInfo(res, action, target, adindex);
        }
    }

    @Override
    public void onScrollChanged(int dx, int dy, int xvel, int yvel) {
        if (delegate != null) {
            delegate.onScrollChanged(dx, dy, xvel, yvel);
        }
    }

    @Override
    public void onScrollChanged(int dx, int dy, int xvel, int yvel, View target) {
        if (delegate != null) {
            delegate.onScrollChanged(dx, dy, xvel, yvel, target);
        }
    }

    @Override
    public Object onMiscCallBack(String method, Bundle bundle) {
        return delegate != null ? delegate.onMiscCallBack(method, bundle) : null;
    }

    @Override
    public Object onMiscCallBack(String method, Bundle bundle, Object arg, Object arg1, Object arg2, Object arg3) {
        return delegate != null ? delegate.onMiscCallBack(method, bundle, arg, arg1, arg2, arg3) : null;
    }
}
