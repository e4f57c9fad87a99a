/*
 * Holds the URL of one ad image.
 */
package com.tencent.tbs.ad.plugin.MTT;

public class UgImage {
    public String url;
}
