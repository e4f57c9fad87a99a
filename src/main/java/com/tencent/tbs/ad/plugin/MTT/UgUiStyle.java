/*
 * Holds an integer UI type for an ad's display style.
 */
package com.tencent.tbs.ad.plugin.MTT;

public class UgUiStyle {
    public int uiType;
}
