// Stand-in for the host browser core's domain matcher: a host matches a domain or any of its subdomains.
package com.tencent.tbscommon.utils;

import java.util.ArrayList;
import java.util.List;

public class DomainMatcher {
    private final List<String> domains = new ArrayList<>();

    public void addDomain(String d) {
        domains.add(d);
    }

    public void addDomainList(List<String> l) {
        domains.addAll(l);
    }

    public boolean isContainsDomain(String hostOrUrl) {
        String host = hostOrUrl != null && hostOrUrl.contains("://") ? UrlUtils.getHost(hostOrUrl) : hostOrUrl;
        if (host == null) {
            return false;
        }
        for (String domain : domains) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
