// Stand-in for the host browser core's cloud domain lists: lists by id, set by the host.
package com.tencent.tbs.common.baseinfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TbsDomainListDataProvider {
    private static final Map<Integer, TbsDomainListDataProvider> INSTANCES = new ConcurrentHashMap<>();
    private final Map<Integer, List<String>> lists = new ConcurrentHashMap<>();

    public static TbsDomainListDataProvider getInstance(int reqSrc) {
        // There is one provider per request source, so lists set through one are not seen through
        // another.
        return INSTANCES.computeIfAbsent(reqSrc, k -> new TbsDomainListDataProvider());
    }

    public ArrayList<String> getDomainList(int id) {
        return new ArrayList<>(lists.getOrDefault(id, Collections.emptyList()));
    }

    public void setDomainList(int id, List<String> list) {
        lists.put(id, new ArrayList<>(list));
    }
}
