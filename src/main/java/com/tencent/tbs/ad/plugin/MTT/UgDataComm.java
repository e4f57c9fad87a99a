/*
 * Holds an ad's display data: UI style, extra key-value info, images, title and description.
 */
package com.tencent.tbs.ad.plugin.MTT;

import java.util.ArrayList;
import java.util.Map;

public class UgDataComm {
    public UgUiStyle uiStyle;
    public Map<String, String> extInfo;
    public ArrayList<UgImage> images;
    public String title;
    public String description;
}
