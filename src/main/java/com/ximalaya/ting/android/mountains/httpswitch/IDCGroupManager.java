/*
 * Routes hosts between two data-centre groups, sh-nh and sh-bs. adjustIdc parses a weighted config
 * string into mIdcDomainMap and randomly assigns each listed host to one group. resetIdc later
 * moves a host from the sh-bs list to the sh-nh list. processIdc reads that map to narrow a
 * domain's candidate IdcGroup list to the chosen group. getDomainDetail serves the fixed
 * per-domain candidate lists in mDomainDetailMap. Each public instance method synchronizes on the
 * single shared instance, so config updates and lookups do not interleave.
 */
package com.ximalaya.ting.android.mountains.httpswitch;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IDCGroupManager {

    private static IDCGroupManager INSTANCE;

    /**
     * Fixed table from a primary host to its candidates: the host itself in sh-nh and an alternate
     * host in sh-bs. SH_NH and SH_BS are compile-time constants, so reading them here is legal
     * even though they are declared below.
     */
    private ConcurrentHashMap<String, DomainDetail> mDomainDetailMap = new ConcurrentHashMap<String, DomainDetail>() {
        {
            put("mobile.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("mobile.ximalaya.com", SH_NH));
                    add(new IdcGroup("mobilehera.ximalaya.com", SH_BS));
                }
            }));

            put("search.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("search.ximalaya.com", SH_NH));
                    add(new IdcGroup("searchera.ximalaya.com", SH_BS));
                }
            }));

            put("mpay.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("mpay.ximalaya.com", SH_NH));
                    add(new IdcGroup("mpayhera.ximalaya.com", SH_BS));
                }
            }));

            put("mp.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("mp.ximalaya.com", SH_NH));
                    add(new IdcGroup("mphera.ximalaya.com", SH_BS));
                }
            }));

            put("passport.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("passport.ximalaya.com", SH_NH));
                    add(new IdcGroup("passporthera.ximalaya.com", SH_BS));
                }
            }));

            put("qf.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("qf.ximalaya.com", SH_NH));
                    add(new IdcGroup("qfhera.ximalaya.com", SH_BS));
                }
            }));

            put("api.ximalaya.com", new DomainDetail(new ArrayList<IdcGroup>() {
                {
                    add(new IdcGroup("api.ximalaya.com", SH_NH));
                    add(new IdcGroup("apihera.ximalaya.com", SH_BS));
                }
            }));
        }
    };


    private static final String SH_NH = "sh-nh"; //南汇

    private static final String SH_BS = "sh-bs"; //宝山


    private Random mRandom = new Random();

    /**
     * Maps a group name (sh-bs or sh-nh) to the host fragments that the last adjustIdc assigned to
     * it. A value holding the single entry "all" sends every domain to that group.
     */
    private ConcurrentHashMap<String, List<String>> mIdcDomainMap = new ConcurrentHashMap<>();

    /**
     * Holds the last config accepted by adjustIdc, so an identical string does not re-roll the
     * random split.
     */
    private String lastIdcStr;

    private IDCGroupManager() {
    }

    public static synchronized IDCGroupManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new IDCGroupManager();
        }
        return INSTANCE;
    }

    //重置idc名称

    public synchronized void resetIdc(String domainName) {
        Log.d("idc", "resetIdc() called with: domainName = [" + domainName + "]");
        // There is nothing to move before any config has been applied.
        if (TextUtils.isEmpty(domainName) || mIdcDomainMap.size() == 0) {
            return;
        }
        // Only the first label is compared, e.g. "mobile.ximalaya.com" gives "mobile".
        String[] split = domainName.split("\\.");
        if (split == null || split.length == 0) {
            return;
        }
        if (TextUtils.isEmpty(split[0])) {
            return;
        }
        List<String> domainList = mIdcDomainMap.get(SH_BS);
        if (domainList == null || domainList.size() == 0) {
            return;
        }
        for (int i = 0; i < domainList.size(); i++) {
            String domain = domainList.get(i);
            // On an exact match with a config entry, the entry is removed from the sh-bs list and
            // appended to the sh-nh list taken from the map.
            if (domain.equals(split[0])) {
                domainList.remove(i);
                List<String> nhDomains = mIdcDomainMap.get(SH_NH);
                if (nhDomains == null) {
                    nhDomains = new ArrayList<>();
                }
                nhDomains.add(split[0]);
                Log.d("idc", "重置到南汇 resetIdc: " + split[0]);
            }
        }
    }

    /**
     * 解析idc配置字符串，按权重把域名分配到宝山或南汇
     */
    public synchronized void adjustIdc(String idcConfig) {
        if (TextUtils.isEmpty(idcConfig)) {
            return;
        }

        // A repeated config does nothing. lastIdcStr is stored before parsing, so a string that
        // fails to parse is not retried either.
        if (idcConfig.equals(lastIdcStr)) {
            return;
        }

        lastIdcStr = idcConfig;

        try {
            // The map is cleared first. If parsing throws below, it stays empty, and processIdc
            // then returns every domain's list unchanged.
            mIdcDomainMap.clear();
            // Items are split by "|", and each has the form "group@host$percent#host$percent".
            // Example: "sh-bs@mobile$30#api$100|sh-nh@search$50".
            String[] idcStrArr = idcConfig.split("\\|");
            // A lone item whose part after "@" is "all", e.g. "sh-bs@all", sends every domain to
            // that group. Without an "@", indexOf returns -1, so the whole item is compared. A
            // lone "all" item with any other prefix falls through to the loop.
            if (idcStrArr.length == 1 && "all".equals(idcStrArr[0].substring(idcStrArr[0].indexOf("@") + 1))) {
                if (idcConfig.startsWith(SH_BS)) {
                    mIdcDomainMap.put(SH_BS, Collections.singletonList("all"));
                    return;
                } else if (idcConfig.startsWith(SH_NH)) {
                    mIdcDomainMap.put(SH_NH, Collections.singletonList("all"));
                    return;
                }
            }

            List<String> bsList = new ArrayList<>();
            List<String> nhList = new ArrayList<>();

            for (int i = 0; i < idcStrArr.length; i++) {
                String arrItem = idcStrArr[i];
                // Items that start with neither group name are ignored.
                if (arrItem.startsWith(SH_BS)) {
                    //宝山机房
                    String domainStr = arrItem.substring(arrItem.indexOf("@") + 1);
                    //获取域名列表
                    String[] domains = domainStr.split("#");
                    for (String domain : domains) {
                        String[] domainArr = domain.split("\\$");
                        String host = domainArr[0];//域名
                        // A missing "$" or a non-numeric weight throws here, and the catch below
                        // handles it.
                        int percent = Integer.valueOf(domainArr[1]);//权重
                        int random = mRandom.nextInt(100);
                        Log.d("idc", "random = " + random + " percent = " + percent);
                        // nextInt(100) yields 0..99, so percent is the chance of going to sh-bs:
                        // 30 gives about 30%, 0 never, and 100 or more always.
                        if (random < percent) {
                            //走宝山
                            Log.d("idc", "添加 " + host + " 到宝山");
                            bsList.add(host);
                        } else {
                            //走南汇
                            Log.d("idc", "添加 " + host + " 到南汇");
                            nhList.add(host);
                        }
                    }
                } else if (arrItem.startsWith(SH_NH)) {
                    //南汇机房
                    String domainStr = arrItem.substring(arrItem.indexOf("@") + 1);
                    //获取域名列表
                    String[] domains = domainStr.split("#");
                    for (String domain : domains) {
                        String[] domainArr = domain.split("\\$");
                        String host = domainArr[0];
                        int percent = Integer.valueOf(domainArr[1]);//权重
                        int random = mRandom.nextInt(100);
                        Log.d("idc", "random = " + random + " percent = " + percent);
                        // Same roll as above, but here the weight is the chance of going to sh-nh.
                        if (random < percent) {
                            //走南汇
                            Log.d("idc", "添加 " + host + " 到南汇");
                            nhList.add(host);
                        } else {
                            //走宝山
                            Log.d("idc", "添加 " + host + " 到宝山");
                            bsList.add(host);
                        }
                    }
                }
            }


            // Both lists are stored even when empty, and an empty list never matches in
            // processIdc.
            mIdcDomainMap.put(SH_BS, bsList);
            mIdcDomainMap.put(SH_NH, nhList);

            Log.d("idc", "打印 mIdcDomainMap : ");
            Set<Map.Entry<String, List<String>>> entries = mIdcDomainMap.entrySet();
            for (Map.Entry<String, List<String>> entry : entries) {
                Log.d("idc", "idc = " + entry);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 获取某个域名的http切换描述信息
     */
    @Nullable
    public synchronized DomainDetail getDomainDetail(String domain) {
        // Returns null for any domain missing from the fixed table.
        if (mDomainDetailMap != null && mDomainDetailMap.containsKey(domain)) {
            DomainDetail detail = mDomainDetailMap.get(domain);
            if (detail != null) {
                return detail;
            }
        }
        return null;
    }

    /**
     * Picks the group whose list holds a substring of domain ("mobile" matches
     * "mobile.ximalaya.com") or is "all". break exits only the inner loop, so a later matching
     * entry overrides an earlier one.
     */
    public synchronized List<IdcGroup> processIdc(String domain, List<IdcGroup> httpDomainList) {
        String idcName = "";
        boolean canAdjust = false;
        Set<Map.Entry<String, List<String>>> entries = mIdcDomainMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            for (String s : entry.getValue()) {
                // The "all" test sits inside the per-entry loop, so an empty list can never match.
                if (domain.contains(s) || entry.getValue().contains("all")) {
                    canAdjust = true;
                    idcName = entry.getKey();
                    break;
                }
            }
        }
        // With no match, the caller's list is returned as it is.
        if (!canAdjust || TextUtils.isEmpty(idcName)) {
            return httpDomainList;
        }
        //符合指定的idc
        List<IdcGroup> list = new ArrayList<>();
        for (IdcGroup group : httpDomainList) {
            if (idcName.equals(group.idcName)) {
                list.add(group);
            }
        }
        // The full list is also returned when no candidate carries the chosen group name.
        if (list.size() == 0) {
            //万一不存在对应的idc，兜底返回全部
            return httpDomainList;
        }
        return list;
    }

}
