/*
 * Immutable holder for ad content as a string, with its MIME type and character encoding, all set
 * once in the constructor.
 */
package com.tencent.tbs.ad.plugin.info;

public class AdContent {
    private final String data;
    private final String mimeType;
    private final String encoding;

    public AdContent(String data, String mimeType, String encoding) {
        this.data = data;
        this.mimeType = mimeType;
        this.encoding = encoding;
    }

    public String getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }
}
