/*
 * Tests the static AdUrlFilter queries and AdReinstallTips by filling numbered domain lists
 * through TbsDomainListDataProvider and values in PublicSettingManager, then checking each answer.
 * The lists and settings are shared across tests, so tearDown empties every id in LISTS and resets
 * each setting, QUA2 string, browser-mode flag and Configuration flag the tests change. Two tests
 * use recordUninstalledApp first, which stores a downloaded-app record and turns on reinstall
 * tips.
 */
package com.tencent.tbs.ad.plugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.config.Configuration;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbs.common.utils.TbsInfoUtils;
import com.tencent.tbs.ad.plugin.reinstall.AdReinstallHelper;
import com.tencent.tbs.tbsshell.CoreWebView;
import com.tencent.tbsmtt.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdUrlFilterTest {
    /**
     * Every list id a test fills; tearDown clears exactly these, so a test that uses a new id must
     * add it here or the list carries into later tests.
     */
    private static final int[] LISTS = {315, 287, 374, 329, 252, 376, 377, 318, 326, 327, 341, 342, 330, 331};
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used to push the last tips time far enough
     * back that tips are allowed again.
     */
    private static final long DAY = 86400000L;
    private Context app;
    private final PublicSettingManager settings = PublicSettingManager.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setAppContext(app);
    }

    @After
    public void tearDown() {
        for (int id : LISTS) {
            list(id);
        }
        settings.setCommonConfigListContent(1006, "");
        settings.setCommonConfigListContent(1007, "");
        settings.setAdErrorCodeList("");
        settings.setCanHookOverrideLoadingInAd(false);
        settings.setCanOpenLandPageByQb(false);
        settings.setTbsAdReinstallTipsShowTime(0);
        TbsInfoUtils.setQUA2("");
        TbsBaseModuleShell.setBrowserMode(false);
        Configuration.getInstance(app).setEnableReinstallTipsforAd(false);
    }

    /**
     * Replaces the whole list for the id; called with no domains it stores an empty list, which is
     * how tearDown clears one.
     */
    private static void list(int id, String... domains) {
        TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).setDomainList(id, Arrays.asList(domains));
    }

    @Test
    public void answersFromHostListsAndSettings() {
        // Each host is put in only its own list, so every query must be true for one id and false
        // for the other four, which catches a query reading the wrong list.
        int[] ids = {315, 287, 374, 329, 252};
        for (int id : ids) {
            list(id, "h" + id + ".com");
        }
        for (int id : ids) {
            String url = "http://www.h" + id + ".com/p";
            assertEquals(id == 315, AdUrlFilter.isHostInAdList315(url));
            assertEquals(id == 287, AdUrlFilter.isHostInTbsAdWhitelist(url));
            assertEquals(id == 374, AdUrlFilter.isHostInAdSafeList(url));
            assertEquals(id == 329, AdUrlFilter.isHostInList329(url));
            assertEquals(id == 252, AdUrlFilter.isHostInList252(url));
        }
        // With no 1006 or 1007 content the blacklist check is off; it turns on once 1006 contains
        // this app's package among '|'-separated entries, and hosts in 1007, including subdomains
        // such as m.fine.com, stay exempt.
        assertFalse(AdUrlFilter.isHostInBlackList("http://bad.com/"));
        settings.setCommonConfigListContent(1006, "other.app|" + app.getPackageName());
        settings.setCommonConfigListContent(1007, "good.com|fine.com");
        assertTrue(AdUrlFilter.isHostInBlackList("http://bad.com/"));
        assertFalse(AdUrlFilter.isHostInBlackList("http://m.fine.com/"));

        // Entries are ';'-terminated codes; errorCodeEdges covers partial matches and the missing
        // terminator.
        settings.setAdErrorCodeList("1;2;");
        assertTrue(AdUrlFilter.isAdErrorCodeAllowed(2));
        // An entry has the form id|codes, so code 8 is found under id 5.
        list(376, "5|7;8;");
        assertEquals(5, AdUrlFilter.findErrorCodeId(8));
        list(377, "404");
        assertTrue(AdUrlFilter.isErrorCodeInList(404));

        settings.setCanHookOverrideLoadingInAd(true);
        // Hooking needs both the setting and PR=TRD in the QUA2 string; errorCodeEdges shows PR=QB
        // gives false with the setting on.
        TbsInfoUtils.setQUA2("V=1&PR=TRD");
        assertTrue(AdUrlFilter.canHookAdLoading());
        settings.setCanOpenLandPageByQb(true);
        // The landing-page check needs the ChannelID argument as well as the setting; without it
        // errorCodeEdges expects false.
        assertTrue(AdUrlFilter.isLandPageQbUrl("mttbrowser://url=x,ChannelID=TBS-Advertisement"));
    }

    @Test
    public void pathRuleAddsHostOnlyForMatchingPath() {
        // An entry with a path matches only that host under that path; an entry without one
        // matches the host and its subdomains, and a string that does not parse as a URL matches
        // nothing.
        list(318, "ads.example.com/track", "plain.com");
        assertTrue(AdUrlFilter.isUrlInAdRules("http://ads.example.com/track/1"));
        assertFalse(AdUrlFilter.isUrlInAdRules("http://ads.example.com/other"));
        assertTrue(AdUrlFilter.isUrlInAdRules("http://x.plain.com/any"));
        assertFalse(AdUrlFilter.isUrlInAdRules("not a url"));
    }

    @Test
    public void exclusionListsWin() {
        // keep.ad.com is in ad list 326 and exclusion list 327; the exclusion makes tryHandleAdUrl
        // decline it while isAdUrlInAnyList still reports it as listed.
        CoreWebView webView = new CoreWebView(app);
        list(326, "ad.com");
        list(327, "keep.ad.com");
        assertFalse(AdUrlFilter.tryHandleAdUrl(app, "http://keep.ad.com/x", webView));
        assertTrue(AdUrlFilter.isAdUrlInAnyList("http://keep.ad.com/x"));
        // The video lists follow the same rule with a path entry: vad.com/keep/1 is excluded by
        // 342, vad.com/other is handled.
        list(341, "vad.com");
        list(342, "vad.com/keep");
        assertFalse(AdUrlFilter.tryHandleVideoAdUrl(app, "http://vad.com/keep/1", webView));
        assertTrue(AdUrlFilter.tryHandleVideoAdUrl(app, "http://vad.com/other", webView));
    }

    @Test
    public void errorCodeEdges() {
        // Codes match whole entries: "1;2;" allows 1 but not 12, "11;" does not allow 1, and "7"
        // with no trailing ';' allows nothing.
        settings.setAdErrorCodeList("1;2;");
        assertTrue(AdUrlFilter.isAdErrorCodeAllowed(1));
        assertFalse(AdUrlFilter.isAdErrorCodeAllowed(12));
        settings.setAdErrorCodeList("11;");
        assertFalse(AdUrlFilter.isAdErrorCodeAllowed(1));
        settings.setAdErrorCodeList("7");
        assertFalse(AdUrlFilter.isAdErrorCodeAllowed(7));
        // Entries whose id is not an integer ("x", "1.5") are skipped and "4|19;" does not contain
        // 9, so the first usable match is id 3; code 6 matches no entry and gives -1.
        list(376, "x|9;", "1.5|9;", "4|19;", "3|9;");
        assertEquals(3, AdUrlFilter.findErrorCodeId(9));
        assertEquals(-1, AdUrlFilter.findErrorCodeId(6));
        list(377, "404");
        // List 377 is also matched as whole codes, so 40 is not found in "404".
        assertFalse(AdUrlFilter.isErrorCodeInList(40));
        settings.setCanHookOverrideLoadingInAd(true);
        TbsInfoUtils.setQUA2("V=1&PR=QB");
        assertFalse(AdUrlFilter.canHookAdLoading());
        settings.setCanOpenLandPageByQb(true);
        assertFalse(AdUrlFilter.isLandPageQbUrl("mttbrowser://url=x"));
    }

    @Test
    public void cleanupTakesMatchingUrlAndReportsIt() {
        // The web view's current URL is reported as hostUrl, so the page is loaded and the main
        // looper drained before the ad URL is handled.
        CoreWebView webView = new CoreWebView(app);
        webView.loadUrl("http://page.example.com/");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        list(326, "ad.com");
        assertTrue(AdUrlFilter.tryHandleAdUrl(app, "http://s.ad.com/x", webView));
        String log = ShadowLog.getLogsForTag("X5CoreBeacon").get(0).msg;
        assertTrue(log, log.contains("url=http://s.ad.com/x") && log.contains("hostUrl=http://page.example.com/"));
        // With a null web view the same listed URL is not handled.
        assertFalse(AdUrlFilter.tryHandleAdUrl(app, "http://s.ad.com/x", null));
    }

    /**
     * addDownloadAppInfoAsync saves on another thread, so this polls the "ad_downloaded_apps"
     * preferences for the package key up to 100 times 50 ms (about 5 s) before enabling tips; if
     * it times out the tests below fail on their own asserts.
     */
    private void recordUninstalledApp() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        AdReinstallHelper.getInstance().addDownloadAppInfoAsync("com.example.gone", "r", "l", apk.getPath(), "s", "c");
        for (int i = 0; i < 100 && !app.getSharedPreferences("ad_downloaded_apps", 0).contains("com.example.gone"); i++) {
            Thread.sleep(50);
        }
        Configuration.getInstance(app).setEnableReinstallTipsforAd(true);
    }

    @Test
    public void reinstallTipsShowOnceADay() throws Exception {
        recordUninstalledApp();
        list(331, "tips.com");
        // Taken before the call so the stored show time can be checked to be no earlier than it.
        long before = System.currentTimeMillis();
        assertTrue(AdUrlFilter.isReinstallTipsUrl("http://m.tips.com/"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("com.example.gone"));
        assertTrue(settings.getTbsAdReinstallTipsShowTime() >= before);
        // Straight after a display, further tips are refused.
        assertFalse(AdReinstallTips.shouldShowReinstallTips("http://m.tips.com/"));
        // Moving the last show time back one day plus one second makes the gap more than a day, so
        // tips are allowed again.
        settings.setTbsAdReinstallTipsShowTime(before - DAY - 1000);
        assertTrue(AdReinstallTips.shouldShowReinstallTips("http://m.tips.com/"));
    }

    @Test
    public void reinstallTipsGates() throws Exception {
        recordUninstalledApp();
        list(330, "tips.com");
        // Each gate is checked alone against the 330 list: browser mode, a host not in the list
        // and tips disabled in Configuration each block the tips, and with all cleared they show.
        TbsBaseModuleShell.setBrowserMode(true);
        assertFalse(AdReinstallTips.shouldShowReinstallTips("http://tips.com/"));
        TbsBaseModuleShell.setBrowserMode(false);
        assertFalse(AdReinstallTips.shouldShowReinstallTips("http://other.com/"));
        Configuration.getInstance(app).setEnableReinstallTipsforAd(false);
        assertFalse(AdReinstallTips.shouldShowReinstallTips("http://tips.com/"));
        Configuration.getInstance(app).setEnableReinstallTipsforAd(true);
        assertTrue(AdReinstallTips.shouldShowReinstallTips("http://tips.com/"));
    }
}
