// Stand-in for the host browser core's installer listener: download and install events.
package com.tencent.tbs.common.ugInterface;

import android.content.Context;

import com.tencent.tbs.common.jsapi.IDownloadParam;

import java.util.Map;

public interface InstallerCallback {
    void onDownloadStarted(IDownloadParam p);

    void onDownloadFinished(IDownloadParam p);

    void onInstallStarted(IDownloadParam p, Map<String, Object> map);

    void onInstallFinished(String packageName, Context c);
}
