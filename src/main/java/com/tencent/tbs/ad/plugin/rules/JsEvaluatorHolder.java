/*
 * Keeps a class loader and a browser host in static fields shared across the process, with no
 * locking. AdWebView reads the loader to create its web view, so the loader must be set before an
 * ad web view is built.
 */
package com.tencent.tbs.ad.plugin.rules;

import com.tencent.tbs.tbsshell.IBrowserHost;

public class JsEvaluatorHolder {
    private static ClassLoader loader;
    private static IBrowserHost browserHost;

    public static ClassLoader getLoader() {
        return loader;
    }

    public static void setLoader(ClassLoader classLoader) {
        loader = classLoader;
    }

    public static IBrowserHost getBrowserHost() {
        return browserHost;
    }

    public static void setBrowserHost(IBrowserHost host) {
        browserHost = host;
    }
}
