/*
 * Tests full-screen ads built by ScreenAdMediator and the image downloads behind them, against a
 * local HttpServer that serves byte arrays from files by path, answers 404 for unknown paths and
 * counts every request in hits. item() gives each ad its image at /i<tag>, an exposure report URL
 * /e<tag> under key 2 and a click report URL /c<tag> under key 3; for uiType above 20 it also sets
 * an icon and a background /b<tag> whose URL goes into the cloud switch. Downloads and report
 * requests run off the main thread, so tests poll with waitFor, which drains the main looper
 * between sleeps. root starts with one placeholder child, so a shown ad is child 1 and a child
 * count of 1 means no ad is on screen.
 */
package com.tencent.tbs.ad.plugin.screenad;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tbs.ad.plugin.MTT.*;
import com.tencent.tbs.ad.plugin.download.ImageLoader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbsmtt.ContextHolder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdTest {
    private static final String BG_KEY = "SCREEN_AD_COUPON_BACKGROUND_URL";
    /**
     * Filled by the test thread and read by the server's pool threads, hence a concurrent map.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts requests per path, including those answered with 404.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // Calls ImageLoader.getInstance() after the app context is set and before any test loads
        // an image.
        ImageLoader.getInstance();
        // Port 0 lets the system choose a free port; url() reads the real one back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            hits.computeIfAbsent(p, k -> new AtomicInteger()).incrementAndGet();
            byte[] b = files.get(p);
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        // A cached pool, so one slow request does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        // Placeholder for the page; ad views are added after it, at index 1.
        root.addView(new View(activity));
        activity.setContentView(root);
        idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Restores the background URL that item() replaces for coupon kinds.
        PublicSettingManager.getInstance().setCloudStringSwitch(BG_KEY, "https://res.example/ad/image/coupon_portrait.png");
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, draining the main looper each round so posted
     * callbacks run; the final assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns 0 for a path never requested, without adding it to the map.
     */
    private int hits(String path) {
        return hits.getOrDefault(path, new AtomicInteger()).get();
    }

    /**
     * Encodes a solid w by h PNG, so decoded bitmaps have a known size; the loader test checks a
     * height of 12.
     */
    private static byte[] png(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... a) {
        return new ArrayList<>(Arrays.asList(a));
    }

    /**
     * Coupon kinds (uiType above 20) reuse the ad image as iconurl; Map.of is copied into a
     * HashMap so missingOrEmptyFieldsShowNothing can remove that key.
     */
    private UgDataItem item(String tag, int uiType, int w, int h) {
        UgDataItem it = new UgDataItem();
        it.adInfo = new UgAdInfo();
        it.adInfo.adId = tag;
        it.adInfo.reportUrls = new HashMap<>();
        it.adInfo.reportUrls.put(2, list(url("/e" + tag)));
        it.adInfo.reportUrls.put(3, list(url("/c" + tag)));
        UgDataComm d = it.dataComm = new UgDataComm();
        d.uiStyle = new UgUiStyle();
        d.uiStyle.uiType = uiType;
        d.title = "title";
        d.description = "a longer description";
        d.images = list(new UgImage());
        d.images.get(0).url = url("/i" + tag);
        files.put("/i" + tag, png(w, h));
        if (uiType > 20) {
            d.extInfo = new HashMap<>(Map.of("iconurl", url("/i" + tag)));
            files.put("/b" + tag, png(90, 160));
            PublicSettingManager.getInstance().setCloudStringSwitch(BG_KEY, url("/b" + tag));
        }
        return it;
    }

    /**
     * Wraps a single item in a mediator that adds its view to root.
     */
    private ScreenAdMediator mediator(String tag, int uiType, int w, int h) {
        return new ScreenAdMediator(activity, 7, list(item(tag, uiType, w, h)), root);
    }

    /**
     * prepareShow only starts loading; the view is added later, so this waits for root's second
     * child.
     */
    private BaseScreenAdView shown(ScreenAdMediator m) throws InterruptedException {
        m.prepareShow();
        waitFor(() -> root.getChildCount() == 2);
        return (BaseScreenAdView) root.getChildAt(1);
    }

    /**
     * Loads path again and waits for one callback, used to know the mediator's download of the
     * same image has finished.
     */
    private void loaded(String path) throws InterruptedException {
        List<Bitmap> got = new CopyOnWriteArrayList<>();
        ImageLoader.getInstance().loadImage(url(path), got::add);
        waitFor(() -> got.size() == 1);
    }

    private boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Sends a full back press (down then up) and drains the looper so posted work runs.
     */
    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Rows are uiType, image width, image height and expected view: a tall 60x100 image gives the
     * portrait view, a wide 100x60 one the landscape view, and uiTypes 22 and 23 the coupon view.
     */
    private static final Object[][] KINDS = {
            {0, 60, 100, PortraitScreenAdView.class}, {0, 100, 60, LandscapeScreenAdView.class},
            {22, 40, 40, CouponScreenAdView.class}, {23, 40, 40, CouponScreenAdView.class}};

    @Test
    public void eachKindShowsOverPageAndClickSendsClickStatsAndDismisses() throws Exception {
        // For each kind: the show logs AD_SCREEN_SHOWN and sends the exposure once; a further
        // reportExposure call must not send another; the click removes the view, sends the click
        // report once and logs the ad id and AD_SCREEN_DISMISSED.
        for (int k = 0; k < KINDS.length; k++) {
            String tag = "job" + k;
            ScreenAdMediator m = mediator(tag, (int) KINDS[k][0], (int) KINDS[k][1], (int) KINDS[k][2]);
            BaseScreenAdView v = shown(m);
            assertEquals(KINDS[k][3], v.getClass());
            assertTrue(m.isShowing());
            assertTrue(logged("X5CoreBeacon", "AD_SCREEN_SHOWN"));
            waitFor(() -> hits("/e" + tag) == 1);
            v.reportExposure();
            v.adContainer.performClick();
            idle();
            assertNull(v.getParent());
            assertFalse(m.isShowing());
            waitFor(() -> hits("/c" + tag) == 1);
            // Gives a second exposure request time to arrive before the count is checked.
            Thread.sleep(100);
            assertEquals(1, hits("/e" + tag));
            assertTrue(logged("X5CoreBeacon", "adId=" + tag));
            assertTrue(logged("X5CoreBeacon", "AD_SCREEN_DISMISSED"));
        }
    }

    @Test
    public void closeButtonAndSecondBackPressDismissEachKind() throws Exception {
        // The close button dismisses at once; on a second ad the first back press leaves it on
        // screen and the second removes it, and no click report is sent for these "k" tags.
        for (int k = 0; k < KINDS.length; k++) {
            int t = (int) KINDS[k][0], w = (int) KINDS[k][1], h = (int) KINDS[k][2];
            ScreenAdMediator m = mediator("x" + k, t, w, h);
            BaseScreenAdView v = shown(m);
            v.closeButton.performClick();
            idle();
            assertNull(v.getParent());
            assertFalse(m.isShowing());
            v = shown(mediator("k" + k, t, w, h));
            back();
            assertSame(root, v.getParent());
            back();
            assertNull(v.getParent());
            assertEquals(0, hits("/ck" + k));
        }
    }

    @Test
    public void secondBackPressDismissesEachKindAfterThePageChanges() throws Exception {
        for (int k = 0; k < KINDS.length; k++) {
            BaseScreenAdView v = shown(mediator("p" + k, (int) KINDS[k][0], (int) KINDS[k][1], (int) KINDS[k][2]));
            // Covers the page with a new full-size view and shrinks root by 60 px, so the page has
            // changed between showing and the back presses.
            root.addView(new View(activity), new FrameLayout.LayoutParams(-1, -1));
            root.setLayoutParams(new FrameLayout.LayoutParams(-1, root.getHeight() - 60));
            idle();
            back();
            back();
            assertNull(v.getParent());
            // After the ad is removed the covering view is at index 1; removing it restores the
            // single placeholder for the next kind.
            root.removeViewAt(1);
        }
        // The back presses went to the ads and must not have finished the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hideBeforeImageArrivesShowsNothingAndHideAfterDismisses() throws Exception {
        // hide() is called before the images arrive; loaded() then waits for those images, so a
        // late show would already have happened, and none should.
        ScreenAdMediator p = mediator("hp", 0, 60, 100);
        p.prepareShow();
        p.hide();
        ScreenAdMediator c = mediator("hc", 22, 40, 40);
        c.prepareShow();
        c.hide();
        loaded("/ihp");
        loaded("/ihc");
        loaded("/bhc");
        idle();
        assertEquals(1, root.getChildCount());
        assertFalse(p.isShowing() || c.isShowing());
        // A hide after the ad is on screen removes it.
        ScreenAdMediator s = mediator("hs", 0, 100, 60);
        shown(s);
        s.hide();
        idle();
        assertEquals(1, root.getChildCount());
        assertFalse(s.isShowing());
    }

    @Test
    public void imageLoaderMergesLoadsOfOneUrlThenHitsCacheAndRetriesFailures() throws Exception {
        // Two loads of /m started together share one request; once the cache log appears a third
        // load is served without a request and still decodes the 10x12 image.
        List<Bitmap> got = new CopyOnWriteArrayList<>();
        files.put("/m", png(10, 12));
        ImageLoader.getInstance().loadImage(url("/m"), got::add);
        ImageLoader.getInstance().loadImage(url("/m"), got::add);
        waitFor(() -> got.size() == 2);
        assertEquals(1, hits("/m"));
        waitFor(() -> logged("AdImageLoader", "save to local cache url=" + url("/m")));
        ImageLoader.getInstance().loadImage(url("/m"), got::add);
        waitFor(() -> got.size() == 3);
        assertEquals(1, hits("/m"));
        assertEquals(12, got.get(2).getHeight());

        // A 404 calls back with null and is not cached, so after the file is added the next load
        // requests /f again.
        ImageLoader.getInstance().loadImage(url("/f"), got::add);
        waitFor(() -> got.size() == 4);
        assertNull(got.get(3));
        files.put("/f", png(5, 5));
        ImageLoader.getInstance().loadImage(url("/f"), got::add);
        waitFor(() -> got.size() == 5);
        assertEquals(2, hits("/f"));
    }

    @Test
    public void missingOrEmptyFieldsShowNothing() throws Exception {
        // Covers a null list, a null item, a null dataComm and one broken field per item; the last
        // two breaks use uiType 22 because only coupon items have extInfo.
        new ScreenAdMediator(activity, 1, null, root).prepareShow();
        new ScreenAdMediator(activity, 1, list((UgDataItem) null), root).prepareShow();
        UgDataItem noComm = item("n", 0, 60, 100);
        noComm.dataComm = null;
        new ScreenAdMediator(activity, 1, list(noComm), root).prepareShow();
        List<Consumer<UgDataComm>> breaks = List.of(d -> d.uiStyle = null, d -> d.images = null,
                d -> d.images.set(0, null), d -> d.images.get(0).url = null,
                d -> d.images.get(0).url = "", d -> d.extInfo = null, d -> d.extInfo.remove("iconurl"));
        for (int i = 0; i < breaks.size(); i++) {
            UgDataItem it = item("n" + i, i < 5 ? 0 : 22, 60, 100);
            breaks.get(i).accept(it.dataComm);
            new ScreenAdMediator(activity, 1, list(it), root).prepareShow();
        }
        // After a wait nothing is shown and no request was made, so every case is refused before
        // any download starts.
        Thread.sleep(200);
        idle();
        assertEquals(1, root.getChildCount());
        assertTrue(hits.isEmpty());
    }
}
