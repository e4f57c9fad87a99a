/*
 * Provides the shared behaviour of a full-screen ad overlay; subclasses build the layout in
 * prepareShow and fill adContainer, closeButton and hostView before calling show. show appends the
 * overlay as the top child of hostView, takes focus, wires the clicks and reports exposure.
 * Reporting reads only the first item's adInfo.reportUrls: the list under key 2 is sent on
 * exposure and the list under key 3 on click. A click on the container reports and dismisses, the
 * close button only dismisses, and two back presses in a row also dismiss.
 */
package com.tencent.tbs.ad.plugin.screenad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.ad.plugin.event.AdEventTracker;
import com.tencent.tbs.ad.plugin.report.StatUploader;
import com.tencent.tbscommon.utils.LogUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Base layout and logic for screen ad view.
 */
public abstract class BaseScreenAdView extends RelativeLayout {
    private Context context;
    protected ImageView closeButton = null;
    protected View adContainer = null;
    protected ArrayList<UgDataItem> items;
    protected int position;
    protected View hostView = null;
    /**
     * After show, this is the child count of hostView including this overlay.
     */
    protected int childIndex = 0;
    /**
     * Counts consecutive back presses; any other key resets it to zero.
     */
    private int backPressCount = 0;
    /**
     * Ensures exposure stats are sent at most once per instance.
     */
    private boolean exposed = false;

    public BaseScreenAdView(Context context, int position, ArrayList<UgDataItem> items) {
        super(context);
        this.context = context;
        this.position = position;
        this.items = items;
    }

    /**
     * Rounds to the nearest pixel; for example, with density 2.0, 16 dp gives 16*2+0.5 = 32.5,
     * which casts to 32.
     */
    protected int dpToPx(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Perform click action when click event is triggered.
     */
    protected void handleClick() {
        // Expects a non-empty list whenever items is non-null, because index 0 is read directly.
        // The overlay is dismissed even when there is no ad info to report.
        if (items != null && items.get(0) != null && items.get(0).adInfo != null) {
            AdEventTracker.getInstance().onAdClicked(position, items.get(0).adInfo.adId);
            Map<Integer, ArrayList<String>> stats = items.get(0).adInfo.reportUrls;
            if (stats != null && stats.containsKey(3)) {
                StatUploader.sendHttpStats(stats.get(3));
            }
        }
        dismiss();
        LogUtils.d("BaseScreenAdView", "doClick");
    }

    /**
     * Destroy the ad view using remove operation.
     */
    protected void dismiss() {
        // The overlay is hidden first, so it disappears even if removal fails. The dismissed event
        // fires only while a parent exists, so after a successful removal a second dismiss does
        // not report again.
        setVisibility(GONE);
        if (getParent() != null) {
            try {
                ((FrameLayout) getParent()).removeView(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AdEventTracker.getInstance().onAdDismissed(position);
        }
    }

    /**
     * Report associated stat after expose user to the ad.
     */
    protected void reportExposure() {
        // Exposure is only marked as sent when ad info exists, so a later call can still report
        // once the data is present.
        if (exposed) {
            return;
        }
        if (items != null && items.get(0) != null && items.get(0).adInfo != null) {
            exposed = true;
            LogUtils.d("BaseScreenAdView", "doExposure");
            Map<Integer, ArrayList<String>> stats = items.get(0).adInfo.reportUrls;
            if (stats != null && stats.containsKey(2)) {
                StatUploader.sendHttpStats(stats.get(2));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d("BaseScreenAdView", "onKeyDown:" + keyCode + " action:" + event.getAction());
        boolean ret = false;
        // Back presses are always consumed. The first press only counts, and the second
        // consecutive press dismisses. For example, back, volume, back leaves the count at 1 and
        // keeps the overlay.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    backPressCount++;
                    if (backPressCount >= 2) {
                        dismiss();
                    }
                    LogUtils.d("BaseScreenAdView", "onKeyDown return true");
                    return true;
                default:
                    backPressCount = 0;
                    LogUtils.d("BaseScreenAdView", "onKeyDown else");
                    break;
            }
        }

        LogUtils.d("BaseScreenAdView", "onKeyDown return false");

        return ret;
    }

    @Override
    public boolean performClick() {
        // The base click handling still runs, and the event is always reported as handled.
        super.performClick();
        return true;
    }

    /**
     * Try to show the ad view on the screen. Should be called in UI thread.
     */
    protected void show() {
        // Adding at the current child count places the overlay last, so it draws above the host's
        // other children. hostView must be a FrameLayout and adContainer and closeButton must be
        // set before this call.
        childIndex = ((ViewGroup) hostView).getChildCount();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        ((FrameLayout) hostView).addView(this, childIndex, params);
        childIndex++;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hostView.setZ(3);
        }
        AdEventTracker.getInstance().onAdShown(position);
        setVisibility(VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is needed so that key events, including back, reach onKeyDown.
        requestFocus();

        adContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick();
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        reportExposure();

        // Ignore all the touch events.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });
    }

    /**
     * Subclasses build their layout from the bitmap here and decide whether to call show.
     */
    public abstract void prepareShow(Bitmap bitmap);

    public abstract void onCloseRequested();
}
