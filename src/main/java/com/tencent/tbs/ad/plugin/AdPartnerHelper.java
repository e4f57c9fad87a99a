/*
 * Opens a video landing page inside a given parent view. It builds an AdVideoLandPage, adds it to
 * fill the parent, starts loading the URL and returns the page, or returns null when there is no
 * parent.
 */
package com.tencent.tbs.ad.plugin;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tbs.ad.plugin.landpage.AdVideoLandPage;

public class AdPartnerHelper {

    public static View openVideoDetail(Context context, String url, ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        AdVideoLandPage landPage = new AdVideoLandPage(context);
        parent.addView(landPage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        landPage.loadUrl2(url);
        return landPage;
    }
}
