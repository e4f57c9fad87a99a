/*
 * Sends special-site events to the beacon uploader, gated by a cloud ratio switch. The singleton
 * reads the switch once when it is first created, so enable stays fixed for the rest of the
 * process. Each report method builds a string map and uploads it only when enabled.
 */
package com.tencent.tbs.ad.plugin.report;

import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbsmtt.ContextHolder;

import java.util.HashMap;

/**
 * 特殊站点相关事件上报，按云端比例开关控制是否上报
 *
 */
public class SpecialSiteReporter {

    /**
     * volatile, so double-checked locking in getInstance never hands out a partly built instance.
     */
    private static volatile SpecialSiteReporter sInstance;

    private boolean enable;

    public static SpecialSiteReporter getInstance() {
        if (sInstance == null) {
            synchronized (SpecialSiteReporter.class) {
                if (sInstance == null) {
                    sInstance = new SpecialSiteReporter();
                }
            }
        }
        return sInstance;
    }

    private SpecialSiteReporter() {

        // Default used when the cloud switch has no value; satisfyRatioControl decides what it
        // means.
        String tmp = "[1,0]";
        tmp = PublicSettingManager.getInstance().getCloudStringSwitch("SPECIAL_SITE_REPORT_RATIO_CONTROL", tmp);
        // Evaluated once; later changes to the cloud switch do not affect this instance.
        enable = PublicSettingManager.getInstance().satisfyRatioControl(tmp);
    }

    /**
     * 上报到特殊站点的上报事件
     *
     * @param eventName   事件id
     * @param url         站点host
     * @param type        所属监控类型
     */
    public void reportSite(String eventName, String url, int type) {
        if (!enable) {
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("host", url);
        data.put("type", String.valueOf(type));

        // The caller picks the event name here, while reportDetect always uses one fixed event.
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon(eventName, data);
    }

    /**
     * 上报到特殊站点的检测事件
     *
     * @param url         站点host
     * @param step        检测步骤
     * @param extra       附加信息
     */
    public void reportDetect(String url, int step, int extra) {
        if (!enable) {
            return;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("host", url);
        data.put("step", String.valueOf(step));
        data.put("extra", String.valueOf(extra));
        // Only detection events carry the core version.
        data.put("covc", TbsBaseModuleShell.getX5CoreVersion());
        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon("MTT_TBS_AD_SPECIAL_SITE_REPORT",
                data);
    }

    /**
     * 上报到特殊站点的错误事件
     *
     * @param eventName         事件id
     * @param url               站点host
     * @param errorType         错误类型
     * @param isMainframeRes    是否主帧
     * @param resourceType      资源类型
     * @param errorCode         错误码
     */
    public void reportError(String eventName, String url,
                                                       String errorType,
                                                       String isMainframeRes,
                                                       String resourceType,
                                                       int errorCode) {
        if (!enable) {
            return;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("host", url);
        data.put("errorType", errorType);
        data.put("isMainframe", isMainframeRes);
        data.put("resourceType", resourceType);
        data.put("errorCode", String.valueOf(errorCode));

        X5CoreBeaconUploader.getInstance(ContextHolder.getAppContext()).upLoadToBeacon(eventName, data);
    }

}
