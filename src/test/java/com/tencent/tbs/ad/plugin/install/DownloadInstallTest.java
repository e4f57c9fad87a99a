/*
 * Robolectric tests for DownloadInstallManager that drive it through the host Installer's fire
 * methods. Results are checked in four places: JS callback results, urls loaded into the callback
 * web view, the "ad_downloaded_apps" shared preferences, and beacon events counted from log lines
 * under the tag X5CoreBeacon. The manager is a shared singleton that is initialised once, and
 * tearDown uses reflection to reset its suppression flag, callback web view, static media info map
 * and pending installs so that one test does not affect the next. Each test copies the adapp.apk
 * resource into the cache directory to act as the downloaded file.
 */
package com.tencent.tbs.ad.plugin.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tencent.tbs.common.jsapi.DownloadParam;
import com.tencent.tbs.common.jsapi.JsapiCallback;
import com.tencent.tbs.common.ugInterface.CommonNewProvider;
import com.tencent.tbs.common.ugInterface.Installer;
import com.tencent.tbs.tbsshell.CoreWebView;
import com.tencent.tbsmtt.ContextHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadInstallTest {

    private static final String PKG = "com.example.adapp";
    private static final String URL = "https://dl.example.com/app.apk?channel=ch1001&refer=media.example";
    /**
     * Static so that mgr.init runs only once on the shared singleton while this test class stays
     * loaded.
     */
    private static boolean registered;

    private final DownloadInstallManager mgr = DownloadInstallManager.getInstance();
    private final Installer host = CommonNewProvider.getInstaller();
    private Application app;
    private File apk;

    /**
     * Records each url instead of loading it, so a test can assert on the javascript callbacks
     * sent to the page. The list is synchronized because urls may be added off the test thread.
     */
    static class Page extends CoreWebView {
        final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

        Page(Context c) {
            super(c);
        }

        @Override
        public void loadUrl(String url) {
            urls.add(url);
        }
    }

    /**
     * Captures each result passed to sendSuccJsCallbackInFrame; ask waits until the first one
     * arrives.
     */
    class Cb extends JsapiCallback {
        final List<JSONObject> got = Collections.synchronizedList(new ArrayList<JSONObject>());

        Cb() {
            super(app, "https://page.example/ad", "https://page.example/ad", "cb1");
        }

        @Override
        public void sendSuccJsCallbackInFrame(String id, String origin, JSONObject result) {
            got.add(result);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setAppContext(app);
        if (!registered) {
            mgr.init(app);
            registered = true;
        }
        apk = new File(app.getCacheDir(), "ad.apk");
        try (InputStream in = getClass().getResourceAsStream("/adapp.apk")) {
            Files.copy(in, apk.toPath());
        }
    }

    @After
    public void tearDown() throws Exception {
        mgr.setCallbacksSuppressed(false);
        mgr.setCallbackWebView(null);
        ((Map<?, ?>) field("mediaInfoMap").get(null)).clear();
        field("pendingInstalls").set(mgr, null);
    }

    private static Field field(String name) throws Exception {
        Field f = DownloadInstallManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms each round, which is about
     * 3 seconds in all. The final assert fails the test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(ok.getAsBoolean());
    }

    private static int count(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeacon")) {
            // Matching the event name followed by a space keeps a name from counting longer names
            // that start with it. For example, "AD_INSTALL" does not match "AD_INSTALL_RESULT
            // ...".
            n += item.msg.startsWith(event + " ") ? 1 : 0;
        }
        return n;
    }

    /**
     * Builds the extra map given to fireInstallStarted, which carries the install type under the
     * key "type".
     */
    private static Map<String, Object> type(int t) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", t);
        return m;
    }

    /**
     * A negative type queries installed apps and any other type queries uninstalled ones. Both
     * calls must return "0" at once, and the answer then arrives through the callback. putOpt
     * leaves exclude out when it is null, and a null first result means nothing matched.
     */
    private JSONObject ask(int type, String exclude) throws Exception {
        Cb cb = new Cb();
        JSONObject args = new JSONObject().put("type", type).put("expectedcount", 5).putOpt("exclude", exclude);
        assertEquals("0", type < 0 ? mgr.queryInstalledApps(cb, args) : mgr.queryUninstalledApps(cb, args));
        waitFor(() -> !cb.got.isEmpty());
        return cb.got.get(0);
    }

    private String askPkg(int type) throws Exception {
        JSONObject r = ask(type, null);
        // A result is either an object holding a "data" array, whose first element is used, or a
        // single app object. For example, {"data":[{"packageName":"com.example.adapp"}]} gives
        // com.example.adapp.
        JSONObject a = r == null ? null : r.has("data") ? r.getJSONArray("data").optJSONObject(0) : r;
        return a == null ? null : a.getString("packageName");
    }

    /**
     * Uses the same DownloadParam for the download start, the download finish and the install
     * start with the given type, in that order.
     */
    private void start(int taskId, String url, int type) {
        DownloadParam p = new DownloadParam(taskId, url, apk.getPath());
        host.fireDownloadStarted(p);
        host.fireDownloadFinished(p);
        host.fireInstallStarted(p, type(type));
    }

    /**
     * Recording happens asynchronously, so this waits until the preferences hold the package as a
     * key.
     */
    private void recorded() throws Exception {
        waitFor(() -> app.getSharedPreferences("ad_downloaded_apps", 0).contains(PKG));
    }

    /**
     * Registers PKG with sourceDir pointing at a file holding the given bytes. Passing the
     * downloaded APK's bytes makes the installed hash match it, and any other bytes make the
     * hashes differ.
     */
    private void installAs(byte[] content) throws Exception {
        File installed = new File(app.getCacheDir(), "installed.apk");
        try (FileOutputStream out = new FileOutputStream(installed)) {
            out.write(content);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.sourceDir = installed.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @Test
    public void downloadIsRecordedQueriedAndReplacedInstallReported() throws Exception {
        Page page = new Page(app);
        mgr.setCallbackWebView(page);
        start(7, URL, 1);
        recorded();
        // Query type 1 finds the downloaded but not yet installed app, with refer and channel
        // taken from the download url's query.
        JSONObject got = ask(1, null);
        assertEquals(PKG, got.getString("packageName"));
        assertEquals("media.example", got.getString("refer"));
        assertEquals("ch1001", got.getString("channel"));

        // Bytes that differ from the download make this install count as a replacement.
        installAs("another build".getBytes());
        host.fireInstallFinished(PKG, app);
        // The callback page gets exactly one javascript url naming the package.
        assertEquals(1, page.urls.size());
        assertTrue(page.urls.get(0).startsWith("javascript:") && page.urls.get(0).contains(PKG));
        assertEquals(1, count("AD_FINISH_INSTALL"));
        assertEquals(1, count("AD_PACKAGE_REPLACE"));
        assertEquals(PKG, askPkg(-1));
    }

    @Test
    public void queriesAnswerByInstallStateExcludeAndApkPresence() throws Exception {
        start(8, URL, 1);
        recorded();
        // Type 2 finds the app and reports AD_UNINSTALLED_APPS once.
        assertEquals(PKG, askPkg(2));
        assertEquals(1, count("AD_UNINSTALLED_APPS"));
        // Before the install, type 99 and the installed query find nothing; excluding PKG, or
        // asking with type 5, also yields no result.
        assertNull(askPkg(99));
        assertNull(askPkg(-1));
        assertNull(ask(1, PKG));
        assertNull(ask(5, null));

        // After an install with identical bytes, the app drops out of type 1 and shows up for type
        // 99 and for installed queries.
        installAs(Files.readAllBytes(apk.toPath()));
        assertNull(askPkg(1));
        assertEquals(PKG, askPkg(99));
        assertEquals(PKG, askPkg(-1));

        // Once the package is removed and the downloaded APK is deleted, type 1 no longer lists
        // the app.
        shadowOf(app.getPackageManager()).removePackage(PKG);
        assertTrue(apk.delete());
        assertNull(askPkg(1));
    }

    @Test
    public void setMediaInfoLimitsAndReferFallback() throws Exception {
        // A null argument, or an object without packagename, returns -1.
        assertEquals("-1", mgr.setMediaInfo(null));
        assertEquals("-1", mgr.setMediaInfo(new JSONObject().put("tbsfrontdomain", "x")));
        for (int i = 0; i < 10; i++) {
            assertEquals("0", mgr.setMediaInfo(new JSONObject().put("packagename", "p" + i)));
        }
        // With this eleventh stored entry the map is full, so the next new package gets -2.
        assertEquals("0", mgr.setMediaInfo(new JSONObject().put("packagename", PKG).put("tbsfrontdomain", "m.example")));
        assertEquals("-2", mgr.setMediaInfo(new JSONObject().put("packagename", "p11")));

        // This url has no refer, so the refer answered below comes from the tbsfrontdomain stored
        // for PKG.
        start(9, "https://dl.example.com/app.apk?channel=ch1001", 2);
        recorded();
        assertEquals("m.example", ask(1, null).getString("refer"));
        // p11 is accepted now, which shows that using PKG's entry freed a slot.
        assertEquals("0", mgr.setMediaInfo(new JSONObject().put("packagename", "p11")));
    }

    @Test
    public void negativeIdsNoChannelAndInstallTypeRules() throws Exception {
        // Covers a negative task id, a null url and a url without a channel. There is nothing to
        // wait on, so a fixed sleep gives the asynchronous work time before the asserts;
        // afterwards no app is recorded, and only the counted events are reported.
        start(-1, URL, 1);
        host.fireInstallStarted(new DownloadParam(3, null, apk.getPath()), type(1));
        start(4, "https://dl.example.com/app.apk", 2);
        Thread.sleep(200);
        assertTrue(app.getSharedPreferences("ad_downloaded_apps", 0).getAll().isEmpty());
        assertEquals(1, count("AD_DOWNLOAD_STARTED"));
        assertEquals(2, count("AD_INSTALL_STARTED"));
        assertEquals(1, count("AD_INSTALL_RESULT"));
        // The channel from URL still appears in a reported event.
        assertTrue(ShadowLog.getLogsForTag("X5CoreBeacon").toString().contains("channel=ch1001"));
    }

    @Test
    public void unreadableApkIsReportedAndRecordedAsUnknow() throws Exception {
        // Overwrites the download with bytes that are not an APK, so the app is recorded and
        // reported under the name "unknow" instead of null.
        Files.write(apk.toPath(), "not an apk".getBytes());
        start(13, "https://dl.example.com/app.apk?channel=chX&refer=news.example.com", 1);
        waitFor(() -> app.getSharedPreferences("ad_downloaded_apps", 0).contains("unknow"));
        String logs = ShadowLog.getLogsForTag("X5CoreBeacon").toString();
        assertTrue(logs.contains("packageName=unknow") && !logs.contains("packageName=null"));
    }

    @Test
    public void replaceReportedOnlyWhenHashesDifferAndOnce() throws Exception {
        // An install whose bytes match the download reports the finished install but no
        // replacement.
        start(10, URL, 1);
        recorded();
        installAs(Files.readAllBytes(apk.toPath()));
        host.fireInstallFinished(PKG, app);
        assertEquals(1, count("AD_FINISH_INSTALL"));
        assertEquals(0, count("AD_PACKAGE_REPLACE"));

        start(11, URL, 1);
        // A second download of the same package must clear the stored installed flag before the
        // next install is checked.
        waitFor(() -> !app.getSharedPreferences("ad_downloaded_apps", 0).getString(PKG, "").contains("\"installed\":true"));
        installAs("another build".getBytes());
        host.fireInstallFinished(PKG, app);
        // Two finish events for one replaced install produce only one replacement report.
        host.fireInstallFinished(PKG, app);
        assertEquals(1, count("AD_PACKAGE_REPLACE"));

        // A new download with channel "unknow" makes the next finish report a second replacement.
        start(12, "https://dl.example.com/app.apk?channel=unknow", 1);
        host.fireInstallFinished(PKG, app);
        assertEquals(2, count("AD_PACKAGE_REPLACE"));
    }

    @Test
    public void suppressedSkipsPageCallbacks() throws Exception {
        Page page = new Page(app);
        mgr.setCallbackWebView(page);
        start(12, URL, 1);
        recorded();
        mgr.setCallbacksSuppressed(true);
        Cb cb = new Cb();
        // While suppressed, the query still reports its beacon event, but after a short extra wait
        // the callback has received nothing.
        mgr.queryUninstalledApps(cb, new JSONObject().put("type", 2));
        waitFor(() -> count("AD_UNINSTALLED_APPS") == 1);
        Thread.sleep(100);
        assertTrue(cb.got.isEmpty());

        installAs("another build".getBytes());
        host.fireInstallFinished(PKG, app);
        assertEquals(1, count("AD_FINISH_INSTALL"));
        // The finished install is still reported, but no javascript url is sent to the page.
        assertTrue(page.urls.isEmpty());
    }
}
