// Stand-in for the host browser core's web chrome client extension proxy (no default behaviour).
package com.tencent.smtt.export.external.extension.proxy;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebChromeClientExtension;

public class ProxyWebChromeClientExtension implements IX5WebChromeClientExtension {
    @Override
    public void onBackforwardFinished(int step) {
    }
}
