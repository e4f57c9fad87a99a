/*
 * Builds a full-screen dimmed overlay that shows one ad as a white card holding a large image, a
 * title, a small label and a description, with a close button beside or below the card. The
 * constructor builds the view tree in initViews and sets static rules in layoutViews, then hands
 * the card and close button to the base class. prepareShow passes the bitmap to bindBitmap, which
 * sizes the image, fills the texts from the first ad item and shows the overlay once the root view
 * is attached. Each qualifying onLayout resizes the image for portrait or landscape bounds and
 * brings this view to the top of the root.
 */
package com.tencent.tbs.ad.plugin.screenad;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.tbs.ad.plugin.MTT.UgDataItem;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.resources.TBSResources;
import com.tencent.tbscommon.threadpool.BrowserExecutorSupplier;
import com.tencent.tbscommon.utils.LogUtils;

import java.util.ArrayList;

@SuppressLint({"ViewConstructor"})
public class LandscapeScreenAdView extends BaseScreenAdView {
    private ImageView iconView;
    private TextView titleView;
    private TextView couponLabel;
    private TextView descView;
    private View rootView;
    private RelativeLayout contentLayout;
    private RelativeLayout container;
    // Close button built in initViews and also handed to the base class as closeButton.
    private ImageView closeButton2 = null;
    // Ad image kept by bindBitmap; onLayout needs its aspect ratio and does nothing while it is
    // null.
    private Bitmap bitmap = null;
    // Root child count saved at the last reorder; reorderToTop re-adds this view only when the
    // parent's count differs from it.
    private int childCount = 0;
    // Root size seen at the last layout, or -1 before any; onLayout skips its work when the root
    // changed by less than 20 px on both axes and the layout is not flagged changed.
    private int parentWidth = -1;
    private int parentHeight = -1;

    // The root view is both the parent this overlay is added to and the size that drives its
    // layout. initViews must run before adContainer and closeButton are assigned, since container
    // and closeButton2 stay null until it builds them.
    public LandscapeScreenAdView(Context context, int position, ArrayList<UgDataItem> items, View root) {
        super(context, position, items);
        this.rootView = root;
        this.hostView = root;
        initViews();
        this.adContainer = container;
        this.closeButton = closeButton2;
    }

    // Builds the tree: this view holds the white padded card (container) and the close button, and
    // the card holds contentLayout with icon, title, label and description. Every child gets a
    // generated id because layoutViews places them with RelativeLayout rules that refer to those
    // ids.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initViews () {
        Context context = getContext();
        this.container = new RelativeLayout(context);
        container.setId(View.generateViewId());
        container.setBackgroundColor(Color.WHITE);
        container.setGravity(Gravity.CENTER);
        container.setPaddingRelative(dpToPx(7), dpToPx(6), dpToPx(7), dpToPx(6));

        this.contentLayout = new RelativeLayout(context);
        contentLayout.setId(View.generateViewId());
        contentLayout.setBackgroundColor(Color.TRANSPARENT);
        
        ///////////////////////////////////////////////////////////////////////////////
        // view icon
        this.iconView = new ImageView(context);
        this.iconView.setId(View.generateViewId());
        contentLayout.addView(this.iconView);
        
        ///////////////////////////////////////////////////////////////////////////////
        // view title
        this.titleView = new TextView(context);
        titleView.setId(View.generateViewId());

        titleView.setTextColor(Color.BLACK);
        titleView.setBackgroundColor(Color.TRANSPARENT);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        contentLayout.addView(titleView);

        ///////////////////////////////////////////////////////////////////////////////
        // view couponLabel
        couponLabel = new TextView(context);
        couponLabel.setText("广告");
        couponLabel.setId(View.generateViewId());

        // Small rounded light-gray badge with white text; its measured width later limits the
        // description width in landscape.
        GradientDrawable shapeDrawable = new GradientDrawable();
        shapeDrawable.setCornerRadius(dpToPx(2));
        shapeDrawable.setColor(Color.LTGRAY);
        couponLabel.setBackgroundDrawable(shapeDrawable);
        couponLabel.setPadding(dpToPx(3), dpToPx(0), dpToPx(3), dpToPx(0));
        couponLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        couponLabel.setTextColor(Color.WHITE);
        couponLabel.setGravity(Gravity.CENTER);
        contentLayout.addView(couponLabel);


        ///////////////////////////////////////////////////////////////////////////////
        // view des
        this.descView = new TextView(context);
        descView.setId(View.generateViewId());

