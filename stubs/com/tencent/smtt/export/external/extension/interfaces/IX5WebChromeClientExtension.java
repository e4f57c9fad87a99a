// Stand-in for the host browser core's web chrome client extension interface.
package com.tencent.smtt.export.external.extension.interfaces;

public interface IX5WebChromeClientExtension {
    void onBackforwardFinished(int step);
}
