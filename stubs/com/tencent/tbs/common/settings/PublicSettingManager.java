// Stand-in for the host browser core's public settings: cloud switches and ad settings held in memory.
package com.tencent.tbs.common.settings;

import android.provider.Settings;

import com.tencent.tbsmtt.ContextHolder;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PublicSettingManager {
    private static final PublicSettingManager INSTANCE = new PublicSettingManager();
    private static final Pattern RATIO = Pattern.compile("\\[\\s*(\\d{1,9})\\s*,\\s*(\\d{1,9})\\s*]");
    private final Map<String, String> cloudStringSwitches = new ConcurrentHashMap<>();
    private final Map<Integer, String> commonConfigLists = new ConcurrentHashMap<>();
    private long tbsAdReinstallTipsShowTime = 0;
    private String adErrorCodeList = "";
    private boolean canHookOverrideLoadingInAd = false;
    private boolean canOpenLandPageByQb = false;

    public static PublicSettingManager getInstance() {
        return INSTANCE;
    }

    public long getTbsAdReinstallTipsShowTime() {
        return tbsAdReinstallTipsShowTime;
    }

    public void setTbsAdReinstallTipsShowTime(long value) {
        tbsAdReinstallTipsShowTime = value;
    }

    public String getCloudStringSwitch(String key, String def) {
        return cloudStringSwitches.getOrDefault(key, def);
    }

    public void setCloudStringSwitch(String key, String value) {
        cloudStringSwitches.put(key, value);
    }

    /**
     * Only "[m, r]" with m above 0 passes. For example, "[10, 3]" is true when the ANDROID_ID hash
     * mod 10 is 3, and a null ANDROID_ID hashes to 0.
     */
    public boolean satisfyRatioControl(String s) {
        Matcher matcher = RATIO.matcher(s.trim());
        if (!matcher.matches()) {
            return false;
        }
        int m = Integer.parseInt(matcher.group(1));
        int r = Integer.parseInt(matcher.group(2));
        if (m <= 0) {
            return false;
        }
        String androidId = Settings.Secure.getString(ContextHolder.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return Math.floorMod(Objects.hashCode(androidId), m) == r;
    }

    public String getCommonConfigListContent(int id) {
        return commonConfigLists.getOrDefault(id, "");
    }

    public void setCommonConfigListContent(int id, String v) {
        commonConfigLists.put(id, v);
    }

    public String canShowAdErrorCodeList() {
        return adErrorCodeList;
    }

    public void setAdErrorCodeList(String value) {
        adErrorCodeList = value;
    }

    public boolean canHookOverrideLoadingInAd() {
        return canHookOverrideLoadingInAd;
    }

    public void setCanHookOverrideLoadingInAd(boolean value) {
        canHookOverrideLoadingInAd = value;
    }

    public boolean canOpenLandPageByQb() {
        return canOpenLandPageByQb;
    }

    public void setCanOpenLandPageByQb(boolean value) {
        canOpenLandPageByQb = value;
    }
}
