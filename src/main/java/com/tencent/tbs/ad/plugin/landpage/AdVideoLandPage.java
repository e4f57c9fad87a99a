/*
 * Hosts a full-size ad video view inside this frame and tears it down on request or on the back
 * key. loadUrl2 packs the URL and its query parameters into a Bundle, builds the child view from
 * it and adds it. Every other method except the constructor uses that child, so loadUrl2 must run
 * first. Key events reach the child first, and only an unconsumed back press, when not disabled,
 * destroys the page.
 */
package com.tencent.tbs.ad.plugin.landpage;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.tbs.ad.plugin.landpage.view.AdVideoView;
import com.tencent.tbscommon.utils.UrlUtils;

import java.util.Map;

public class AdVideoLandPage extends FrameLayout {

    private Context context;

    private AdVideoView landPageView = null;
    private boolean backKeyDisabled = false;

    public AdVideoLandPage(Context context) {
        super(context);
        this.context = context;
    }

    public void loadUrl2(String url) {
        Bundle bundle = new Bundle();
        // The URL is stored before the parameters, so a query parameter named "URL" replaces it in
        // the Bundle.
        bundle.putString("URL", url);
        Map<String, String> params = UrlUtils.getUrlParam(url);
        if (params.size() > 0) {
            for (Map.Entry<String, String> entry: params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        landPageView = new AdVideoView(context, bundle);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(landPageView, layoutParams);
    }

    public void destroy() {
        // Releases the child before detaching it, then hides this frame and removes it from its
        // parent by identity, stopping at the first match.
        landPageView.destroy();
        removeView(landPageView);
        ViewGroup parent = (ViewGroup) getParent();
        this.setVisibility(GONE);
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) == this) {
                    parent.removeViewAt(i);
                    break;
                }
            }
        }
    }

    public void pauseVideo() {
        landPageView.pauseVideo();
    }

    public void setBackKeyDisabled(boolean disable) {
        backKeyDisabled = disable;
        // The flag is kept for this frame's own back handling and also passed, inverted, to the
        // child.
        landPageView.setBackKeyEnabled(!disable);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backKeyDisabled) {
                destroy();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The child sees each event first; only when it returns false does this frame handle a
        // back press or fall back to normal dispatch.
        boolean result = landPageView.dispatchKeyEvent(event);
        if (!result) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK && !backKeyDisabled) {
                destroy();
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        return result;
    }
}
