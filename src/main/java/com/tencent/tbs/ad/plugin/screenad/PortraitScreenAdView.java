/*
 * Shows one ad image as an ImageView with a close button in a full-size overlay on the host view,
 * and can stamp a text badge onto a bitmap copy. prepareShow wraps the bitmap in a drawable, and
 * showDrawable builds both views, lays them out and shows the overlay if the host is attached. The
 * constructor sets mode to 1, which picks layoutLandscape and a dimmed background, while mode 2
 * picks the small corner layoutPortrait. onLayout reruns the chosen layout when the parent size
 * changes and moves this view to the top of the host when the child count differs from childIndex.
 */
package com.tencent.tbs.ad.plugin.screenad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.common.resources.TBSResources;
import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;
import com.tencent.tbscommon.utils.LogUtils;

import java.util.ArrayList;

@SuppressLint({"ViewConstructor"})
public class PortraitScreenAdView extends BaseScreenAdView {
    // Host size recorded at the last layout, -1 before any; onLayout and layoutLandscape compare
    // against it.
    int parentHeight = -1;
    int parentWidth = -1;
    int mode = 0;
    ImageView imageView = null;
    boolean initialized = false;
    // True when the app's package name equals one fixed value; layoutLandscape then keeps a margin
    // of 180 reference units instead of 40.
    boolean isMttHost = false;
    int childCount = 0;

