/*
 * Shows a coupon-style overlay on top of the portrait screen ad. Static helpers draw a new bitmap
 * from a background, a circle-cropped icon and two centred text lines. prepareShow uses a bitmap
 * as the background of a centred container with a label and puts the close button below it. The
 * layout then follows the inherited mode, and the overlay is shown only if the anchor view is
 * already attached.
 */
package com.tencent.tbs.ad.plugin.screenad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.common.resources.TBSResources;
import com.tencent.tbscommon.utils.LogUtils;

import java.util.ArrayList;

/**
 * Layout and logic for coupon screen ad.
 */
@SuppressLint("ViewConstructor")
public class CouponScreenAdView extends PortraitScreenAdView {
    private TextView adLabel;
    private View anchorView;

    /**
     * The anchor is kept here as well as passed to the parent, because buildLayout checks whether
     * it is attached before showing.
     */
    public CouponScreenAdView(Context context, int position, ArrayList<UgDataItem> items, View anchorView) {
        super(context, position, items, anchorView);
        this.anchorView = anchorView;
    }

    /**
     * Returns null if either input bitmap is null, if the circle crop fails, or if any error
     * occurs while drawing, including running out of memory. The caller gets a new bitmap the size
     * of the background and the inputs are not changed.
     */
    public static Bitmap combineBitmap(Context context, Bitmap background, Bitmap icon, String title, String description) {
        if (background == null || icon == null) {
            return null;
        }

        int bgWidth = background.getWidth();
        int bgHeight = background.getHeight();
        int centerX = bgWidth / 2;
        // Example: a 720x1280 background gives centerX 360 and centerY 1280/4-15 = 305.
        int centerY = bgHeight / 4 - 15;

        //create a new bitmap
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);

            // create a canvas where we can draw on
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(background, 0, 0, null);

            Bitmap circleIcon = generateCircleIcon(icon);
            if (circleIcon != null) {
                // The icon is scaled into a fixed 200-pixel square centred at (centerX, centerY);
                // with the example it covers x 260 to 460 and y 205 to 405, whatever the icon's
                // own size.
                canvas.drawBitmap(circleIcon, null, new Rect(centerX - 100, centerY - 100, centerX + 100, centerY + 100), null);
                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(ScreenAdMediator.dpToPx(context, 16));
                textPaint.setTextAlign(Paint.Align.CENTER);
                // The title baseline sits 60 px below the icon's bottom, at centerY+160 (465 in
                // the example); the description below goes to centerY+240 (545), in a larger text
                // size.
                canvas.drawText(title, centerX, centerY + 100 + 60, textPaint);

                textPaint.setTextSize(ScreenAdMediator.dpToPx(context, 18));
                canvas.drawText(description, centerX, centerY + 100 + 100 + 40, textPaint);

                canvas.save();
                canvas.restore();
                LogUtils.d("ScreenAdViewCoupon", "combineBitmap: dana new bitmap.width=" + bitmap.getWidth() + " height=" + bitmap.getHeight());
            } else {
                // A failed crop discards the partly drawn result so callers see null.
                bitmap = null;
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        } catch (Throwable e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * The input must be non-null; combineBitmap checks this first. The icon is copied, then an
     * anti-aliased oval filling the full bounds is drawn on a second bitmap. Drawing that oval
     * over the copy with DST_IN keeps the icon's pixels only where the oval is opaque, so a square
     * icon becomes a circle and a non-square one an ellipse. Returns null on any error.
     */
    public static Bitmap generateCircleIcon(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // create a bitmap
        Bitmap circleIcon = null;
        try {
            circleIcon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // create a canvas where we can draw on
            Canvas canvas = new Canvas(circleIcon);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // a temp bitmap to save a circle
            Bitmap destBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // create a canvas where we can draw on
            Canvas newCanvas = new Canvas(destBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            newCanvas.drawOval(new RectF(0, 0, width, height), paint);
            // Resetting clears the anti-alias flag before the transfer mode is set for the masking
            // draw.
            paint.reset();
            paint.setFilterBitmap(false);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(destBitmap, 0, 0, paint);

            canvas.save();
            canvas.restore();
            LogUtils.d("ScreenAdViewCoupon", "generateCircleIcon: dana width=" + circleIcon.getWidth() + " height=" + circleIcon.getHeight());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            circleIcon = null;
        } catch (Throwable e) {
            e.printStackTrace();
            circleIcon = null;
        }
        return circleIcon;
    }

    /**
     * Closing needs no confirmation here and goes straight to dismiss.
     */
    @Override
    public void onCloseRequested() {
        dismiss();
    }

    @Override
    public void prepareShow(Bitmap bitmap) {
        LogUtils.d("ScreenAdViewPortrait", "prepareShow: dana view.toString=" + toString());
        buildLayout(bitmap);
    }

    /**
     * 根据需要布局view对应的portrait/landscape布局
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void buildLayout(Bitmap bitmap) {
        // View.generateViewId needs API 17, which matches the TargetApi annotation; the ids are
        // needed so the close button can be placed relative to the container.
        adContainer = new RelativeLayout(getContext());
        adContainer.setBackground(new BitmapDrawable(bitmap));
        adContainer.setId(generateViewId());
        // Ad label on top-left
        adLabel = new TextView(getContext());
        adLabel.setText("\u5e7f\u544a");
        adLabel.setTextColor(Color.LTGRAY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((RelativeLayout) adContainer).addView(adLabel, params);

        // Close buttons for both layout.
        closeButton = new ImageView(getContext());
        Drawable closeBtn = TBSResources.getDrawable("operation_coverview_close_btn");
        closeButton.setBackgroundDrawable(closeBtn);
        closeButton.setId(generateViewId());

        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adLayoutParams.addRule(CENTER_IN_PARENT);
        // The container is centred in this overlay and the close button is placed directly below
        // it, using the container's id.
        addView(adContainer, adLayoutParams);

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.BELOW, adContainer.getId());
        closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(closeButton, closeParams);

        // When mode is 1, a translucent dark backdrop is added and the landscape layout is
        // applied; any other value gets the portrait layout.
        if (mode == 1) {
            setBackgroundColor(0x99000000);
            layoutLandscape(adContainer, closeButton);
        } else {
            layoutPortrait(adContainer, closeButton);
        }

        // If the anchor is missing or not yet attached, the views are built but the overlay is not
        // shown.
        if (anchorView != null && anchorView.getParent() != null) {
            show();
        }
    }
}
