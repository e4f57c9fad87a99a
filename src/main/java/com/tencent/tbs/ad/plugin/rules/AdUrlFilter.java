/*
 * Answers ad-related questions about URLs, error codes and settings, using server-provided lists
 * fetched by numeric id and public settings. Each host check builds a fresh DomainMatcher from the
 * current list, so nothing is cached between calls. Several methods pass the whole url string to
 * the matcher, while isUrlMatchingList parses out the host and path first. tryHandleAdUrl and
 * tryHandleVideoAdUrl pair an include list with an exclude list and hand a matching URL to the
 * cleanup manager. Empty or unparsable input yields false, and an error code with no match yields
 * -1 or false.
 */
package com.tencent.tbs.ad.plugin.rules;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase;
import com.tencent.tbs.ad.plugin.cleanup.AdCleanupManager;
import com.tencent.tbs.common.baseinfo.TbsBaseModuleShell;
import com.tencent.tbs.common.baseinfo.TbsDomainListDataProvider;
import com.tencent.tbs.common.settings.PublicSettingManager;
import com.tencent.tbs.common.utils.TbsInfoUtils;
import com.tencent.tbscommon.utils.DomainMatcher;
import com.tencent.tbsmtt.ContextHolder;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class AdUrlFilter {
    public static boolean isHostInAdList315(String url) {
        boolean isInList = false;
        if (!TextUtils.isEmpty(url)) {
            ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(315);
            // An empty list short-circuits to false; otherwise the matcher checks the whole url
            // string, not a parsed host.
            if (!hostList.isEmpty()) {
                DomainMatcher reinstallTipsBlacklistMatcher = new DomainMatcher();
                reinstallTipsBlacklistMatcher.addDomainList(hostList);
                isInList = reinstallTipsBlacklistMatcher.isContainsDomain(url);
            }
        }
        return isInList;
    }

    public static boolean isHostInTbsAdWhitelist(String url) {
        boolean isInList = false;
        if (!TextUtils.isEmpty(url)) {
            ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(287);
            if (!hostList.isEmpty()) {
                DomainMatcher whitelistMatcher = new DomainMatcher();
                whitelistMatcher.addDomainList(hostList);
                isInList = whitelistMatcher.isContainsDomain(url);
            }
        }
        return isInList;
    }

    public static boolean isHostInAdSafeList(String url) {
        boolean isInList = false;
        if (!TextUtils.isEmpty(url)) {
            ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(374);
            if (!hostList.isEmpty()) {
                DomainMatcher adSecurityAttackWhitelistMatcher = new DomainMatcher();
                adSecurityAttackWhitelistMatcher.addDomainList(hostList);
                isInList = adSecurityAttackWhitelistMatcher.isContainsDomain(url);
            }
        }
        return isInList;
    }

    // True only when this app is listed in config 1006 and the host is not in the config 1007 host list.
    public static boolean isHostInBlackList(String url) {
        boolean isValid = false;
        String adShowBlackList = PublicSettingManager.getInstance().getCommonConfigListContent(1006);
        String adShowBlackHosts = PublicSettingManager.getInstance().getCommonConfigListContent(1007);
        // Config 1006 is searched with contains for the package name, so a listed name that merely
        // contains this app's package name also counts.
        if (!TextUtils.isEmpty(adShowBlackList) && adShowBlackList.contains(ContextHolder.getAppContext().getPackageName())) {
            String[] blackHosts = null;
            // Hosts in config 1007 are separated by "|". An empty 1007 leaves blackHosts null, so
            // any url returns true once the app is listed.
            if (!TextUtils.isEmpty(adShowBlackHosts)) {
                blackHosts = adShowBlackHosts.split("\\|");
            }
            if (blackHosts != null) {
                DomainMatcher matcher = new DomainMatcher();
                for (String blackHost : blackHosts) {
                    matcher.addDomain(blackHost);
                }
                if (matcher.isContainsDomain(url)) {
                    return isValid;
                }
            }
            isValid = true;
        }
        return isValid;
    }

    public static boolean isAdErrorCodeAllowed(int errorCode) {
        String target = String.valueOf(errorCode);
        String errorCodes = PublicSettingManager.getInstance().canShowAdErrorCodeList();
        // A code matches only as a whole entry, ended by ";" or last after a ";", so with list
        // "1;2;" code 1 matches but 12 does not, and "11;" does not hold 1; a lone entry with no
        // semicolon never matches.
        return (";" + errorCodes).contains(";" + target + ";") || errorCodes.endsWith(";" + target);
    }

    /**
     * Integer.parseInt throws for null, empty, non-digit or out-of-int-range text, so each of
     * these gives false.
     */
    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static int findErrorCodeId(int errorCode) {
        String codeStr = String.valueOf(errorCode);
        // Entries of list 376 are read as an id, then "|", then ";"-terminated codes. With entry
        // "5|100;200;", code 100 matches "|100;" and code 200 matches ";200;", and both return 5.
        // A last code without a trailing ";", as in "5|100;200", is not found for 200.
        String target1 = "|" + codeStr + ";";
        String target2 = ";" + codeStr + ";";
        Iterator<String> iterator = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(376).iterator();
        // The first matching entry in list order wins; entries without "|" are skipped.
        while (iterator.hasNext()) {
            String entry = iterator.next();
            if (!TextUtils.isEmpty(entry) && entry.contains("|")) {
                String id = entry.substring(0, entry.indexOf("|"));
                // An id that is not an integer is skipped.
                if (isNumeric(id) && (entry.contains(target1) || entry.contains(target2))) {
                    return Integer.parseInt(id);
                }
            }
        }
        return -1;
    }

    public static boolean isErrorCodeInList(int errorCode) {
        boolean isInList = false;
        Iterator<String> iterator = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(377).iterator();
        while (true) {
            if (iterator.hasNext()) {
                String errorCodes = iterator.next();
                // Each entry must equal the decimal code exactly, so "042" does not match 42.
                if (!TextUtils.isEmpty(errorCodes) && errorCodes.equals(String.valueOf(errorCode))) {
                    isInList = true;
                    break;
                }
            } else {
                break;
            }
        }
        return isInList;
    }

    public static boolean isUrlInAdRules(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return isUrlMatchingList(url, 318);
    }

    public static boolean isUrlMatchingList(String url, int listId) {
        String host;
        String urlPath;
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            // The URL constructor throws for text without a known protocol, so input like
            // "example.com/x" is rejected here.
            URL myurl = new URL(url);
            host = myurl.getHost();
            urlPath = myurl.getPath();
        } catch (Exception e) {
            return false;
        }
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String subUrlPath;
        String domain;
        ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(listId);
        DomainMatcher adBlackUrlMatcher = new DomainMatcher();
        if (hostList == null || hostList.size() <= 0) {
            return false;
        }
        Iterator<String> iterator = hostList.iterator();
        while (iterator.hasNext()) {
            String domainUrl = iterator.next();
            // Because the test is indexOf('/') > 0, an entry starting with "/" is treated as a
            // plain entry and added whole.
            if (domainUrl.indexOf('/') > 0) {
                domain = domainUrl.substring(0, domainUrl.indexOf('/'));
                subUrlPath = domainUrl.substring(domainUrl.indexOf('/'));
                if (!TextUtils.isEmpty(urlPath) && urlPath.startsWith(subUrlPath)) {
                    adBlackUrlMatcher.addDomain(domain);
                }
            } else {
                adBlackUrlMatcher.addDomain(domainUrl);
            }
        }
        // Only the parsed host is matched here, so a url's query string or port plays no part.
        return adBlackUrlMatcher.isContainsDomain(host);
    }

    public static boolean tryHandleAdUrl(Context context, String url, IX5WebViewBase webView) {
        // A URL goes to the cleanup manager only when it is absent from list 327 and present in
        // list 326; the manager's result becomes the return value.
        if (!isUrlMatchingList(url, 327) && isUrlMatchingList(url, 326)) {
            return AdCleanupManager.getInstance().handleUrl(context, url, webView);
        }
        return false;
    }

    public static boolean tryHandleVideoAdUrl(Context context, String url, IX5WebViewBase webView) {
        // Same rule for video ads, with list 342 excluding and list 341 including.
        if (!isUrlMatchingList(url, 342) && isUrlMatchingList(url, 341)) {
            return AdCleanupManager.getInstance().handleUrl(context, url, webView);
        }
        return false;
    }

    public static boolean isReinstallTipsUrl(String url) {
        return AdReinstallTips.shouldShowReinstallTips(url);
    }

    public static boolean isAdUrlInAnyList(String url) {
        // Only the include lists are consulted, so a URL that is also in list 327 or 342 still
        // counts.
        return isUrlMatchingList(url, 326) || isUrlMatchingList(url, 341);
    }

    public static boolean isHostInList329(String url) {
        boolean isInList = false;
        if (!TextUtils.isEmpty(url)) {
            ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(329);
            if (!hostList.isEmpty()) {
                DomainMatcher adLandPageUrlMatcher = new DomainMatcher();
                adLandPageUrlMatcher.addDomainList(hostList);
                isInList = adLandPageUrlMatcher.isContainsDomain(url);
            }
        }
        return isInList;
    }

    public static boolean isHostInList252(String url) {
        boolean isInList = false;
        if (!TextUtils.isEmpty(url)) {
            ArrayList<String> hostList = TbsDomainListDataProvider.getInstance(TbsBaseModuleShell.REQ_SRC_TBS).getDomainList(252);
            if (!hostList.isEmpty()) {
                DomainMatcher adLandPageUrlMatcher = new DomainMatcher();
                adLandPageUrlMatcher.addDomainList(hostList);
                isInList = adLandPageUrlMatcher.isContainsDomain(url);
            }
        }
        return isInList;
    }

    public static boolean canHookAdLoading() {
        String qua2 = TbsInfoUtils.getQUA2();
        // An empty QUA2 does not block. Only a non-empty QUA2 that lacks "PR=TRD" returns false
        // before the setting is read.
        if (!TextUtils.isEmpty(qua2) && !qua2.contains("PR=TRD")) {
            return false;
        }
        return PublicSettingManager.getInstance().canHookOverrideLoadingInAd();
    }

    public static boolean isLandPageQbUrl(String url) {
        // All three text checks must pass before the setting is consulted, and the channel marker
        // must appear with its leading comma.
        if (TextUtils.isEmpty(url) || !url.startsWith("mttbrowser://") || !url.contains(",ChannelID=TBS-Advertisement")) {
            return false;
        }
        return PublicSettingManager.getInstance().canOpenLandPageByQb();
    }
}
