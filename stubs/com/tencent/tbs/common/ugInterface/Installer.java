// Stand-in for the host browser core's downloader/installer: passes each event the host fires to its callbacks.
package com.tencent.tbs.common.ugInterface;

import android.content.Context;

import com.tencent.tbs.common.jsapi.IDownloadParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Installer {
    private final List<InstallerCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addCallback(InstallerCallback cb) {
        callbacks.add(cb);
    }

    public void fireDownloadStarted(IDownloadParam p) {
        // A callback added during dispatch misses the current event, and a callback added twice
        // gets each event twice.
        for (InstallerCallback cb : callbacks) {
            cb.onDownloadStarted(p);
        }
    }

    public void fireDownloadFinished(IDownloadParam p) {
        for (InstallerCallback cb : callbacks) {
            cb.onDownloadFinished(p);
        }
    }

    public void fireInstallStarted(IDownloadParam p, Map<String, Object> map) {
        for (InstallerCallback cb : callbacks) {
            cb.onInstallStarted(p, map);
        }
    }

    public void fireInstallFinished(String packageName, Context context) {
        for (InstallerCallback cb : callbacks) {
            cb.onInstallFinished(packageName, context);
        }
    }
}