    public PortraitScreenAdView(Context context, int position, ArrayList<UgDataItem> items, View rootView) {
        super(context, position, items);
        this.mode = 1;
        this.hostView = rootView;
        try {
            String packageName = context.getPackageName();
            // A failed package lookup is caught, so construction continues with isMttHost false.
            if (packageName != null && TextUtils.equals("com.tencent.mtt", packageName)) {
                this.isMttHost = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Plain ViewGroup params fill the parent; reorderToTop later re-adds this view with
        // FrameLayout params.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    // Returns a new ARGB_8888 bitmap of the same size with the source drawn at the origin, then a
    // translucent black box at (5, 5) holding white 40 px text centred in it; the source bitmap is
    // only read. The box width assumes each character is 40 px wide, plus fm.bottom, so a
    // 2-character label is 80 + fm.bottom wide.
    public static Bitmap addLabel(Bitmap bitmap, String text) {
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float height = fm.bottom - fm.top;
        float width = text.length() * 40 +  fm.bottom;

        RectF rectF = new RectF(5, 5, width + 5, height + 5);
        Paint boxPaint = new Paint();
        boxPaint.setColor(0x55000000);
        canvas.drawRect(rectF, boxPaint);
        // Baseline y = 5 - fm.bottom + height = 5 - fm.top, so the font's top lands on the box top
        // at y = 5 and its bottom at 5 + height.
        canvas.drawText(text, 5 + width / 2, 5 - fm.bottom + height / 2 + height / 2, textPaint);
        canvas.save();
        canvas.restore();
        return resultBitmap;
    }


    @Override
    public void prepareShow(Bitmap bitmap) {
        LogUtils.d("ScreenAdViewPortrait", "prepareShow: jdoe view.toString=" + this.toString());
        // The boolean from showDrawable is ignored, so with a detached host the views are built
        // but not shown.
        this.showDrawable(new BitmapDrawable(bitmap));
    }

    @Override
    public void onCloseRequested() {
        this.dismiss();
    }


    // Reruns the layout for the current mode only when the parent's size differs from the recorded
    // size, and layoutLandscape adds its own 20 px threshold on top of that. Separately, when the
    // parent's child count differs from childIndex, this view is re-added on top, and reorderToTop
    // updates childIndex so later passes skip that step.
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        ViewParent parent = this.getParent();
        if (parent instanceof View) {
            if ((parentHeight != ((View)parent).getHeight()) ||
            (parentWidth != ((View)parent).getWidth())){
                switch (mode) {
                    case 1:
                        layoutLandscape(this.adContainer, this.closeButton);
                        break;
                    case 2:
                        layoutPortrait(this.adContainer, this.closeButton);
                        break;
                    default:
                        break;
                }
            }
        }
        if (parent instanceof ViewGroup) {
            if (((ViewGroup) parent).getChildCount() != childIndex) {
                reorderToTop();
            }
        }
    }


    // Builds both views fresh on each call and returns true only if the host was attached and
    // show() ran. The fixed ids 1 and 2 matter because layoutPortrait places the image LEFT_OF id
    // 2. Both views start at 0x0 until a layout sets real params; if the host has no size yet, the
    // layout returns early, parentHeight stays -1, and onLayout retries later.
    protected boolean showDrawable(Drawable image) {
        boolean shown;
        this.imageView = new ImageView(getContext());
        this.imageView.setBackgroundDrawable(image);
        this.adContainer = this.imageView;
        this.adContainer.setId(1);
        this.closeButton = new ImageView(getContext());
        Drawable closeDrawable = TBSResources.getDrawable("operation_coverview_close_btn");
        this.closeButton.setBackgroundDrawable(closeDrawable);
        this.closeButton.setId(2);

        this.addView(this.adContainer, new RelativeLayout.LayoutParams(0, 0));
        this.addView(this.closeButton, new RelativeLayout.LayoutParams(0, 0));

        if (mode == 1) {
            this.setBackgroundColor(0x99000000);
            layoutLandscape(this.adContainer, this.closeButton);
        } else {
            layoutPortrait(this.adContainer, this.closeButton);
        }
        if (this.hostView == null || (this.hostView.getParent() == null)) {
            shown = false;
        } else {
            show();
            shown = true;
        }

        return shown;
    }


    // Places a 16 dp close button in the top right corner and a 76 dp square image at the bottom,
    // left of the button, then sets this view's own margins: 60 dp bottom and 14 dp right when the
    // host is taller than wide, otherwise 13 dp each. It returns early while the host has no size
    // or either view is missing.
    void layoutPortrait(View imageContainer, ImageView closeButton) {
        View screenContent = this.hostView;
        if (screenContent == null || screenContent.getHeight() == 0 || screenContent.getWidth() == 0){
            return;
        }

        if (imageContainer == null || closeButton == null) {
            return;
        }

        int rootViewWidth = screenContent.getWidth();
        int rootViewHeight = screenContent.getHeight();
        parentHeight = rootViewHeight;
        parentWidth = rootViewWidth;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.height = dpToPx(16);
        params.width = dpToPx(16);

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(0, 0);
        params.width = params.height = dpToPx(76);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // left of the close button (id 2)
        params.addRule(RelativeLayout.LEFT_OF, 2);
        imageContainer.setLayoutParams(params);

        // The cast requires this view to carry FrameLayout params, as reorderToTop sets them.
        FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams)this.getLayoutParams();
        if (parentWidth < parentHeight) {
            fParams.bottomMargin = dpToPx(60);
            fParams.rightMargin = dpToPx(14);
        }
        else {
            fParams.bottomMargin = dpToPx(13);
            fParams.rightMargin = dpToPx(13);
        }
    }



    // Returns early unless the host size moved by 20 px or more on an axis since the last run; on
    // a run it records the new size first.
    void layoutLandscape(View imageContainer, ImageView closeButton){
        View rootView = this.hostView;

        if (rootView == null || rootView.getHeight() == 0 || rootView.getWidth() == 0){
            return;
        }

        if (imageContainer == null || closeButton == null) {
            return;
        }

        int rootViewWidth = rootView.getWidth();
        int rootViewHeight = rootView.getHeight();
        if (Math.abs(parentWidth - rootViewWidth) >= 20 || Math.abs(parentHeight - rootViewHeight) >= 20) {
            parentHeight = rootViewHeight;
            parentWidth = rootViewWidth;
        } else {
            return;
        }
        // sizes are scaled from a 1920 px wide reference layout
        float scaleByWidth = (float)parentWidth / 1920;
        float adHeightByWidth = 1000 * scaleByWidth;
        float adMarginHeightByWidth = 40 * scaleByWidth;

        if (isMttHost) {
            adMarginHeightByWidth = 180 * scaleByWidth;
        }

        // Wider host: the ad is centred with width 2/3 of its height, and the height is clamped to
        // leave the margin above and below. Example: a 1920x1080 host with isMttHost gives scale 1
        // and margin 180; 1080 - 1000 = 80 < 360, so the height is 1080 - 360 = 720, the width 480
        // and the close button 59 px.
        if (parentWidth > parentHeight) {

            if (parentHeight - adHeightByWidth < adMarginHeightByWidth * 2) {
                adHeightByWidth = parentHeight - 2 * adMarginHeightByWidth;
            }

            float adWidthByWidth = 0.6666667f * adHeightByWidth;

            float adCloseBtnSizeByWidth = 0.082f * adHeightByWidth;


            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
            params.height = params.width =  (int) adHeightByWidth;
            params.width = (int) adWidthByWidth;
            params.topMargin = 0;
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            imageContainer.setLayoutParams(params);

            params = bottomCenterParams((int) adCloseBtnSizeByWidth, (int) adCloseBtnSizeByWidth);
            // The cast binds before the division: (int)(180 - 59.04) / 2 = 60, which puts the
            // button's centre at half the margin height from the bottom.
            params.bottomMargin = (int) (adMarginHeightByWidth - adCloseBtnSizeByWidth) / 2;
            closeButton.setLayoutParams(params);
        } else {
            float adTopMarginHeightByHeight = 0.0f;
            float hCloseBtnSize = 0.0f;
            float adHeightByHeight = 0.0f;
            float adWidthByHeight = 0.0f;

            // Host no wider than tall. Below a 0.5625 width-to-height ratio the width follows the
            // host width: 1080x2400 gives a width of about 800, a height of about 1200, a top
            // margin of (2400 - 1200) * 0.402 = 482 and a close button of 98. Otherwise the height
            // and top margin are fixed fractions of the host height and the width is 2/3 of the
            // height.
            if (rootViewWidth/(float)rootViewHeight < 0.5625f) {
                adWidthByHeight = rootViewWidth - 2 *0.12962963f * rootViewWidth;
                adHeightByHeight = 1.5f * adWidthByHeight;
                adTopMarginHeightByHeight = (rootViewHeight - adHeightByHeight) * 0.4021739f;
                hCloseBtnSize = 0.082f * adHeightByHeight;

            } else {
                adTopMarginHeightByHeight =  rootViewHeight * 0.19270833f;

                adHeightByHeight =  rootViewHeight * 0.5208333f;
                adWidthByHeight = adHeightByHeight * 0.6666667f;
                hCloseBtnSize = 0.082f * adHeightByHeight;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
            params.height = (int) adHeightByHeight;
            params.width = (int) adWidthByHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.topMargin = (int)adTopMarginHeightByHeight;
            imageContainer.setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(0, 0);
            params.height = params.width =  (int)hCloseBtnSize;
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // The close button's bottom margin reuses the image's top margin, so the gap above the
            // image matches the gap below the button.
            params.bottomMargin = (int)adTopMarginHeightByHeight;
            closeButton.setLayoutParams(params);

        }

        // Posted so the new params are measured in a later pass, since this can run from inside
        // onLayout.
        BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    // Single-argument addRule anchors to the parent, so the view is centred horizontally on the
    // parent's bottom edge.
    private RelativeLayout.LayoutParams bottomCenterParams(int width, int height) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        params.height = height;
        params.width = width;
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return params;
    }

    // The posted task saves the host's child count into childIndex, re-adds this view as the last
    // child with full-size FrameLayout params so it draws on top, and requests focus; a host that
    // is not a FrameLayout throws, and the exception is caught. On API 21 and above the host's
    // elevation is set to 3 either way.
    void reorderToTop() {
        BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    childIndex = ((ViewGroup) hostView).getChildCount();
                    FrameLayout parent = (FrameLayout) hostView;
                    parent.removeView(PortraitScreenAdView.this);
                    parent.addView(PortraitScreenAdView.this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    hostView.setZ(3.0f);
                }
            }
        });
    }
}
