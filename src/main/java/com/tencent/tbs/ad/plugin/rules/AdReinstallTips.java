/*
 * Decides whether a reinstall tip may be shown for a URL and, if so, asks the reinstall helper to
 * show it. The gates run in order: not in browser mode, a non-empty URL, the feature enabled in
 * configuration, and at least a day since the last recorded showing. After those gates, the URL's
 * host must be in domain list 331 or 330. The result is whatever the helper returns, and false
 * whenever a gate fails.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.text.TextUtils;

import com.tencent.tbs.ad.plugin.reinstall.AdReinstallHelper;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.config.Configuration;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbscommon.utils.DomainMatcher;
import com.tencent.tbscommon.utils.UrlUtils;
import com.tencent.tbsmtt.ContextHolder;

import java.util.ArrayList;

public class AdReinstallTips {
    public static boolean shouldShowReinstallTips(String url) {
        boolean showReinstallTips = false;
        if (TbsBaseModuleShell.isBrowserMode()) {
            return showReinstallTips;
        }
        if (!TextUtils.isEmpty(url)) {
            boolean isTipsEnabled = Configuration.getInstance(ContextHolder.getAppContext()).isEnableReinstallTipsforAd();
            if (isTipsEnabled) {
                // isTipsEnabled is reused here: it is reset, and becomes true again only when one
                // of the domain lists below contains the host.
                isTipsEnabled = false;
                long currentTime = System.currentTimeMillis();
                long showTime = PublicSettingManager.getInstance().getTbsAdReinstallTipsShowTime();
                // 86400000 ms is 24 hours. A stored time of 0 or less means no earlier showing, so
                // the check passes, while a tip shown 3 hours ago (currentTime - showTime =
                // 10800000) blocks it.
                if (showTime <= 0 || currentTime - showTime >= 86400000) {
                    String host = UrlUtils.getHost(url);
                    ArrayList<String> domainList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(331);
                    DomainMatcher adReinstallTipsWhitelistMatcher = new DomainMatcher();
                    boolean isInList = false;
                    if (!domainList.isEmpty()) {
                        adReinstallTipsWhitelistMatcher.addDomainList(domainList);
                        isInList = adReinstallTipsWhitelistMatcher.isContainsDomain(host);
                    }
                    DomainMatcher adReinstallTipsBlackUrlMatcher = new DomainMatcher();
                    ArrayList<String> adReinstallTipsBlacklist = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(330);
                    if (!adReinstallTipsBlacklist.isEmpty()) {
                        adReinstallTipsBlackUrlMatcher.addDomainList(adReinstallTipsBlacklist);
                    }
                    // A match in either list enables the tip; isInList records only whether list
                    // 331 matched, and it is passed on to the helper.
                    if (isInList || adReinstallTipsBlackUrlMatcher.isContainsDomain(host)) {
                        isTipsEnabled = true;
                    }
                    if (isTipsEnabled) {
                        showReinstallTips = AdReinstallHelper.getInstance().tryShowReinstallTips(ContextHolder.getAppContext(), url, isInList);
                    }
                }
            }
        }
        return showReinstallTips;
    }
}
