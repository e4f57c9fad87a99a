/*
 * Manages an ad page shown in its own web view next to a main X5 web view. It either floats the ad
 * over the main view's frame or splices it in under the main page's content. An AdInfo supplies
 * the style, url, position and load mode, and the second constructor applies it before it builds
 * the close button and the link client. The nested client turns the ad page's load events into
 * calls back into the adapter. These calls move a status value that gates showing, height
 * measurement and layout refreshes, while cached sizes stop relayouts when nothing has changed.
 */
package com.tencent.tbs.ad.plugin.webview.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.smtt.export.external.extension.interfaces.IX5WebSettingsExtension;
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.export.external.proxy.X5ProxyWebViewClient;
import com.tencent.tbs.ad.plugin.AdPartnerHelper;
import com.tencent.tbs.ad.plugin.info.AdContent;
import com.tencent.tbs.ad.plugin.info.AdInfo;
import com.tencent.tbs.ad.plugin.report.AdStatManager;
import com.tencent.tbs.ad.plugin.rules.AdResourceLoader;
import com.tencent.tbs.ad.plugin.rules.JsEvaluatorHolder;
import com.tencent.tbs.ad.plugin.webview.AdPageManager;
import com.tencent.tbs.ad.plugin.webview.AdWebViewController;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.config.DefaultConfigurationManager;
import com.tencent.tbs.common.utils.TBSIntentUtils;
import com.tencent.tbsmtt.base.utils.DeviceUtilsF;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class AdWebViewAdapter {

  /**
   * Proxies the default client and sends ad page events back to the adapter. It holds the adapter
   * only through a weak reference, so each callback does nothing once the adapter has been
   * collected.
   */
  protected static class AdWebViewClient extends X5ProxyWebViewClient {

    private WeakReference<AdWebViewAdapter> adapterRef;

    /**
     * Set by initClient: true sends clicked links to QQ Browser, false sends them to the main web
     * view.
     */
    private boolean openInQb = false;

    AdWebViewClient(IX5WebViewClient client, AdWebViewAdapter adapter, boolean openInQb) {
      super(client);
      adapterRef = new WeakReference<AdWebViewAdapter>(adapter);
      this.openInQb = openInQb;
    }

    @Override
    public boolean shouldOverrideUrlLoading(IX5WebViewBase view, String url) {
      AdWebViewAdapter adapter = adapterRef.get();

      // Returning false lets the ad web view load the url itself when no adapter remains.
      if (adapter == null) return false;
      return (openInQb ? adapter.openInQQBrowser(view, url) : adapter.openInMainWebView(view, url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(IX5WebViewBase view, WebResourceRequest request) {
      // Delegates to the string form so both overloads take the same route.
      return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(IX5WebViewBase view, String url, Bitmap favicon) {
      AdWebViewAdapter adapter = adapterRef.get();

      if (adapter == null) return;
      // Clears both flags for the new load, so a stale loaded or error state cannot let the ad
      // show before this page finishes.
      adapter.adWebView.setPageLoaded(false);
      adapter.adWebView.setLoadError(false);
      AdStatManager.getInstance().report("AD_PAGE_STARTED", url, adapter.webView.getUrl());
    }

    @Override
    public void onPageFinished(IX5WebViewBase view, String url) {
      AdWebViewAdapter adapter = adapterRef.get();

      if (adapter != null) {
        adapter.adWebView.setPageLoaded(true);
        // Moves to StatusLoaded, which postBubbleHeight and refreshTopSplice need before they
        // measure or show the ad.
        adapter.setStatus(Status.StatusLoaded);


        // Measures the page height after five seconds, giving the ad content time to settle.
        adapter.postBubbleHeight(5000);
        adapter.onPageReady();

        AdStatManager.getInstance().report("AD_PAGE_FINISHED", url, adapter.webView.getUrl());
      }
    }

    @Override
    public void onReceivedError(IX5WebViewBase view, int errorCode, String description, String failingUrl) {
      AdWebViewAdapter adapter = adapterRef.get();

      // For any error code below 800, marks the ad as failed and hides it if it is showing.
      if (adapter != null && errorCode < 800) {

        adapter.setClientVisible(true);
      }
    }

    @Override
    public void onReceivedHttpError(IX5WebViewBase webView, WebResourceRequest request, WebResourceResponse errorResponse) {
      AdWebViewAdapter adapter = adapterRef.get();

      // Applies the same rule to HTTP status codes: below 800 the ad is marked failed and hidden
      // if shown.
      if (adapter != null && errorResponse.getStatusCode() < 800) {

        adapter.setClientVisible(true);
      }
    }
  }

  public static enum AdType {
    Unknown,
    Bubble,
    Splice,
    SpliceForQQ;
  }

  protected static enum Status {
    StatusNone,
    StatusDetect,
    StatusLoading,
    StatusLoaded,
    StatusShow,
    StatusHide,
    StatusClose;
  }

  /**
   * Ad height from AdInfo, defaulting to 200 until applyInfo runs.
   */
  protected int adHeight;
  protected int adStyle;

  protected AdWebViewController adController;
  protected AdWebView adWebView;
  protected String adUrl;
  protected boolean ready;
  protected Handler handler;
  protected IX5WebViewBase webView;
  protected Context context;
  protected int retryCount;
  protected String sourceTag;
  protected String statKey;

  /**
   * Placement code from AdInfo: 1 anchors the ad at the bottom and 2 at the top.
   */
  protected int position;

  /**
   * Position last applied to the layout, so refreshTopSplice changes gravity only when position
   * changes.
   */
  protected int lastPosition;
  /**
   * Only AdType.Bubble is checked here, in hideAd.
   */
  protected AdType type;
  protected Status status;

  protected boolean initialized;
  protected boolean portrait;

  private ImageView closeButton;

  /**
   * Width, y, content height and splice height from the last applied layout. The refresh methods
   * compare against these to skip layouts that would change nothing.
   */
  private int lastWidth;

  private int lastY;
  private int lastAdHeight;

  /**
   * Also non-zero while the ad has taken a top margin from the main view, which tells hideAd to
   * give it back.
   */
  private int lastSpliceHeight;
  /**
   * From AdInfo: 1 opens links in QQ Browser, and 0 or 2 opens them in the main web view for the
   * styles that check it.
   */
  private int loadMode;

  public AdWebViewAdapter(Context context, IX5WebViewBase webview, AdWebViewController controller) {
    this.initialized = false;
    this.closeButton = null;
    this.lastWidth = 0;
    this.lastY = 0;
    this.lastPosition = 0;
    this.lastAdHeight = 0;
    this.lastSpliceHeight = 0;
    this.adStyle = 0;
    this.statKey = null;
    this.adUrl = null;
    this.adHeight = 200;
    this.position = 0;
    this.sourceTag = null;
    this.retryCount = 0;
    this.ready = false;
    this.type = AdType.Unknown;
    this.handler = null;
    this.portrait = false;
    this.webView = webview;
    this.context = context;
    this.adWebView = new AdWebView(context, this);
    this.adController = controller;
    this.loadMode = 0;
  }

  public AdWebViewAdapter(Context context, AdInfo info, IX5WebViewBase webview, AdWebViewController controller) {
    this.initialized = false;
    this.closeButton = null;
    this.lastWidth = 0;
    this.lastY = 0;
    this.lastPosition = 0;
    this.lastAdHeight = 0;
    this.lastSpliceHeight = 0;
    this.adStyle = 0;
    this.statKey = null;
    this.adUrl = null;
    this.adHeight = 200;
    this.position = 0;
    this.sourceTag = null;
    this.retryCount = 0;
    this.ready = false;
    this.type = AdType.Unknown;
    this.handler = null;
    this.portrait = false;
    this.webView = webview;
    this.context = context;
    this.adWebView = new AdWebView(context, this);
    this.adController = controller;
    this.status = Status.StatusNone;

    // The order matters: applyInfo must run first because start reads adStyle and initClient reads
    // both adStyle and loadMode.
    applyInfo(info);
    init();
    start();
    initClient();
  }

  /**
   * Copies the AdInfo values, passing the ad url through AdResourceLoader.resolveUrl before
   * storing it.
   */
  private void applyInfo(AdInfo info) {
    this.adStyle = info.getAdStyle();
    this.adUrl = AdResourceLoader.resolveUrl(info.getAdUrl());
    this.statKey = info.getStatKey();
    this.adHeight = info.getAdHeight();
    this.position = info.getPosition();
    this.loadMode = info.getLoadMode();
  }

  public void update(AdInfo info) {
    applyInfo(info);

    // Detection is the one status that can leave StatusClose, so an update reopens a closed
    // adapter.
    setStatus(Status.StatusDetect);

    // The literal adUrl "0" closes the adapter straight after the detect reset. Any other url
    // leaves it in StatusDetect.
    if ("0".equals(adUrl)) {
      setStatus(Status.StatusClose);
    }

    // Forces a fresh page load to finish before refreshTopSplice will show the ad again.
    adWebView.setPageLoaded(false);
  }

  protected void init() {
  }

  public AdWebView getAdWebView() {
    return adWebView;
  }

  public void onPrepare() {
  }

  // Once closed, only a new detection may change the status again.
  protected void setStatus(Status status) {
    // Setting the same status is a no-op. For example, Close to Show is ignored, while Close to
    // Detect is accepted.
    if (this.status != status) {
      if (this.status != Status.StatusClose || status == Status.StatusDetect) {
        this.status = status;
      }
    }
  }

  private void start() {
    // Gives subclasses their prepare hook before the close button is built.
    onPrepare();
    bindClose(adStyle);
  }

  // Chooses where clicked links open, depending on the ad style and load mode.
  private void initClient() {
    // For example, style 8 with loadMode 1 gets the QQ Browser client, and style 8 with loadMode 2
    // gets the main one. Any other style or load mode binds no client here.
    switch (adStyle) {
      case 1:
      case 2:
      case 32:
        bindMainClient();
        break;
      case 4:
      case 8:
      case 132:
      case 136:
        if (loadMode == 1) {
          bindQbClient();
          return;
        } else if (loadMode == 2 || loadMode == 0) {
          bindMainClient();
        }
    }
  }

  protected void initLayout() {
    adWebView.setFloating(true);
    adWebView.setEmbedded(false);
    adWebView.setBackgroundColor(Color.TRANSPARENT);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    lp.leftMargin = 0;
    lp.topMargin = 0;
    adWebView.setLayoutParams(lp);
    adWebView.setFocusableInTouchMode(true);

    FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    // Position 1 pins the ad to the bottom; position 2, or a subclass whose isTop is true, pins it
    // to the top. Other values keep the default gravity.
    if (position == 1) {
      alp.gravity = Gravity.BOTTOM;
    } else if (position == 2 || isTop()) {
      alp.gravity = Gravity.TOP;
    }

    // The ad is attached only when the main view sits in a FrameLayout, and addView applies alp as
    // its layout params.
    if (webView.getView().getParent() instanceof FrameLayout) {
      ((FrameLayout) webView.getView().getParent()).addView(adWebView, alp);
    }
    adWebView.setVisibility(View.INVISIBLE);

    Configuration config = context.getResources().getConfiguration();

    // Only turns portrait on; a landscape configuration leaves the flag unchanged.
    if (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT) setOrientationPortrait(true);
    lastPosition = position;
  }

  protected boolean isTop() {
    return false;
  }

  protected void initSplice() {
    adWebView.setEmbedded(true);
    adWebView.setFloating(false);

    // Places the ad right below the main page content. For example, content height 2000 at scale
    // 1.5 gives y 3000.
    int newADWebViewY = (int) (adController.getContentHeight() * adController.getScale());
    int newADWebViewW = webView.getView().getWidth();

    AbsoluteLayout.LayoutParams al = new AbsoluteLayout.LayoutParams(webView.getView().getWidth(), AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, newADWebViewY);
    int heightX5WebViewAD = (int) (adWebView.getContentHeight() * adWebView.getScale());
    ((ViewGroup) webView.getView()).addView(adWebView, al);
    lastY = newADWebViewY;
    lastWidth = newADWebViewW;
    lastAdHeight = (int) (adWebView.getContentHeight() * adWebView.getScale());
    adWebView.setHostWebView(webView);
    adWebView.setFocusableInTouchMode(true);
    // Reserves over-scroll room in the main view for the ad's scaled content height, as read
    // before the view was attached.
    setMaxOverScrollY(heightX5WebViewAD);
    adWebView.setVisibility(View.INVISIBLE);
  }

  private void setClientVisible(boolean visible) {
    // Sets the load error flag and hides a showing ad. The error flag also stops height posts and
    // showing.
    adWebView.setLoadError(visible);

    if (visible && status == Status.StatusShow) {
      hideAd();
    }
  }

  private boolean openInQQBrowser(IX5WebViewBase view, String url) {
    String packageName = context.getApplicationInfo().packageName;

    // When QQ Browser cannot open the url, a deep link goes to the system and any other url loads
    // in the main web view.
    if (!TBSIntentUtils.openUrlInQQBrowserWithReport(context, url, "ad", packageName, sourceTag, new Point(0, 0), new Point(0, 0))) {
      if (AdResourceLoader.isDeepLink(url)) {
        AdResourceLoader.openDeepLink(view.getView().getContext(), url);
      } else {
        webView.loadUrl(url);
      }
    }

    // The ad always hides and counts the click, and returning true stops the ad web view from
    // navigating itself.
    hideAd();
    X5CoreBeaconUploader.getInstance(context).userBehaviorStatistics(AdResourceLoader.getClickStatPrefix(adStyle, position) + statKey);
    return true;
  }

  private boolean openInMainWebView(IX5WebViewBase view, String url) {

    if (url == null) {
      return false;
    }

    // Bridge urls are consumed without loading or reporting.
    if (url.startsWith("jsbridge")) {
      return true;
    } else {
      AdStatManager.getInstance().reportWithExtra("NATIVE_AD_CLICK", url, webView.getUrl(), "mKey=" + statKey);
      X5CoreBeaconUploader.getInstance(context).userBehaviorStatistics(AdResourceLoader.getClickStatPrefix(adStyle, position) + statKey);

      // QB scheme urls are handed to AdResourceLoader only in QB mode; if that fails, they fall
      // through to the later branches.
      if (DefaultConfigurationManager.getInstance().isQbMode() && (url.startsWith("mttbrowser://") || url.startsWith("qb://"))) {
        if (AdResourceLoader.openQbUrl(context, url)) {
          return true;
        }
      }

      // Video detail urls first try a native detail view placed in the main view's parent, and
      // then a deep link.
      if (url.contains("tbsad.video.advideodetail") || url.contains("qb://video/advideodetail")) {
        View customView = AdPartnerHelper.openVideoDetail(context, url, (ViewGroup) webView.getView().getParent());

        if (customView != null) {
          return true;
        }

        if (AdResourceLoader.isDeepLink(url)) {
          AdResourceLoader.openDeepLink(context, url);
          return true;
        }
      }

      // Records the navigation before the main web view loads the url. Every non-null url ends
      // with true.
      AdPageManager.getInstance().recordNavigation(webView);
      webView.loadUrl(url);
    }

    return true;
  }

  private void bindQbClient() {
    IX5WebViewClient oldClient = AdResourceLoader.getDefaultWebViewClient();
    // Wraps the default client, so events the adapter does not handle keep their default
    // behaviour.
    adWebView.setWebViewClient(new AdWebViewClient(oldClient, this, true));
  }

  protected void bindMainClient() {
    IX5WebViewClient oldWebViewClient = AdResourceLoader.getDefaultWebViewClient();
    adWebView.setWebViewClient(new AdWebViewClient(oldWebViewClient, this, false));
  }

  protected void refreshCloseButton() {
    initCloseButton();
  }

  private void initCloseButton() {
    // The scale is truncated to an int, so a scale below 1 gives a zero-size button. Placement
    // comes from the right gravity.
    int width = (int) adWebView.getScale() * 30;

    if (closeButton == null) {
      closeButton = new ImageView(context);

      Drawable drawable = AdResourceLoader.getDrawable("x5_close_ad_x");
      AdResourceLoader.setDrawable(closeButton, drawable);
      // The button is created and added once; later calls only resize it.
      adWebView.addView(closeButton);

      FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(width, width);
      alp.gravity = Gravity.RIGHT;
      closeButton.setLayoutParams(alp);
      closeButton.setVisibility(View.VISIBLE);
    } else {
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);
      layoutParams.gravity = Gravity.RIGHT;
      closeButton.setLayoutParams(layoutParams);
    }

  }

  /**
   * Returns the button's bounds within the ad view, or an empty Rect before the button exists or
   * if reading them throws.
   */
  public Rect getCloseRect() {
    if (closeButton == null) {
      return new Rect();
    }

    try {
      return new Rect(closeButton.getLeft(), closeButton.getTop(), closeButton.getRight(), closeButton.getBottom());
    } catch (Exception e) {
      return new Rect();
    }
  }

  private void bindClose(int style) {
    // refreshCloseButton must leave closeButton non-null, because the listener is attached right
    // after it.
    refreshCloseButton();
    closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        hideAd();
      }
    });
  }

  public void onPageReady() {
  }

  protected void refreshBottomSplice() {
    if (status == Status.StatusClose) return;

    // The ad's y is the scaled bottom of the main content and its height the scaled bubble height.
    // For example, bubble height 100 at scale 2 gives 200 pixels.
    int newADWebViewY = (int) (adController.getContentHeight() * adController.getScale());
    int newADWebViewW = webView.getView().getWidth();
    int newADWebViewH = (int) (adWebView.getContentHeight() * adWebView.getScale());

    int heightX5WebViewAD = (int) (adController.getBubbleAdWebViewHeight() * adWebView.getScale());
    // A negative height closes the ad for good, and zero means no height has been reported yet, so
    // the layout is left alone.
    if (heightX5WebViewAD < 0) {
      hideAd();
      setStatus(Status.StatusClose);
    } else {
      if (heightX5WebViewAD == 0) return;

      // Relayouts and resets over-scroll room only when one of the four cached values changed.
      if (lastY != newADWebViewY || lastWidth != newADWebViewW || lastAdHeight != newADWebViewH || lastSpliceHeight != heightX5WebViewAD) {
        AbsoluteLayout.LayoutParams al = new AbsoluteLayout.LayoutParams(newADWebViewW, heightX5WebViewAD, 0, newADWebViewY);
        adWebView.setLayoutParams(al);
        adWebView.requestLayout();
        lastY = newADWebViewY;
        lastWidth = newADWebViewW;
        lastAdHeight = newADWebViewH;
        lastSpliceHeight = heightX5WebViewAD;
        refreshCloseButton();
        setMaxOverScrollY(heightX5WebViewAD);

      }
    }
  }

  protected int getSpliceHeight() {
    int height = adController.getBubbleAdWebViewHeight();

    // Clamps the reported height to the ad's content height and measures again after 10 ms. For
    // example, reported 300 and content 250 returns 250 and posts a new measurement.
    if (height > adWebView.getContentHeight()) {
      height = adWebView.getContentHeight();
      postBubbleHeight(10);
    }

    return height;
  }

  private void applyLayoutParams(FrameLayout.LayoutParams lp) {
    // In QB mode with a browser host, the ad starts below the host's title bar.
    if (DefaultConfigurationManager.getInstance().isQbMode() && JsEvaluatorHolder.getBrowserHost() != null) {
      lp.topMargin = JsEvaluatorHolder.getBrowserHost().getTitleHeight(webView);
    }
    adWebView.setLayoutParams(lp);
    refreshCloseButton();
  }

  private void setMainTopMargin(int topMargin) {
    // Casts the main view's params to FrameLayout params, so the main view must sit in a
    // FrameLayout. Bottom gravity plus the margin pushes its content down.
    FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) webView.getView().getLayoutParams();
    alp.gravity = Gravity.BOTTOM;
    alp.topMargin = topMargin;
    webView.getView().setLayoutParams(alp);
  }

  private void refreshTopHeight(int height) {
    // Takes the margin only while shown, and skips it when the height is unchanged.
    if (status == Status.StatusShow) {
      if (lastSpliceHeight == height) {
        return;
      }

      lastSpliceHeight = height;
      setMainTopMargin(height);
    }
  }

  protected void refreshTopSplice() {
    if (status == Status.StatusClose) return;
    boolean needUpdate = false;

    FrameLayout.LayoutParams alp = (FrameLayout.LayoutParams) adWebView.getLayoutParams();
    int newADWebViewWidth = webView.getView().getWidth();
    int spliceHeight = getSpliceHeight();
    // The splice height is in content units and is scaled to pixels for the layout.
    int newADWebViewHeight = (int) (spliceHeight * adWebView.getScale());

    if (newADWebViewHeight < 0) {
      hideAd();
      setStatus(Status.StatusClose);
    } else {
      adWebView.setAdHeight(spliceHeight);

      if (newADWebViewWidth != alp.width) {
        alp.width = newADWebViewWidth;
        needUpdate = true;
      }

      // A zero height keeps the previous layout height instead of collapsing the ad.
      if (newADWebViewHeight != 0) {
        if (newADWebViewHeight != alp.height) {
          alp.height = newADWebViewHeight;
          needUpdate = true;
        }
      }

      // A position other than 1 or 2 keeps the current gravity but still triggers a layout update.
      if (lastPosition != position) {
        if (position == 1) {
          alp.gravity = Gravity.BOTTOM;
        } else if (position == 2) {
          alp.gravity = Gravity.TOP;
        }

        lastPosition = position;
        needUpdate = true;
      }

      if (needUpdate) {
        applyLayoutParams(alp);
      }

      // Shows the ad only after a finished load with no error and a height over 10 pixels.
      if (status == Status.StatusLoaded && !adWebView.hasLoadError() && adWebView.isPageLoaded()) {
        if (newADWebViewHeight > 10) {
          showAd();
        }
      }

      // Runs after a possible showAd, so a newly shown top ad takes its margin in the same pass.
      refreshTopHeight(newADWebViewHeight);
    }
  }

  // Shows the ad only if the main page carries the error page marker.
  private void checkErrorPage() {
    AdResourceLoader.evaluateJavascript(webView, null, "javascript:(function(){return window.errorpagexyx;})();", new ValueCallback<String>() {

      @Override
      public void onReceiveValue(String value) {
        handleValue(value);
      }

      public void handleValue(String value) {

        // The script result is compared in its quoted form; any other value, including a missing
        // marker, hides the ad and counts a no-flag event.
        if ("\"flag\"".equalsIgnoreCase(value)) {
          adWebView.setVisibility(View.VISIBLE);
        } else {
          hideAd();
          X5CoreBeaconUploader.getInstance(context).userBehaviorStatistics(AdResourceLoader.getStatPrefix(adStyle, position) + statKey + "_noflag");
        }
      }
    });
  }

  protected boolean showAd() {
    boolean shown = false;

    if (adWebView == null) return shown;

    // Acts only when the ad is not already visible, so a repeat call returns false.
    if (adWebView.getVisibility() != View.VISIBLE) {
      setStatus(Status.StatusShow);
      // For this stat key, visibility is decided later by checkErrorPage, yet the method still
      // reports it as shown.
      if ("qb_loadErrorPage".equals(statKey)) {
        checkErrorPage();
      } else {
        adWebView.setVisibility(View.VISIBLE);
      }
      shown = true;
    }

    return shown;
  }

  public boolean hideAd() {
    boolean shown = false;

    // A closed adapter stays closed, because setStatus ignores Hide after Close.
    setStatus(Status.StatusHide);
    // A floating ad gives the main web view back the top margin that it took.
    if (type == AdType.Bubble && lastSpliceHeight != 0) {
      setMainTopMargin(0);
    }
    lastSpliceHeight = 0;
    adWebView.setPageLoaded(false);

    if (adWebView == null) {
      return shown;
    }
    if (adWebView.getVisibility() != View.INVISIBLE) {
      // Only the handler's posts are cleared here; height posts on the content view are blocked by
      // the status check instead.
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
      adWebView.setVisibility(View.INVISIBLE);
      shown = true;
    }

    return shown;
  }

  public void setShown(boolean shown) {
    if (shown) {
      showAd();
    } else {
      hideAd();
    }
  }

  protected void setOrientationPortrait(boolean portrait) {
    this.portrait = portrait;
  }

  // Tells the main X5 web view, through reflection, how much room the spliced ad needs.
  protected void setMaxOverScrollY(int maxOverScrollY) {
    if (adWebView.hasLoadError()) {
      maxOverScrollY = 0;
    }

    // Converts to the main view's units. For example, density 3, height 600 and controller scale 2
    // give 900. A load error reserves nothing.
    maxOverScrollY = (int) (DeviceUtilsF.getDensity() * maxOverScrollY / adController.getScale());
    try {
      IX5WebSettingsExtension settingsExtension = webView.getX5WebViewExtension().getSettingsExtension();

      if (settingsExtension != null) {
        // The setter is found by reflection on the runtime class, and any failure leaves the main
        // view unchanged.
        Method method = Class.forName(settingsExtension.getClass().getName()).getMethod("setSplicedNativeAdHeight", new Class[] {int.class});

        if (method != null) {
          method.setAccessible(true);
          method.invoke(settingsExtension, maxOverScrollY);
        }
      }
    } catch (Throwable e) {
      return;
    }
  }

  public void onOverScroll(int y) {

  }

  public void onSnapshot(Bitmap snapshotBitmap, boolean firstScreen, boolean lastScreen, boolean longScreen, float screenLeftTopX, float screenLeftTopY) {

  }

  public void release() {
    // Pending posts are cleared before the ad view is destroyed; the closed status makes a pending
    // height post on the content view skip it.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    setStatus(Status.StatusClose);

    if (adWebView != null) {
      adWebView.destroy();
    }
  }

  private void postBubbleHeight(int delay) {
    if (adWebView == null || adWebView.getContentView() == null) return;

    adWebView.getContentView().postDelayed(new Runnable() {

      @Override
      public void run() {
        // The ordinal check allows only Loaded, Show and Hide, since Close is excluded explicitly.
        if (adWebView != null && status != Status.StatusClose && status.compareTo(Status.StatusLoaded) >= 0 && !adWebView.hasLoadError()) {
          adWebView.loadUrl("javascript:bubbleAdJs.setWvHeight(document.body.clientHeight)");
        }
      }

    }, delay);
  }

  public boolean shouldIntercept(int key) {
    return false;
  }

  public void setTouchEnabled(boolean enabled) {
    if (adWebView != null) {
      adWebView.setTouchEnabled(enabled);
    }
  }

  public void setClickable(boolean clickable) {
    if (adWebView != null) {
      adWebView.setAdClickable(clickable);
    }
  }

  public void setScrollable(boolean scrollable) {
    if (adWebView != null) {
      adWebView.setScrollEnabled(scrollable);
    }
  }

  public void addJsInterface(Object obj, String name) {
    if (adWebView != null && adWebView.getWebView() != null) {
      adWebView.getWebView().addJavascriptInterface(obj, name);
    }
  }

  protected void loadAd() {
    // Pending content from the controller takes priority over loading the ad url directly.
    AdContent content = adController.takePendingAd();

    if (content != null && !TextUtils.isEmpty(content.getData())) {
      String mimeType = content.getMimeType();
      String encoding = content.getEncoding();

      if (mimeType == null) {
        mimeType = "text/html";
      }

      // adUrl serves as both base url and history url, so relative links in the inline data
      // resolve against it.
      adWebView.loadDataWithBaseURL(adUrl, content.getData(), mimeType, encoding, adUrl);
      adWebView.setHostUrl(webView.getUrl());
      AdStatManager.getInstance().report("AD_PAGE_LOADED", adUrl, webView.getUrl());
    } else {
      adWebView.loadUrl(adUrl);
      adWebView.setHostUrl(webView.getUrl());
      AdStatManager.getInstance().report("AD_PAGE_LOADED", adUrl, webView.getUrl());
    }

    // Marked as loading after the request is issued; onPageStarted and onPageFinished drive the
    // later states.
    setStatus(Status.StatusLoading);
  }
}
