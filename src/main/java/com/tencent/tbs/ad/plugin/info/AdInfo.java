/*
 * Immutable description of one ad request: style, URL, stat key, height, position and load mode,
 * set once and read through getters.
 */
package com.tencent.tbs.ad.plugin.info;

public class AdInfo {
    private final int adStyle;
    private final String adUrl;
    private final String statKey;
    private final int adHeight;
    private final int position;
    private final int loadMode;

    public AdInfo(int adStyle, String adUrl, String statKey, int adHeight, int position, int loadMode) {
        this.adStyle = adStyle;
        this.adUrl = adUrl;
        this.statKey = statKey;
        this.adHeight = adHeight;
        this.position = position;
        this.loadMode = loadMode;
    }

    public int getAdStyle() {
        return adStyle;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getStatKey() {
        return statKey;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public int getPosition() {
        return position;
    }

    public int getLoadMode() {
        return loadMode;
    }
}
