/*
 * Immutable value that holds a package name, a refer string and an ad key, each set once by the
 * constructor.
 */
package com.tencent.tbs.ad.plugin.rules;

public class MediaInfo {

    public final String packageName;
    public final String refer;
    public final String adKey;

    public MediaInfo(String packageName, String refer, String adKey) {
        this.packageName = packageName;
        this.refer = refer;
        this.adKey = adKey;
    }
}
