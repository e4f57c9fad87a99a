/*
 * Keeps a per-package record of apps downloaded through ads and answers queries about them.
 * addDownloadAppInfoAsync writes a record on an IO thread with installed set to false.
 * checkReplacedPackage flips that flag once and returns the record's path, refer and link. The
 * query methods and tryShowReinstallTips read records through findApps, which checks the live
 * package manager and the APK file. A separate in-memory map of weak web view references lets one
 * page be told when a package finishes installing; the synchronized methods guard that map and the
 * flag update.
 */
package com.tencent.tbs.ad.plugin.reinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;
import com.tencent.tbscommon.utils.LogUtils;
import com.tencent.tbsmtt.ContextHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of ad-downloaded apps: one SharedPreferences entry per package name, its value a JSON
 * object (packageName, refer, linkUrl, packagePath, source, channel, time, installed).
 */
public class AdReinstallHelper {

    private static final String TAG = "AdReinstallHelper";
    /**
     * getPrefs always opens this one private file, so every method sees the same records.
     */
    private static final String PREFS_NAME = "ad_downloaded_apps";

    private static final AdReinstallHelper INSTANCE = new AdReinstallHelper();

    // Package name -> the web view of the page that asked to be told of its install.
    private final Map<String, WeakReference<Object>> installCallbacks = new HashMap<String, WeakReference<Object>>();

    public static AdReinstallHelper getInstance() {
        return INSTANCE;
    }

    private AdReinstallHelper() {

    }

    /**
     * Runs on the IO executor, so the caller returns before the record exists and an immediate
     * query may not see it. Writing the same package name again replaces the old record, resetting
     * installed to false and time to now.
     */
    public void addDownloadAppInfoAsync(final String packageName, final String refer, final String linkUrl,
                                        final String packagePath, final String source, final String channel) {
        BrowserExecutorSupplier.postForIoTasks(new BrowserExecutorSupplier.BackgroundRunable() {
            @Override
            public void doRun() {
                try {
                    JSONObject app = new JSONObject();
                    app.put("packageName", packageName);
                    app.put("refer", refer);
                    app.put("linkUrl", linkUrl);
                    app.put("packagePath", packagePath);
                    app.put("source", source);
                    app.put("channel", channel);
                    // time is what findApps sorts on, newest first.
                    app.put("time", System.currentTimeMillis());
                    app.put("installed", false);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    getPrefs(ContextHolder.getAppContext()).edit().putString(packageName, app.toString()).apply();
                } catch (JSONException e) {
                    LogUtils.d(TAG, "addDownloadAppInfoAsync: " + e);
                }
            }
        });
    }

    /**
     * Returns a package's record only once, on the first call after download; a missing record, an
     * installed flag already true or unreadable JSON all give null. Example: the first call on a
     * fresh record returns packagePath, refer and linkUrl, and a second call for that package
     * returns null. With suppressed true it also drops any pending install callback, so
     * notifyInstallCompleted will not reach that page.
     */
    public synchronized JSONObject checkReplacedPackage(boolean suppressed, String packageName, Context context) {
        if (suppressed) {
            installCallbacks.remove(packageName);
        }
        SharedPreferences prefs = getPrefs(context);
        String value = prefs.getString(packageName, null);
        if (value == null) {
            return null;
        }
        try {
            JSONObject app = new JSONObject(value);
            if (app.optBoolean("installed")) {
                return null;
            }
            // The flag is written back before returning so the one-time rule holds; synchronized
            // keeps two threads from both reading false.
            app.put("installed", true);
            prefs.edit().putString(packageName, app.toString()).apply();
            JSONObject ret = new JSONObject();
            ret.put("packagePath", app.optString("packagePath"));
            ret.put("refer", app.optString("refer"));
            ret.put("linkUrl", app.optString("linkUrl"));
            return ret;
        } catch (JSONException e) {
            LogUtils.d(TAG, "checkReplacedPackage: " + e);
            return null;
        }
    }

    /**
     * A null web view registers nothing; a second call for the same package replaces the earlier
     * page, so only the latest one can be notified.
     */
    public synchronized void recordInstallCallback(Object webView, String packageName) {
        if (webView != null) {
            installCallbacks.put(packageName, new WeakReference<Object>(webView));
        }
    }

