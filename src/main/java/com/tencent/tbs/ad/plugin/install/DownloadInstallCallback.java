/*
 * Forwards installer callbacks one to one to the DownloadInstallManager singleton: download
 * started, download finished and install started go to the same-named methods, and install
 * finished goes to finishInstall. Each method only delegates, so any state lives in the manager.
 */
package com.tencent.tbs.ad.plugin.install;

import android.content.Context;

import com.tencent.tbs.common.jsapi.IDownloadParam;
import com.tencent.tbs.common.ugInterface.InstallerCallback;

import java.util.Map;

public class DownloadInstallCallback implements InstallerCallback {

    @Override
    public void onDownloadStarted(IDownloadParam param) {
        DownloadInstallManager.getInstance().onDownloadStarted(param);
    }

    @Override
    public void onDownloadFinished(IDownloadParam param) {
        DownloadInstallManager.getInstance().onDownloadFinished(param);
    }

    @Override
    public void onInstallStarted(IDownloadParam param, Map<String, Object> map) {
        DownloadInstallManager.getInstance().onInstallStarted(param, map);
    }

    @Override
    public void onInstallFinished(String packageName, Context context) {
        DownloadInstallManager.getInstance().finishInstall(packageName, context);
    }
}
