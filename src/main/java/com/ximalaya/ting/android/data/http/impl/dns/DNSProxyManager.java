/*
 * Keeps a domain-to-IP table filled from a remote JSON endpoint and answers lookups from it only
 * while both the config flag and the static active flag are on. refresh throttles by the cache
 * time the server sends and starts at most one background Worker. The Worker clears the table,
 * fetches the URL through the injected IHttpService, and rebuilds the table by picking one IP per
 * domain by priority. A second map records every host ever mapped to an IP and is never cleared.
 * The no-argument getInstance returns null until the two-argument one has run.
 */
package com.ximalaya.ting.android.data.http.impl.dns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.ximalaya.ting.android.config.IconfigChangeListener;
import com.ximalaya.ting.android.config.IconfigService;
import com.ximalaya.ting.android.data.http.IHttpResponse;
import com.ximalaya.ting.android.data.http.IHttpService;
import com.ximalaya.ting.android.data.http.impl.HttpRequest;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态域名解析
 */
public class DNSProxyManager implements IconfigChangeListener {

    private static final String TAG = "dns-proxy";
    private static final String CONFIG_ENABLE_DNS_PROXY = "enable_dnsproxy";
    private static final long DEFAULT_CACHE_TIME = 300*1000L;
    private static final long MIN_CACHE_TIME = 60*1000L;

    private static DNSProxyManager sInstance = null;
    private static volatile boolean active;

    /**
     * Mirrors the enable_dnsproxy config value and becomes true again when the config drops it.
     * Together with the static active flag, it gates both refresh and getIP.
     */
    private volatile boolean enable = true;
    private IHttpService http;
    private volatile long cacheTime = DEFAULT_CACHE_TIME;
    /**
     * Set only when a Worker actually starts, so a failed fetch still blocks new refreshes until
     * cacheTime has passed.
     */
    private long lastRefreshTime;
    /**
     * The Worker in flight, or null. refresh starts a new one only when this is null, and the
     * Worker clears it under the same lock when it ends.
     */
    private Worker running;
    private Map<String,String> resolution = new ConcurrentHashMap<>();
    private Map<String, Set<String>> ip2HostBackup = new ConcurrentHashMap<>();
    private DNSProxyProvider dnsProxyProvider;
    private String url;

    private DNSProxyManager(IHttpService http, IconfigService configService){
        this.http = http;
        this.enable = configService.getBoolean(CONFIG_ENABLE_DNS_PROXY, true);
        configService.addListener(CONFIG_ENABLE_DNS_PROXY,this);
    }

    public static DNSProxyManager getInstance(IHttpService http, IconfigService configService){
        if (sInstance == null) {
            synchronized (DNSProxyManager.class) {
                if (sInstance == null) {
                    sInstance = new DNSProxyManager(http, configService);
                }
            }
        }
        return sInstance;
    }

    public DNSProxyManager setDNSProxyProvider(DNSProxyProvider provider){
        this.dnsProxyProvider = provider;
        return this;
    }

    public static DNSProxyManager getInstance(){
        return sInstance;
    }

    public static void setDNSProxyActive(boolean active){
        DNSProxyManager.active = active;
    }

    public Boolean isDNSProxyOpen(){
        return enable && active;
    }

    public synchronized void refresh(String url){
        //如果配置是关闭的或者同时没有调用者激活功能，不允许刷新
        if(!enable || !active){
            Log.w(TAG, "refresh stop because the config enable return false");
            return;
        }

        if(TextUtils.isEmpty(url)){
            Log.w(TAG,"refresh stop because the url is null");
            return;
        }

        //如果数据还没过期，取消本次刷新
        if((SystemClock.elapsedRealtime() - lastRefreshTime) < cacheTime){
            Log.w(TAG,"refresh stop because the data has updated in "+cacheTime+"ms");
            return;
        }

        //更新中不能再更新
        this.url = url;
        if(running == null){
            running = new Worker(url);
            running.start();
            lastRefreshTime = SystemClock.elapsedRealtime();
            Log.i(TAG,"refreshing dns proxy config...");
        }
    }

