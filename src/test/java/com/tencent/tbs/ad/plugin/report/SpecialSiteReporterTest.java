/*
 * Checks that site, detect and error reports from the SpecialSiteReporter singleton come out as
 * log lines under the "X5CoreBeacon" tag, and that one value of the cloud ratio switch stops all
 * three. Every test starts from a new singleton: setUp and tearDown both null the private static
 * sInstance by reflection, so a reporter built under one test's switch and core version is never
 * reused by the next. tearDown also writes the switch back to "[1,0]" and clears the core version.
 */
package com.tencent.tbs.ad.plugin.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbsmtt.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpecialSiteReporterTest {
    private static final String SWITCH = "SPECIAL_SITE_REPORT_RATIO_CONTROL";

    @Before
    public void setUp() throws Exception {
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        reset();
    }

    @After
    public void tearDown() throws Exception {
        PublicSettingManager.getInstance().setCloudStringSwitch(SWITCH, "[1,0]");
        TbsBaseModuleShell.setX5CoreVersion("");
        reset();
    }

    /**
     * Throws NoSuchFieldException if sInstance is renamed, so these tests then fail at setUp
     * rather than running against a stale reporter.
     */
    private static void reset() throws Exception {
        Field f = SpecialSiteReporter.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Sends one report of each kind in a fixed order; reportsReachUploader maps log entries 0, 1
     * and 2 to site, detect and error by this order.
     */
    private static void reportAll() {
        SpecialSiteReporter r = SpecialSiteReporter.getInstance();
        r.reportSite("SITE_EV", "a.com", 2);
        r.reportDetect("b.com", 3, 4);
        r.reportError("ERR_EV", "c.com", "dns", "1", "img", -105);
    }

    @Test
    public void reportsReachUploader() {
        // Set before reportAll, because the detect report is expected to carry it as covc=046.
        TbsBaseModuleShell.setX5CoreVersion("046");
        reportAll();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("X5CoreBeacon");
        // Three entries means each report produced one log line and nothing else logged under the
        // tag during this test.
        assertEquals(3, logs.size());
        String site = logs.get(0).msg, detect = logs.get(1).msg, error = logs.get(2).msg;
        assertTrue(site, site.startsWith("SITE_EV ") && site.contains("host=a.com") && site.contains("type=2"));
        // The detect report is logged under its own fixed event name, while the site and error
        // reports use the event name the caller passed.
        assertTrue(detect, detect.startsWith("MTT_TBS_AD_SPECIAL_SITE_REPORT ") && detect.contains("step=3")
                && detect.contains("extra=4") && detect.contains("covc=046"));
        assertTrue(error, error.startsWith("ERR_EV ") && error.contains("errorType=dns")
                && error.contains("isMainframe=1") && error.contains("resourceType=img") && error.contains("errorCode=-105"));
    }

    @Test
    public void ratioControlOffDropsReports() {
        // Written before reportAll, and setUp has already cleared the singleton, so the reporter
        // that is created next sees this value.
        PublicSettingManager.getInstance().setCloudStringSwitch(SWITCH, "[1,1]");
        reportAll();
        assertTrue(ShadowLog.getLogsForTag("X5CoreBeacon").isEmpty());
    }
}
