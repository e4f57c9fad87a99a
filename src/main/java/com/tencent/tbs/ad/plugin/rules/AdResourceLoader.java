/*
 * Static helpers used by the ad rules. They tell deep links from web URLs and open them through
 * intents, fetch the default web view client by reflection, and handle resources, stat key
 * prefixes, URL resolving and the choice of download channel. openDeepLink and openQbUrl share
 * startIntent, which starts an activity only when one resolves.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.smtt.export.external.interfaces.IX5WebViewClient;
import com.tencent.tbs.ad.plugin.reinstall.AdPackageConstants;
import com.tencent.tbs.ad.plugin.url.UrlParser;
import com.tencent.tbs.common.resources.TBSResources;
import com.tencent.tbscommon.utils.LogUtils;
import com.tencent.tbscommon.utils.ReflectionUtils;

import java.net.URISyntaxException;
import java.util.Arrays;

public class AdResourceLoader {
    private static final String TAG = "AdResourceLoader";

    public static boolean isDeepLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        return !Arrays.asList("http", "https", "javascript", "about", "file", "data").contains(scheme.toLowerCase());
    }

    public static boolean openDeepLink(Context context, String url) {
        Intent intent;
        try {
            // A URL starting with "intent:" is parsed into the full intent it encodes; any other
            // URL becomes a plain ACTION_VIEW of its URI. A malformed intent URI returns false.
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            LogUtils.d(TAG, "openDeepLink error:" + e);
            return false;
        }
        return startIntent(context, intent);
    }

    public static boolean openQbUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limits the view intent to one fixed package, so it resolves only when that package is
        // installed.
        intent.setPackage("com.tencent.mtt");
        return startIntent(context, intent);
    }

    private static boolean startIntent(Context context, Intent intent) {
        // NEW_TASK is required when the context is not an activity, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A null resolve result means no app handles the intent, so false is returned instead
            // of an ActivityNotFoundException; the catch turns any other failure into false.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                LogUtils.d(TAG, "startIntent: nothing resolves " + intent);
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            LogUtils.d(TAG, "startIntent error:" + e);
            return false;
        }
    }

    public static IX5WebViewClient getDefaultWebViewClient() {
        if (JsEvaluatorHolder.getLoader() != null) {
            // Loads WebCoreProxy through the loader held by JsEvaluatorHolder and calls its
            // no-argument static createDefaultX5WebViewClient. Any result that is not an
            // IX5WebViewClient, null included, gives null.
            Object object = ReflectionUtils.invokeStaticMethod(true, JsEvaluatorHolder.getLoader(), "com.tencent.tbs.tbsshell.WebCoreProxy", "createDefaultX5WebViewClient", new Class[0], new Object[0]);
            if (object instanceof IX5WebViewClient) {
                return (IX5WebViewClient) object;
            }
        }
        return null;
    }

    public static Drawable getDrawable(String name) {
        return TBSResources.getDrawable(name);
    }

    public static void setDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void evaluateJavascript(IX5WebViewBase webView, String frameUrl, String script, ValueCallback<String> cb) {
        webView.evaluateJavascript(script, cb);
    }

    /**
     * Example: style 1 and position 2 give "AD_CLICK_1_2_".
     */
    public static String getClickStatPrefix(int style, int position) {
        return "AD_CLICK_" + style + "_" + position + "_";
    }

    /**
     * Example: style 1 and position 2 give "AD_1_2_".
     */
    public static String getStatPrefix(int style, int position) {
        return "AD_" + style + "_" + position + "_";
    }

    public static String resolveUrl(String url) {
        return UrlParser.resolveUrl(url);
    }

    /**
     * Null, empty or the literal "unknow" count as invalid.
     */
    public static boolean isChannelValid(String channel) {
        return !TextUtils.isEmpty(channel) && !"unknow".equals(channel);
    }

    /**
     * Example: "ch1001" is kept, while null or "unknow" becomes
     * AdPackageConstants.DOWNLOAD_SOURCE.
     */
    public static String getDownloadChannel(String channel) {
        return isChannelValid(channel) ? channel : AdPackageConstants.DOWNLOAD_SOURCE;
    }
}