    /**
     * Runs the gate and throttle checks, then takes the URL from the provider if one is set, else
     * the one stored by the last refresh(url). It passes that URL to refresh(url), which checks
     * everything again under the lock.
     */
    public void refresh() {
        //如果配置是关闭的或者同时没有调用者激活功能，不允许刷新
        if(!enable || !active){
            Log.w(TAG, "refresh stop because the config enable return false");
            return;
        }

        //如果数据还没过期，取消本次刷新
        if((SystemClock.elapsedRealtime() - lastRefreshTime) < cacheTime){
            Log.w(TAG,"refresh stop because the data has updated in "+cacheTime+"ms");
            return;
        }

        if (dnsProxyProvider != null) {
            this.url = dnsProxyProvider.getUrl();
        }

        if(TextUtils.isEmpty(url)) {
            Log.w(TAG, "'url' cannot be null when refreshing");
            return;
        }
        refresh(url);
    }

    public String getIP(String domain){
        if(!enable || !active){
            return null;
        }

        return resolution.get(domain);
    }

    /**
     * Linear scan over the current table that returns the first domain whose chosen IP equals ip.
     * Unlike getIP, it ignores the enable and active flags.
     */
    public String getDomain(String ip){
        Set<String> keySet = resolution.keySet();
        for (String key : keySet) {
            if (resolution.get(key).equals(ip))
                return key;
        }
        return null;
    }

    /**
     * Answers from the backup map, which survives the clearing in Worker.run, so it can list hosts
     * an IP served in earlier refreshes.
     */
    public Set<String> getHostsByIP(String ip){
        return ip2HostBackup.get(ip);
    }

    @Override
    public void onConfigChange(String key, JsonElement oldValue, JsonElement newValue) {
        if(newValue != null){
            enable = newValue.getAsBoolean();
        }else{
            enable = true;
        }
    }

    private class Worker extends Thread {
        private String url;
        public Worker(String url){this.url = url;}
        @Override
        public void run() {
            // Cleared before fetching, so getIP returns null for every domain while the request
            // runs, and the table stays empty if the request fails.
            resolution.clear();
            try {
                HttpRequest httpGet = HttpRequest.get(url);
                IHttpResponse response = http.execSync(httpGet);
                byte[] result = (byte[]) response.result();
                String str = new String(result, "UTF-8");
                updateResolution(str);
                Log.d(TAG, "refresh success ("+ str +")");
            } catch (Exception e){
                //ignore
            }
            // Resets running only if it still points at this Worker, which lets the next refresh
            // start a new one.
            synchronized (DNSProxyManager.this) {
                if(running == this){
                    running = null;
                }
            }
        }

        private void updateResolution(String result) {
            try {
                JSONObject json = new JSONObject(result);
                Object errNo = json.get("errno");
                // Only an errno equal to the Integer 0 goes on. Any other value returns, leaving
                // cacheTime and the table untouched.
                if(!errNo.equals(0))
                    return;

                //更新缓存时间
                long time = json.optInt("cache") * 1000L;
                if(time<MIN_CACHE_TIME)
                    time = MIN_CACHE_TIME;
                cacheTime = time;

                //更新域名解析
                JSONArray data = json.getJSONArray("data");
                for(int i=0;i<data.length();i++){
                    JSONObject entry = (JSONObject) data.get(i);
                    Iterator<String> iterator = entry.keys();
                    if(iterator.hasNext()){
                        String key = iterator.next();
                        JSONArray candidates = entry.getJSONArray(key);
                        String bestIp = null;
                        int prio = Integer.MAX_VALUE;
                        for(int j =0;j<candidates.length();j++){
                            JSONObject candidate = candidates.getJSONObject(j);
                            int candidatePrio = candidate.optInt("prio");
                            // A prio of 0 wins at once, and so does a missing prio, which optInt
                            // reads as 0. Otherwise the strictly lowest prio wins, so prios 3, 1,
                            // 1 pick the first candidate with 1.
                            if(candidatePrio == 0){
                                bestIp = candidate.getString("ip");
                                break;
                            }else{
                                if(candidatePrio<prio){
                                    prio = candidatePrio;
                                    bestIp = candidate.getString("ip");
                                }
                            }
                        }

                        if(bestIp == null){
                            continue;
                        }
                        resolution.put(key,bestIp);
                        putIp2HostRecord(bestIp,key);
                    }
                }
            } catch (Exception e){
                Log.w(TAG,"update resolution fail",e);
            }
        }
    }

    private void putIp2HostRecord(String ip, String key) {
        Set<String> set = ip2HostBackup.get(ip);
        if (set == null) {
            set = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            ip2HostBackup.put(ip, set);
        }
        set.add(key);
    }

    public interface DNSProxyProvider {
        String getUrl();
    }
}