        descView.setBackgroundColor(Color.TRANSPARENT);
        descView.setTextColor(Color.GRAY);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        contentLayout.addView(descView);

        container.addView(contentLayout);

        addView(container);

        // view close
        closeButton2 = new ImageView(context);
        closeButton2.setId(View.generateViewId());
        Drawable closeDrawable = TBSResources.getDrawable("operation_coverview_close_btn");
        closeButton2.setBackground(closeDrawable);

        addView(closeButton2);

        // Translucent black with alpha 0x99 out of 0xFF dims whatever lies behind the card.
        this.setBackgroundColor(0x99000000);

        // Only the static rules are set here; bindBitmap and onLayout later replace the icon and
        // close-button params with sized ones.
        layoutViews();
    }


    // The icon gets no rules, so it sits at the top left of contentLayout; the title goes below
    // it, the label below the title on its left edge, and the description right of the label on
    // the same baseline. The card and contentLayout are centred, and the close button starts below
    // the card, centred.
    private void layoutViews () {
        // title
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.BELOW, iconView.getId());
        titleParams.topMargin = dpToPx(8);
        titleParams.bottomMargin = dpToPx(8);
        this.titleView.setLayoutParams(titleParams);

        // couponLabel
        RelativeLayout.LayoutParams couponLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        couponLp.addRule(RelativeLayout.ALIGN_LEFT, titleView.getId());
        couponLp.addRule(RelativeLayout.BELOW, titleView.getId());
        couponLabel.setLayoutParams(couponLp);

        // desc
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.addRule(RelativeLayout.BELOW, titleView.getId());
        descParams.addRule(RelativeLayout.RIGHT_OF, couponLabel.getId());
        descParams.addRule(RelativeLayout.ALIGN_BASELINE, couponLabel.getId());
        descParams.leftMargin = dpToPx(6);
        this.descView.setLayoutParams(descParams);

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        contentLayout.setLayoutParams(clp);

        RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        cp.setMargins(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        container.setLayoutParams(cp);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, container.getId());
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        closeButton2.setLayoutParams(lp);

        // The overlay fills its parent; reorderToTop later re-adds it with FrameLayout params of
        // the same size.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


    // Sizes the icon to the screen width minus 22 dp on each side, keeping the bitmap's aspect
    // ratio. Example with a 1080 px screen, 66 px for 22 dp and a 600x300 bitmap: width 1080 - 132
    // = 948, height 300 * 948 / 600 = 474.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void bindBitmap(Bitmap bitmap) {
        this.iconView.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        
        int width = this.getResources().getDisplayMetrics().widthPixels - (dpToPx(22) * 2);
        int height = (int)(((this.bitmap.getHeight() * width) / this.bitmap.getWidth()) + 0.5f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        this.iconView.setLayoutParams(layoutParams);

        // Only the first item's texts are read, so items must hold at least one entry here.
        String title = items.get(0).dataComm.title;
        String description = items.get(0).dataComm.description;
        // the longer text goes into the title line
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description) && title.length() > description.length()) {
            String tmp = title;
            title = description;
            description = tmp;
        }
        this.titleView.setText(description);
        this.descView.setText(title);
        // Shows only when the root is already attached. Recording the root size first lets the
        // next onLayout skip its work if the root has not changed and the layout is not flagged
        // changed.
        if (rootView != null && (rootView.getParent() != null)) {
            this.parentWidth = rootView.getWidth();
            this.parentHeight = rootView.getHeight();
            this.show();
        }
    }

    @Override
    public void onCloseRequested() {
        this.dismiss();
    }


    @Override
    public void prepareShow(Bitmap bitmap) {
        LogUtils.d("ScreenAdViewLandscape", "prepareShow: jdoe view.toString=" + this.toString());
        this.bindBitmap(bitmap);
    }

    // Leaves early unless the root size moved by 20 px or more on an axis or the layout changed,
    // and also while the root has no size or no bitmap is bound. Otherwise it sizes the image for
    // the orientation of this view's own bounds, posts a relayout on old API levels and brings
    // this view to the front of its parent.
    @SuppressLint("DrawAllocation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewParent parent = this.getParent();
        // A null or non-View parent means this view is not attached yet, so there is nothing to
        // size against.
        if (!(parent instanceof View)) {
            return;
        }

        int rootViewWidth = rootView.getWidth();
        int rootViewHeight = rootView.getHeight();
        LogUtils.d("ScreenAdViewLandscape", "onLayout mParentWidth:" + parentWidth + " rootViewWidth:" + rootViewWidth);
        LogUtils.d("ScreenAdViewLandscape", "onLayout mParentHeight:" + parentHeight + " rootViewHeight:" + rootViewHeight);
        if (Math.abs(parentWidth - rootViewWidth) < 20 && Math.abs(parentHeight - rootViewHeight) < 20 && !changed) {
            return;
        }

        // The new root size is stored before the remaining checks, so a pass that returns below
        // still counts as handled for the 20 px test.
        parentWidth = rootViewWidth;
        parentHeight = rootViewHeight;

        if (rootView == null || rootView.getHeight() == 0 || rootView.getWidth() == 0) {
            return;
        }

        if (contentLayout == null || closeButton2 == null || bitmap == null) {
            return;
        }


        // This view's own bounds, not the root's, decide the orientation and the image size.
        int parentRealWidth = Math.abs(right - left);
        int parentRealHeight = Math.abs(bottom - top);


        int imageWidth;
        int imageHeight;
        // Portrait default, same rule as bindBitmap: full width minus 22 dp per side, height from
        // the aspect ratio.
        imageWidth = parentRealWidth - dpToPx(22) * 2;
        imageHeight = (int) (((this.bitmap.getHeight() * imageWidth) / this.bitmap.getWidth()) + 0.5f);

        // Square bounds count as portrait.
        if (parentRealWidth <= parentRealHeight){
            // 竖屏
            descView.setMaxLines(1);
            titleView.setMaxLines(3);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(dpToPx(25), dpToPx(25));
            closeParams.addRule(RelativeLayout.BELOW, container.getId());
            closeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            closeButton2.setLayoutParams(closeParams);
        }else{
            // 横屏
            imageHeight = parentRealHeight - (dpToPx(29) * 2) - titleView.getHeight() - Math.max(couponLabel.getHeight(), descView.getHeight());
            if(TbsBaseModuleShell.isBrowserMode()) {
                // leave extra vertical space in browser mode
                imageHeight -= dpToPx(80);
            }
            imageWidth = (int) (((this.bitmap.getWidth() * imageHeight) / this.bitmap.getHeight()) + 0.5f);


            // Capping both texts to the image width keeps the card no wider than the image.
            titleView.setMaxLines(2);
            titleView.setMaxWidth(imageWidth);
            descView.setMaxLines(1);
            // The 6 dp match the description's left margin.
            descView.setMaxWidth(imageWidth - couponLabel.getWidth() - dpToPx(6));

            // In landscape the 25 dp close button sits right of the card, vertically centred,
            // instead of below it.
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(dpToPx(25), dpToPx(25));
            closeParams.addRule(RelativeLayout.RIGHT_OF, container.getId());
            closeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            closeButton2.setLayoutParams(closeParams);
        }

        // These params replace the ones set in bindBitmap; the getWidth and getHeight in the log
        // still report the previous pass.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        this.iconView.setLayoutParams(layoutParams);
        LogUtils.i("ScreenAdViewLandscape", "onLayout: jdoe image view width=" + this.iconView.getWidth()
        +" height=" + this.iconView.getHeight() + " id="+this.iconView.getId());

        requestRelayout();

        reorderToTop(parent);
    }

    // On API 20 and below this posts requestLayout to the main thread so the params changed inside
    // onLayout get measured in a new pass; on later levels it does nothing.
    private void requestRelayout() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                    LogUtils.d("ScreenAdViewLandscape", "request layout!");
                }
            });
        }
    }
    
    // The posted task re-adds this view as the root's last child, which a FrameLayout draws on
    // top, then requests focus and, on API 21 and above, raises the root's elevation to 3.
    // Removing and re-adding leaves the child count unchanged, so later layouts skip this unless
    // another child arrives.
    private void reorderToTop(ViewParent parent) {
        if (parent instanceof ViewGroup) {
            if (((ViewGroup) parent).getChildCount() != childCount) {
                BrowserExecutorSupplier.forMainThreadTasks().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            childCount = ((ViewGroup) rootView).getChildCount();
                            // The root must be a FrameLayout; a failed cast or view call is caught
                            // and printed, and the elevation step still runs.
                            FrameLayout parent = (FrameLayout) rootView;
                            parent.removeView(LandscapeScreenAdView.this);
                            parent.addView(LandscapeScreenAdView.this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            requestFocus();
                            LogUtils.d("ScreenAdViewLandscape", "reOrder");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            rootView.setZ(3.0f);
                            LogUtils.d("ScreenAdViewLandscape", "setZ");
                        }
                    }
                });
            }
        }
    }
}
