/*
 * Landing-page video view: a frame layout holding one VideoWebView that loads the URL from the
 * given bundle, with pausing, optional back-key blocking and teardown.
 */
package com.tencent.tbs.ad.plugin.landpage.view;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class AdVideoView extends FrameLayout {
    private VideoWebView videoWebView;
    private boolean backKeyEnabled = true;

    public AdVideoView(Context context, Bundle bundle) {
        super(context);
        videoWebView = new VideoWebView(context);
        addView(videoWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // bundle.getString returns null for a missing "URL" key, and that null is what gets passed
        // to loadUrl.
        videoWebView.loadUrl(bundle.getString("URL"));
        videoWebView.activate();
    }

    public void pauseVideo() {
        // Pauses every video element on the page by running a script through loadUrl.
        videoWebView.loadUrl("javascript:(function(){var v=document.getElementsByTagName('video');for(var i=0;i<v.length;i++){v[i].pause();}})();");
    }

    public void setBackKeyEnabled(boolean enabled) {
        backKeyEnabled = enabled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the back key disabled, back events are consumed here so no child sees them; all
        // other keys pass through to the normal dispatch.
        if (!backKeyEnabled && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void destroy() {
        videoWebView.destroy();
        removeView(videoWebView);
    }
}
