/*
 * Robolectric tests for AdVideoLandPage, a page view that loads an ad url into a web view placed
 * under a parent FrameLayout. setUp puts the test's class loader into JsEvaluatorHolder and
 * tearDown clears it, so the static value does not carry over into other tests. Tests reach the
 * inner CoreWebView through reflection, then check link handling, deep links, downloads, video
 * pausing, back key handling and the url query override.
 */
package com.tencent.tbs.ad.plugin.landpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.tbs.ad.plugin.AdPartnerHelper;
import com.tencent.tbs.ad.plugin.landpage.view.VideoWebView;
import com.tencent.tbs.ad.plugin.rules.AdResourceLoader;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbs.tbsshell.CoreWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AdVideoLandPageTest {
    private static final String URL = "https://ad.example.com/v";
    private Application app;
    private FrameLayout parent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        JsEvaluatorHolder.setLoader(getClass().getClassLoader());
        parent = new FrameLayout(app);
    }

    @After
    public void tearDown() {
        JsEvaluatorHolder.setLoader(null);
    }

    /**
     * Attaches the page to the parent before loading, then idles the main looper so that posted
     * work finishes before the asserts run.
     */
    private AdVideoLandPage open(String url) {
        AdVideoLandPage page = new AdVideoLandPage(app);
        parent.addView(page);
        page.loadUrl2(url);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Depth-first search: a VideoWebView yields its private webView field, and other view groups
     * are searched child by child. The first match wins, and null is returned when there is none.
     */
    private static CoreWebView web(View v) throws Exception {
        if (v instanceof VideoWebView) {
            Field f = VideoWebView.class.getDeclaredField("webView");
            f.setAccessible(true);
            return (CoreWebView) f.get(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CoreWebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /**
     * Registers an activity with a VIEW filter for the scheme, so an intent with that scheme
     * resolves to an app.
     */
    private void registerApp(String scheme) {
        ComponentName c = new ComponentName("com.example.app", "com.example.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private static KeyEvent key(int action, int code) {
        return new KeyEvent(action, code);
    }

    @Test
    public void hostOpensPageFollowsLinksDownloadsPausesAndClosesOnBack() throws Exception {
        AdVideoLandPage page = open(URL);
        CoreWebView web = web(page);
        assertEquals(URL, web.getUrl());
        assertTrue(((CoreWebView.Settings) web.getSettings()).javaScriptEnabled);

        registerApp("myapp");
        // A deep link that some app handles starts that activity and leaves the page url
        // unchanged, while an http link loads inside the page.
        web.clickLink("myapp://x");
        assertEquals("myapp://x", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(URL, web.getUrl());
        web.clickLink("http://ad.example.com/next");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://ad.example.com/next", web.getUrl());

        // A download started by the page becomes a DownloadManager request that carries the url,
        // the MIME type and the user agent as a header.
        web.getDownloadListener().onDownloadStart("http://ad.example.com/f.apk", "UA/1", "",
                "application/vnd.android.package-archive", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(0));
        assertEquals("http://ad.example.com/f.apk", req.getUri().toString());
        assertEquals("application/vnd.android.package-archive", req.getMimeType());
        assertTrue(req.getRequestHeaders().contains(new Pair<>("User-Agent", "UA/1")));

        // Pausing runs a javascript url without navigating away from the current page.
        page.pauseVideo();
        assertTrue(web.getLastScript().startsWith("javascript:"));
        assertEquals("http://ad.example.com/next", web.getUrl());

        // A back key DOWN is consumed and removes the page from its parent.
        assertTrue(page.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(-1, parent.indexOfChild(page));
    }

    @Test
    public void openVideoDetailOpensPageOverParentOrNullWithoutParent() throws Exception {
        // openVideoDetail adds the page to the given parent and returns null when the parent is
        // null.
        View page = AdPartnerHelper.openVideoDetail(app, URL, parent);
        assertSame(parent, page.getParent());
        assertEquals(URL, web(page).getUrl());
        assertNull(AdPartnerHelper.openVideoDetail(app, URL, null));
    }

    @Test
    public void deepLinksAreOtherSchemesAndOpenOnlyWhenAnAppTakesThem() throws Exception {
        // None of these count as deep links: http and https in any case, javascript, about, file,
        // data, schemeless text, an empty string or null. Custom schemes and intent urls do count.
        for (String url : new String[]{"http://a.com", "HTTPS://a.com", "javascript:void(0)", "about:blank",
                "file:///sdcard/a.html", "data:text/html,x", "www.a.com/x", "", null}) {
            assertFalse(url, AdResourceLoader.isDeepLink(url));
        }
        assertTrue(AdResourceLoader.isDeepLink("myapp://x"));
        assertTrue(AdResourceLoader.isDeepLink("intent://x#Intent;scheme=myapp;end"));

        CoreWebView web = web(open(URL));
        web.clickLink("other://y");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(URL, web.getUrl());
        registerApp("myapp");
        web.clickLink("intent://x#Intent;scheme=myapp;end");
        assertEquals("myapp://x", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(URL, web.getUrl());
    }

    @Test
    public void backClosesOnlyOnBackDownWhileNotDisabled() {
        AdVideoLandPage page = open(URL);
        // While disabled, dispatchKeyEvent still consumes back but onKeyDown returns false, and
        // the page stays attached.
        page.setBackKeyDisabled(true);
        assertTrue(page.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, parent.indexOfChild(page));

        page.setBackKeyDisabled(false);
        // A MENU key and a back UP are not consumed; only a back DOWN closes the page.
        assertFalse(page.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(page.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, parent.indexOfChild(page));
        assertTrue(page.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(-1, parent.indexOfChild(page));

        AdVideoLandPage other = open(URL);
        // onKeyDown alone closes the page as well.
        assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(-1, parent.indexOfChild(other));
    }

    @Test
    public void urlQueryParameterNamedUrlReplacesLoadedUrl() throws Exception {
        AdVideoLandPage page = open(URL + "?id=3&URL=http%3A%2F%2Fvideo.example.com%2Fp");
        assertEquals("http://video.example.com/p", web(page).getUrl());
    }
}
