// The example host: does the host browser core's part (context, class loader, settings, lists, a page with
// its main web view) and calls each job's public entry once, printing what came back.
// Run: mvn -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tbs.ad.plugin.AdPartnerHelper;
import com.tencent.tbs.ad.plugin.MTT.UgAdInfo;
import com.tencent.tbs.ad.plugin.MTT.UgDataComm;
import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.ad.plugin.MTT.UgImage;
import com.tencent.tbs.ad.plugin.MTT.UgUiStyle;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.install.DownloadInstallManager;
import com.tencent.tbs.ad.plugin.report.SpecialSiteReporter;
import com.tencent.tbs.ad.plugin.rules.AdUrlFilter;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbs.ad.plugin.screenad.ScreenAdMediator;
import com.tencent.tbs.ad.plugin.url.UrlParser;
import com.tencent.tbs.ad.plugin.webview.AdWebViewController;
import com.tencent.tbs.ad.plugin.webview.adapter.AdWebViewAdapter;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.config.Configuration;
import com.tencent.tbs.common.jsapi.DownloadParam;
import com.tencent.tbs.common.jsapi.JsapiCallback;
import com.tencent.tbs.common.ugInterface.CommonNewProvider;
import com.tencent.tbs.common.ugInterface.Installer;
import com.tencent.tbs.tbsshell.CoreWebView;
import com.tencent.tbs.tbsshell.WebCoreProxy;
import com.tencent.tbsmtt.ContextHolder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The steps share state and must keep their order: the click step reads the main web view's
     * URL, and the reinstall tips step deletes the package that the download step installed into
     * the shadow package manager.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any job runs, because AdStatManager, AdEventTracker and AdReinstallHelper's
        // background write get the context through ContextHolder.getAppContext().
        ContextHolder.setAppContext(app);
        // Without a loader here, AdResourceLoader.getDefaultWebViewClient skips its reflective
        // call and returns null.
        JsEvaluatorHolder.setLoader(ExampleHost.class.getClassLoader());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        CoreWebView mainWebView = (CoreWebView) WebCoreProxy.createSDKWebview(activity);
        page.addView(mainWebView.getView(), new FrameLayout.LayoutParams(-1, -1));
        mainWebView.loadUrl("https://news.example.com/article");
        // idle(0) still runs the main looper once, so work the load posted there finishes before
        // the next step.
        idle(0);

        // Port 0 lets the system pick a free port; base reads the chosen port back, so the image
        // and report URLs below point at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = png(300, 500);
        server.createContext("/", exchange -> {
            // A path ending in .png gets the generated image with its exact length. Any other
            // path, such as /exposure, gets 200 with length -1, which HttpServer sends with no
            // body.
            boolean image = exchange.getRequestURI().getPath().endsWith(".png");
            exchange.sendResponseHeaders(200, image ? png.length : -1);
            if (image) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            UgDataItem item = new UgDataItem();
            item.adInfo = new UgAdInfo();
            item.adInfo.adId = "ad-1";
            item.adInfo.reportUrls = new HashMap<>();
            // The URL list is wrapped in an ArrayList because reportUrls holds ArrayList values.
            item.adInfo.reportUrls.put(2, new ArrayList<>(Collections.singletonList(base + "/exposure")));
            item.dataComm = new UgDataComm();
            item.dataComm.uiStyle = new UgUiStyle();
            item.dataComm.images = new ArrayList<>();
            item.dataComm.images.add(new UgImage());
            item.dataComm.images.get(0).url = base + "/screen.png";
            ScreenAdMediator screenAd = new ScreenAdMediator(activity, 1, new ArrayList<>(Collections.singletonList(item)), page);
            screenAd.prepareShow();
            // Keeps running the main looper for at least 1.5 seconds, so results that other
            // threads post back land before isShowing is read.
            idle(1500);
            // page held only the main web view before, so a child count of 2 means one view was
            // added over it.
            System.out.println("screen ad: showing=" + screenAd.isShowing() + " over the page=" + (page.getChildCount() == 2));
            screenAd.hide();
            System.out.println("screen ad: after hide showing=" + screenAd.isShowing());
        } finally {
            server.stop(0);
        }

        // openVideoDetail has already added the returned landing view to page, filling it.
        View landPage = AdPartnerHelper.openVideoDetail(activity,
                "qb://video/advideodetail?URL=https://landing.example.com/video", page);
        CoreWebView landWebView = find((ViewGroup) landPage);
        System.out.println("landing page: loaded " + landWebView.getUrl());
        // Only an ACTION_DOWN back event is sent; a null parent afterwards means the landing view
        // removed itself from page.
        landPage.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("landing page: closed by back=" + (landPage.getParent() == null));

        AdWebViewController controller = new AdWebViewController(activity, mainWebView);
        // Arguments in order: style 1, the ad URL, stat key "example", height 200, position 1 and
        // load mode 0. The second argument to showAd is null.
        AdWebViewAdapter adapter = controller.showAd(new AdInfo(1, "url=https://ad.example.com/bubble", "example", 200, 1, 0), null);
        CoreWebView adWebView = (CoreWebView) adapter.getAdWebView().getWebView();
        // The content height is set first; then a height of 120 is reported through the object
        // registered as bubbleAdJs, the path page script would take. Each step is followed by idle
        // so posted layout work runs.
        adWebView.setContentHeight(150);
        idle(0);
        ((AdWebViewController) adWebView.getJavascriptInterface("bubbleAdJs")).setWvHeight(120);
        idle(0);
        System.out.println("in-page ad: loaded " + adWebView.getUrl() + " visible=" + (adapter.getAdWebView().getVisibility() == View.VISIBLE));
        // clickLink acts like a tap on a link inside the ad; the next print shows where the main
        // web view went.
        adWebView.clickLink("https://shop.example.com/item");
        idle(0);
        System.out.println("in-page ad: click opened in main web view " + mainWebView.getUrl());

        File apk = new File(app.getCacheDir(), "adapp.apk");
        // Copies the adapp.apk test resource into the cache directory so the download has a real
        // file at its path; REPLACE_EXISTING lets reruns overwrite it.
        try (InputStream in = ExampleHost.class.getResourceAsStream("/adapp.apk")) {
            Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DownloadInstallManager.getInstance().init(app);
        Installer installer = CommonNewProvider.getInstaller();
        DownloadParam download = new DownloadParam(7, "https://dl.example.com/adapp.apk?channel=ch1001&refer=news.example.com", apk.getPath());
        // Events go in download order: started, finished, then install started with a map whose
        // "type" is the boxed integer 1.
        installer.fireDownloadStarted(download);
        installer.fireDownloadFinished(download);
        installer.fireInstallStarted(download, new HashMap<>(Collections.singletonMap("type", (Object) 1)));
        idle(500);
        // The anonymous JsapiCallback prints the success result instead of sending it to a page
        // frame; the query itself takes an empty JSON object.
        DownloadInstallManager.getInstance().queryUninstalledApps(new JsapiCallback(app, "https://news.example.com/article",
                "https://news.example.com/article", "cb1") {
            @Override
            public void sendSuccJsCallbackInFrame(String callbackId, String originUrl, JSONObject result) {
                System.out.println("downloads: page query answered " + result);
            }
        }, new JSONObject());
        idle(500);
        // Registers the APK's package with the shadow package manager before fireInstallFinished,
        // so lookups such as AdReinstallHelper.isInstalled see it as installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.adapp";
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(installed);
        installer.fireInstallFinished("com.example.adapp", app);
        System.out.println("downloads: " + beacon("AD_FINISH_INSTALL"));

        // Fills two domain lists by their ids; tryHandleAdUrl is then asked about one URL under
        // ads.example.com/track and one outside that path.
        TbsDomainListDataProvider lists = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS);
        lists.setDomainList(326, Arrays.asList("ads.example.com/track"));
        lists.setDomainList(331, Arrays.asList("news.example.com"));
        System.out.println("url rules: ad url taken=" + AdUrlFilter.tryHandleAdUrl(app, "https://ads.example.com/track/1", mainWebView)
                + " other url taken=" + AdUrlFilter.tryHandleAdUrl(app, "https://ads.example.com/home", mainWebView));
        Configuration.getInstance(app).setEnableReinstallTipsforAd(true);
        // Removing the package makes the recorded app count as not installed again while its APK
        // stays in the cache, so AdReinstallHelper.findApps would return it once more.
        shadowOf(app.getPackageManager()).deletePackage("com.example.adapp");
        // The second call uses another URL on the same day, which shows whether a tip repeats.
        System.out.println("reinstall tips: shown=" + AdUrlFilter.isReinstallTipsUrl("https://news.example.com/a")
                + " again the same day=" + AdUrlFilter.isReinstallTipsUrl("https://news.example.com/b"));

        SpecialSiteReporter.getInstance().reportSite("MTT_TBS_AD_SPECIAL_SITE", "news.example.com", 1);
        System.out.println("special site: " + beacon("MTT_TBS_AD_SPECIAL_SITE"));
        System.out.println("url argument: " + UrlParser.resolveUrl("url=https%3A%2F%2Fa.example.com%2Fx,encoded=1")
                + " and " + UrlParser.resolveUrl("mttbrowser://www.example.com"));
    }

    /**
     * Runs queued main looper tasks, sleeps 20 ms and repeats until waitMillis has passed: with
     * 500 that is about 25 rounds, and with 0 the do-while still runs once. The final idle catches
     * tasks posted during the last sleep.
     */
    private static void idle(long waitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String beacon(String event) {
        // Returns the first message under the X5CoreBeacon tag that starts with event, so a longer
        // event name sharing that prefix also matches; it never returns null.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeacon")) {
            if (item.msg.startsWith(event)) {
                return "reported " + item.msg;
            }
        }
        return "not reported: " + event;
    }

    /**
     * Depth-first search that returns the CoreWebView held as a child's tag, not the child view
     * itself. A tagged child is returned before its own children are searched, and null means no
     * tag in the tree holds one.
     */
    private static CoreWebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() instanceof CoreWebView) {
                return (CoreWebView) child.getTag();
            }
            if (child instanceof ViewGroup) {
                CoreWebView found = find((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB_8888 bitmap encoded as PNG; the quality value 100 is ignored for lossless
        // PNG.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
