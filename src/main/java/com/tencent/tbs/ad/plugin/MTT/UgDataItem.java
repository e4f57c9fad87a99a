/*
 * Pairs one ad's UgAdInfo with its UgDataComm display data.
 */
package com.tencent.tbs.ad.plugin.MTT;

public class UgDataItem {
    public UgAdInfo adInfo;
    public UgDataComm dataComm;
}
