/*
 * Holds one ad's id and its report URL lists, keyed by integer.
 */
package com.tencent.tbs.ad.plugin.MTT;

import java.util.ArrayList;
import java.util.Map;

public class UgAdInfo {
    public String adId;
    public Map<Integer, ArrayList<String>> reportUrls;
}