    /**
     * Notifies only when the given web view is the very object recorded (identity, not equals) and
     * is still reachable; the entry is removed first, so a repeat call does nothing. The matched
     * object is cast to IX5WebViewBase, so only such web views should be recorded.
     * JSONObject.quote turns the package name into an escaped JavaScript string for
     * onAppInstalled.
     */
    public synchronized void notifyInstallCompleted(Object webView, String packageName) {
        WeakReference<Object> ref = installCallbacks.get(packageName);
        if (webView != null && ref != null && ref.get() == webView) {
            installCallbacks.remove(packageName);
            ((IX5WebViewBase) webView).loadUrl("javascript:onAppInstalled(" + JSONObject.quote(packageName) + ")");
        }
    }

    /**
     * Newest recorded app that is not installed and whose APK file still exists, other than
     * exclude, or null when there is none.
     */
    public JSONObject queryUninstalledApp(Context context, String url, String exclude) {
        List<JSONObject> apps = findApps(context, false, exclude, 1);
        return apps.isEmpty() ? null : apps.get(0);
    }

    /**
     * Same filter, up to count apps newest first; a count of 0 or less gives an empty array.
     */
    public JSONArray queryUninstalledAppList(Context context, String url, String exclude, int count) {
        return new JSONArray(findApps(context, false, exclude, count));
    }

    /**
     * Newest recorded app installed on the device, other than exclude; for installed apps the APK
     * file is not checked.
     */
    public JSONObject queryInstalledAppInfo(Context context, String url, String exclude) {
        List<JSONObject> apps = findApps(context, true, exclude, 1);
        return apps.isEmpty() ? null : apps.get(0);
    }

    /**
     * Installed recorded apps, newest first, at most count, with nothing excluded.
     */
    public JSONArray queryInstalledAppList(Context context, String url, int count) {
        return new JSONArray(findApps(context, true, null, count));
    }

    /**
     * Shows a long toast naming the newest downloaded but uninstalled app whose APK still exists.
     * It then stores now as the tips show time and uploads AD_REINSTALL_TIPS_SHOWN with url,
     * isInList and the package name. When no such app exists it shows and stores nothing and
     * returns false.
     */
    public boolean tryShowReinstallTips(Context context, String url, boolean isInList) {
        List<JSONObject> apps = findApps(context, false, null, 1);
        if (apps.isEmpty()) {
            return false;
        }
        String packageName = apps.get(0).optString("packageName");
        Toast.makeText(context, packageName + " was downloaded but is not installed", Toast.LENGTH_LONG).show();
        PublicSettingManager.getInstance().setTbsAdReinstallTipsShowTime(System.currentTimeMillis());
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("url", url);
        data.put("isInList", String.valueOf(isInList));
        data.put("packageName", packageName);
        X5CoreBeaconUploader.getInstance(context).upLoadToBeacon("AD_REINSTALL_TIPS_SHOWN", data);
        return true;
    }

    /**
     * Recorded apps, newest first, that are installed (or not installed with their APK still
     * there), without the excluded package, at most count.
     */
    private List<JSONObject> findApps(Context context, boolean installed, String exclude, int count) {
        List<JSONObject> apps = new ArrayList<JSONObject>();
        // Each value is read as a JSON string; an entry whose JSON does not parse is logged and
        // left out.
        for (Object value : getPrefs(context).getAll().values()) {
            try {
                apps.add(new JSONObject((String) value));
            } catch (JSONException e) {
                LogUtils.d(TAG, "findApps: " + e);
            }
        }
        // Sorts by time descending, with a record lacking time counting as 0. Example: times 300,
        // 100 and 200 give the order 300, 200, 100.
        apps.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject app : apps) {
            // Checked before each candidate, so the loop stops as soon as count matches are found;
            // count 1 yields at most the newest match.
            if (found.size() >= count) {
                break;
            }
            String packageName = app.optString("packageName");
            // exclude may be null, since equals(null) is false. Installed state comes from the
            // package manager at this moment, not from the record's installed flag.
            if (packageName.equals(exclude) || isInstalled(context, packageName) != installed) {
                continue;
            }
            // A not-installed app counts only while the file at its packagePath is on disk;
            // installed apps skip this file check.
            if (installed || new File(app.optString("packagePath")).exists()) {
                found.add(app);
            }
        }
        return found;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which is read as not
     * installed; flags 0 asks for no extra data.
     */
    private boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
