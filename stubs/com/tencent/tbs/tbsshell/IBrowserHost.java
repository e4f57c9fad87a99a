// Stand-in for the host browser's interface handed to the plug-in (browser chrome metrics).
package com.tencent.tbs.tbsshell;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;

public interface IBrowserHost {
    int getTitleHeight(IX5WebViewBase webView);
}
