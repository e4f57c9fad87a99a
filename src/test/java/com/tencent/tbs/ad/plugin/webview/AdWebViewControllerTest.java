/*
 * Tests AdWebViewController, which places an ad web view beside or inside a CoreWebView page and
 * shows it only after the ad page reports a usable height. show() builds a new page each time (a
 * FrameLayout holding the main web view, loaded with HOST, content height 900), creates a
 * controller, shows an AdInfo, drains the looper and clears logs so later checks see only later
 * events. height() plays the ad page: it sets the ad web view's content height and calls
 * setWvHeight on the object registered as "bubbleAdJs", which is the controller. The tests cover
 * position 1 (bottom), 2 (top) and 0 (spliced below the page content), style and load-mode click
 * handling, load errors and prefetched content.
 */
package com.tencent.tbs.ad.plugin.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.tbs.ad.plugin.info.AdContent;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebView;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebViewAdapter;
import com.tencent.tbs.tbsshell.CoreWebView;
import com.tencent.tbs.tbsshell.WebCoreProxy;
import com.tencent.tbsmtt.ContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewControllerTest {
    private static final String HOST = "http://host.test/page";
    private static final String AD = "http://ad.test/a";
    private static final String LINK = "http://land.test/p";
    private Application app;
    private FrameLayout page;
    private CoreWebView main;
    private AdWebViewController controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.setAppContext(app);
        // The JavaScript evaluator needs a class loader; tearDown sets it back to null.
        JsEvaluatorHolder.setLoader(getClass().getClassLoader());
    }

    @After
    public void tearDown() {
        JsEvaluatorHolder.setLoader(null);
    }

    private AdWebViewAdapter show(int style, String key, int position, int loadMode, AdContent content) {
        main = (CoreWebView) WebCoreProxy.createSDKWebview(app);
        page = new FrameLayout(app);
        page.addView(main.getView(), new FrameLayout.LayoutParams(-1, -1));
        main.loadUrl(HOST);
        // A position 0 ad is placed at this height, y = 900, inside the main web view.
        main.setContentHeight(900);
        controller = new AdWebViewController(app, main);
        AdWebViewAdapter a = controller.showAd(new AdInfo(style, AD, key, 200, position, loadMode), content);
        idle();
        // Clears the log after showing, so logged() only sees events from the test's own steps.
        ShadowLog.clear();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CoreWebView web(AdWebViewAdapter a) {
        return (CoreWebView) a.getAdWebView().getWebView();
    }

    /**
     * The shown height is the smaller of the two: 300 rendered and 200 reported give 200, while
     * 150 and 400 give 150.
     */
    private static void height(AdWebViewAdapter a, int rendered, int reported) {
        web(a).setContentHeight(rendered);
        ((AdWebViewController) web(a).getJavascriptInterface("bubbleAdJs")).setWvHeight(reported);
        idle();
    }

    private static boolean visible(AdWebViewAdapter a) {
        return a.getAdWebView().getVisibility() == View.VISIBLE;
    }

    /**
     * The close button is found as the ad view's ImageView child.
     */
    private static void close(AdWebViewAdapter a) {
        AdWebView v = a.getAdWebView();
        for (int i = 0; i < v.getChildCount(); i++) {
            if (v.getChildAt(i) instanceof ImageView) {
                v.getChildAt(i).performClick();
            }
        }
    }

    private static boolean logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeacon")) {
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static int topMargin(View v) {
        return ((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin;
    }

    @Test
    public void adShowsAtBottomTopAndBelowPageClosesAndOpensClickInMainWebView() {
        // Positions 1 and 2 add the ad to the page layout with bottom or top gravity and give the
        // main view a top margin equal to the ad height; position 0 puts it inside the main web
        // view at y = 900 and sets the spliced ad height. A click with style 4 and load mode 0
        // opens the link in the main web view and logs NATIVE_AD_CLICK, and closing hides the ad
        // and resets the margin to 0.
        for (int position : new int[]{1, 2, 0}) {
            AdWebViewAdapter a = show(4, "k", position, 0, null);
            AdWebView v = a.getAdWebView();
            assertEquals(AD, web(a).getUrl());
            assertFalse(visible(a));
            height(a, 300, 200);
            assertTrue(visible(a));
            assertEquals(200, v.getLayoutParams().height);
            if (position == 0) {
                assertSame(main.getView(), v.getParent());
                assertEquals(900, ((AbsoluteLayout.LayoutParams) v.getLayoutParams()).y);
                assertEquals(200, ((CoreWebView.SettingsExtension) main.getSettingsExtension()).getSplicedNativeAdHeight());
            } else {
                assertSame(page, v.getParent());
                assertEquals(position == 1 ? Gravity.BOTTOM : Gravity.TOP, ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity);
                assertEquals(200, topMargin(main.getView()));
            }
            web(a).clickLink(LINK);
            idle();
            assertEquals(LINK, main.getUrl());
            assertEquals(AD, web(a).getUrl());
            assertTrue(logged("NATIVE_AD_CLICK"));
            close(a);
            assertFalse(visible(a));
            assertEquals(0, topMargin(main.getView()));
        }
    }

    @Test
    public void secondAdReplacesTheFirstInThePage() {
        for (int position : new int[]{2, 0}) {
            AdWebView first = show(4, "k", position, 0, null).getAdWebView();
            ViewGroup parent = (ViewGroup) first.getParent();
            int count = parent.getChildCount();
            AdWebView second = controller.showAd(new AdInfo(4, AD, "k", 200, position, 0), null).getAdWebView();
            assertNull(first.getParent());
            assertSame(parent, second.getParent());
            assertEquals(count, parent.getChildCount());
        }
    }

    @Test
    public void showsAboveTenOnlyAndClosedAdStaysHiddenUntilUpdated() {
        AdWebViewAdapter a = show(1, "k", 2, 0, null);
        height(a, 300, 10);
        assertFalse(visible(a));
        height(a, 300, 11);
        assertTrue(visible(a));
        close(a);
        height(a, 300, 200);
        assertFalse(visible(a));

        // A negative height hides the ad, and reloading the ad URL alone does not bring it back;
        // after update() with a new AdInfo a reload and a valid height show it again.
        a = show(1, "k", 2, 0, null);
        height(a, 300, 200);
        height(a, 300, -1);
        assertFalse(visible(a));
        height(a, 300, 200);
        web(a).loadUrl(AD);
        idle();
        assertFalse(visible(a));
        a.update(new AdInfo(1, AD, "k", 200, 2, 0));
        web(a).loadUrl(AD);
        height(a, 300, 200);
        assertTrue(visible(a));
    }

    @Test
    public void loadErrorsBelow800HideAndBlockTheAd() {
        AdWebViewAdapter a = show(4, "k", 1, 0, null);
        IX5WebViewClient c = web(a).getWebViewClient();
        c.onReceivedError(web(a), 800, "x", AD);
        height(a, 300, 200);
        assertTrue(visible(a));
        c.onReceivedHttpError(web(a), null, new WebResourceResponse(800));
        assertTrue(visible(a));
        c.onReceivedError(web(a), 799, "x", AD);
        assertFalse(visible(a));

        a = show(4, "k", 1, 0, null);
        // An error before any height is reported keeps the ad hidden when a valid height arrives.
        web(a).getWebViewClient().onReceivedError(web(a), -2, "x", AD);
        height(a, 300, 200);
        assertFalse(visible(a));

        a = show(4, "k", 1, 0, null);
        height(a, 300, 200);
        web(a).getWebViewClient().onReceivedHttpError(web(a), null, new WebResourceResponse(404));
        assertFalse(visible(a));
    }

    @Test
    public void heightIsCappedAtAdPageContentHeight() {
        AdWebViewAdapter a = show(4, "k", 2, 0, null);
        height(a, 150, 400);
        assertTrue(visible(a));
        assertEquals(150, a.getAdWebView().getLayoutParams().height);
        assertEquals(150, topMargin(main.getView()));
    }

    @Test
    public void clientFollowsStyleAndLoadMode() {
        // Makes LINK resolvable to an activity in com.tencent.mtt, so a load mode 1 click has an
        // app to start.
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).setPackage("com.tencent.mtt");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.tencent.mtt";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, info);
        // With load mode 1 the click starts that activity with LINK, leaves the main page on HOST,
        // hides the ad and logs AD_CLICK_4_1_k rather than NATIVE_AD_CLICK.
        AdWebViewAdapter a = show(4, "k", 1, 1, null);
        height(a, 300, 200);
        web(a).clickLink(LINK);
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mtt", started.getPackage());
        assertEquals(LINK, started.getDataString());
        assertEquals(HOST, main.getUrl());
        assertFalse(visible(a));
        assertTrue(logged("AD_CLICK_4_1_k"));
        assertFalse(logged("NATIVE_AD_CLICK"));

        // With style 0 the click loads LINK in the ad web view itself, leaves the main page on
        // HOST and logs no NATIVE_AD_CLICK.
        a = show(0, "k", 1, 0, null);
        web(a).clickLink(LINK);
        idle();
        assertEquals(LINK, web(a).getUrl());
        assertEquals(HOST, main.getUrl());
        assertFalse(logged("NATIVE_AD_CLICK"));
    }

    @Test
    public void prefetchedContentLoadsWithAdUrlAsBaseOnce() {
        AdWebViewAdapter a = show(4, "k", 1, 0, new AdContent("<p>ad</p>", null, null));
        assertEquals(AD, web(a).getUrl());
        assertNull(controller.takePendingAd());
        height(a, 300, 200);
        assertTrue(visible(a));
    }

    @Test
    public void errorPageAdWithoutMarkerIsHiddenAndReported() {
        AdWebViewAdapter a = show(4, "qb_loadErrorPage", 1, 0, null);
        height(a, 300, 200);
        assertFalse(visible(a));
        assertTrue(logged("AD_4_1_qb_loadErrorPage_noflag"));
    }
}
