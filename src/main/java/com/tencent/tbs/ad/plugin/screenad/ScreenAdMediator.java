/*
 * Chooses and builds the screen ad view for the first ad item and forwards the host's draw,
 * visibility and hide calls to it. prepareShow sets visible and starts async image loads. Coupon
 * styles load an icon and a background, count arrivals in imageCount and combine them into a
 * CouponScreenAdView once both are in; other styles load one image and pick a portrait or
 * landscape view by its shape. The volatile visible flag, cleared by hide, stops a view from being
 * built when an image arrives after hiding.
 */
package com.tencent.tbs.ad.plugin.screenad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.tbs.ad.plugin.MTT.UgDataComm;
import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.ad.plugin.display.ScreenAdHost;
import com.tencent.tbs.ad.plugin.download.ImageLoader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbscommon.utils.LogUtils;

import java.util.ArrayList;

public final class ScreenAdMediator implements ScreenAdHost {
    private Context context;
    private BaseScreenAdView adView;
    private volatile boolean visible = false;
    private int position;
    private ArrayList<UgDataItem> adItems;
    private View rootView;
    private int imageCount = 0;
    private Bitmap backgroundBitmap = null;
    private Bitmap iconBitmap = null;

    public ScreenAdMediator (Context context, int position, ArrayList<UgDataItem> items, View root) {
        this.context = context;
        this.position = position;
        this.adItems = items;
        this.rootView = root;
    }

    /**
     * Adds 0.5 before truncating: with density 3, 16 dp gives 48 + 0.5 = 48.5, cast to 48.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.adView != null) {
            this.adView.draw(canvas);
        }
    }

    @Override
    public boolean isShowing() {
        if (this.adView != null) {
            return this.adView.isShown();
        }

        return false;
    }

    @Override
    public void hide() {
        // Clearing visible first also stops any image still loading from creating a view later.
        visible = false;
        LogUtils.d("ScreenAdViewMediator", "hide:ad");
        if (this.adView != null) {
            this.adView.onCloseRequested();
        }
    }

    public void prepareShow() {
        visible = true;
        // Only the first item is used; an empty list shows nothing.
        if (adItems == null || adItems.isEmpty() || adItems.get(0) == null) {
            return;
        }
        UgDataComm commData = adItems.get(0).dataComm;
        if (commData == null || commData.uiStyle == null) {
            return;
        }
        LogUtils.d("ScreenAdViewMediator", "prepareShow: jdoe ad UIType=" + commData.uiStyle.uiType);
        // UI types 22 and 23 are coupon ads built from an icon and a background image
        if (commData.uiStyle.uiType == 22 || commData.uiStyle.uiType == 23) {
            // Without an icon URL in extInfo nothing is loaded, so nothing is shown.
            if (commData.extInfo != null && commData.extInfo.containsKey("iconurl")) {
                // Each prepareShow counts its own two images.
                setImageCount(0);
                String iconUrl = commData.extInfo.get("iconurl");
                ImageLoader.getInstance().loadImage(iconUrl, new ValueCallback<Bitmap>() {
                    @Override
                    public void onReceiveValue(Bitmap bitmap) {
                        LogUtils.d("ScreenAdViewMediator", "prepareShow: onReceiveValue: jdoe coupon ad icon image loaded and callback");
                        iconBitmap = bitmap;
                        onImageReady(iconBitmap);
                    }
                });
                // Both loads run at once and may finish in either order; the second callback to
                // arrive triggers the combine.
                ImageLoader.getInstance().loadImage(getCouponBackgroundUrl(), new ValueCallback<Bitmap>() {
                    @Override
                    public void onReceiveValue(Bitmap bitmap) {
                        LogUtils.d("ScreenAdViewMediator", "prepareShow: onReceiveValue: jdoe coupon ad background image loaded and callback");
                        backgroundBitmap = bitmap;
                        onImageReady(backgroundBitmap);
                    }
                });
            }
        } else if (commData.images != null && !commData.images.isEmpty() && (commData.images.get(0) != null && commData.images.get(0).url != null)) {
            ImageLoader.getInstance().loadImage(commData.images.get(0).url, new ValueCallback<Bitmap>() {
                @Override
                public void onReceiveValue(Bitmap bitmap) {
                    LogUtils.d("ScreenAdViewMediator", "prepareShow: onReceiveValue: jdoe screen ad image loaded and callback");
                    // The ad was hidden before the load finished, or the load failed, so no view
                    // is created.
                    if (!visible || bitmap == null) {
                        return;
                    }

                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    LogUtils.d("ScreenAdViewMediator", "prepareShow: onReceiveValue: jdoe screen ad image loaded and callback image width=" + width + " height=" + height);
                    // Example: a 720x1280 image is taller than wide, so it gets the label and the
                    // portrait view; a square or wide image gets the landscape view.
                    if (height > width) {
                        bitmap = PortraitScreenAdView.addLabel(bitmap, "广告");
                        adView = new PortraitScreenAdView(context, position, adItems, rootView);
                    } else {
                        adView = new LandscapeScreenAdView(context, position, adItems, rootView);
                    }
                    adView.prepareShow(bitmap);
                }
            });
        }
    }

    private void onImageReady(Bitmap bitmap) {
        // A null bitmap is not counted, so if either image fails the count never reaches 2 and no
        // coupon view is made.
        if (bitmap == null) {
            return;
        }
        LogUtils.d("ScreenAdViewMediator","onImageReady image width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
        setImageCount(getImageCount() + 1);
        // wait for both the icon and the background image
        if (getImageCount() < 2) {
            return;
        }
        // The combine runs even when hidden; visible only controls whether the view is then
        // created.
        bitmap = CouponScreenAdView.combineBitmap(context,backgroundBitmap, iconBitmap, adItems.get(0).dataComm.title, adItems.get(0).dataComm.description);
        if (visible && bitmap != null) {
            adView = new CouponScreenAdView(context, position, adItems, rootView);
            adView.prepareShow(bitmap);
        }
    }

    private String getCouponBackgroundUrl() {
        // The background URL comes from a cloud string setting, with a built-in default when the
        // setting is absent.
        return PublicSettingManager.getInstance().getCloudStringSwitch("SCREEN_AD_COUPON_BACKGROUND_URL", "https://res.example/ad/image/coupon_portrait.png");
    }

    private int getImageCount() {
        return imageCount;
    }

    private void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }
}
