/*
 * Resolves host names to IP addresses through an HTTP DNS endpoint and caches the results in
 * HttpDnsCache, returning null whenever callers should fall back to system DNS. The list of server
 * addresses (flag, address list, current index, last update time) is loaded from SharedPreferences
 * at construction. It is refreshed in the background from bgpUrl once it is older than
 * bgpUpdateInterval, and written back when a fetch yields addresses. resolveHost never waits on
 * the network: it returns a cached IP only when useExpired is set, and otherwise queues at most
 * one background lookup per host, gated by a per-host failure filter. start turns on saving of
 * preload hosts' IPs and reloads the saved list.
 */
package com.tencent.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.tencent.httpdns.model.BgpIpInfo;
import com.tencent.httpdns.model.DnsRecord;
import com.tencent.httpdns.util.HttpDnsReporter;
import com.tencent.httpdns.util.LogHolder.HttpDnsLogger;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

class HttpDnsService {

    private static final String TAG = "HttpDNSService";

    /**
     * Outcome codes stored in HttpResult.code; only CODE_SUCCESS lets a body be parsed, and
     * CODE_PARSE_ERROR is set only when the server-list JSON wrapper fails to parse.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_RESPONSE_EMPTY = 1;
    private static final int CODE_PARSE_ERROR = 2;
    private static final int CODE_HTTP_EXCEPTION = 3;
    /**
     * Total attempts in resolveDns including the first: retryIndex starts at 1 and the loop runs
     * while it is below 3, so two more attempts at most.
     */
    private static final int MAX_RETRY_TIMES = 3;
    /**
     * A server-list flag of 0 makes canResolve refuse every host; the preference default is 1, so
     * resolution is on when nothing is stored.
     */
    private static final int BGPIP_FLAG_DISABLE_HTTPDNS = 0;

    /**
     * Live server list, replaced or index-updated only inside updateBgpIpInfo under bgpLock, but
     * read without the lock by resolveHost and the refresh task.
     */
    private BgpIpInfo bgpIpInfo;
    private byte[] bgpLock = new byte[0];
    /**
     * Static, so shared by all instances; a host stays in it while its renewal task is queued or
     * running, which keeps refreshHost to one queued task per host.
     */
    private static final Map<String, Boolean> renewingHosts = new ConcurrentHashMap<>();
    /**
     * Milliseconds, compared against a currentTimeMillis difference; 7200000 ms is two hours.
     */
    private static long bgpUpdateInterval = 7200000L;
    /**
     * While empty, refreshBgpIpList returns at once and the server list is never fetched.
     */
    private static String bgpUrl = "";

    /**
     * Last content written under "cache_iplist"; saveIpList compares against it to skip identical
     * writes.
     */
    private String cachedIpList = "";
    /**
     * Stays false until start runs, so scheduleSaveIpList does nothing before then.
     */
    private boolean persistEnabled = false;
    /**
     * Matched case-insensitively in isPreloadHost; a successful lookup of one of these hosts
     * triggers a save of the IP list.
     */
    public static String[] preloadHosts;
    /**
     * Matched with a case-sensitive endsWith; a host must end with one of these to be resolved at
     * all.
     */
    public static String[] allowedDomainSuffixes = {".service.example"};
    /**
     * Only its presence in pendingResolves matters; the same object is used for every host.
     */
    private static final Object resolvingMarker = new Object();

    /**
     * Host to marker; a present key means a lookup is queued, running, or already filled the
     * cache.
     */
    private Map<String, Object> pendingResolves = new ConcurrentHashMap<>();

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Only the persisted server list is loaded here; IP-list persistence stays off until start is
     * called.
     */
    public HttpDnsService(Context context, String cachePath) {
        loadBgpIpInfo(context);
    }

    private void loadBgpIpInfo(Context context) {
        // One editor is created and reused by saveBgpIpInfo and saveIpList, each taking the prefs
        // lock before writing through it.
        prefs = context.getSharedPreferences("httpdnsinfo", Context.MODE_PRIVATE);
        synchronized (prefs) {
            prefsEditor = prefs.edit();
        }

        bgpIpInfo = new BgpIpInfo();
        bgpIpInfo.setFlag(prefs.getInt("BGPIP_flag", 1));
        bgpIpInfo.setLastUpdateTime(prefs.getLong("BGPIP_lastUpdateTime", 0L));

        // The stored list is semicolon-joined as written by saveBgpIpInfo; invalid entries are
        // dropped, and if all are dropped the list stays empty, so canResolve refuses every host
        // until a refresh fills it.
        String listString = prefs.getString("BGPIP_ipList", null);
        if (!TextUtils.isEmpty(listString)) {
            String[] array = listString.split(";");
            List<String> list = new ArrayList<>();
            for (String s : array) {
                if (isValidIp(s)) {
                    list.add(s);
                }
            }
            bgpIpInfo.setIpList(list);
        } else {
            // Nothing stored: a single built-in address is used.
            List<String> list = new ArrayList<>();
            list.add("119.29.29.29");
            bgpIpInfo.setIpList(list);
        }

        HttpDnsLogger.log(Log.ERROR, TAG, "loadBGPIP: " + bgpIpInfo.toString());
    }

    /**
     * Snapshot taken under the lock so resolveDns can advance the index through nextBgpIp without
     * touching the live object; an absent or empty list is replaced by the built-in address.
     */
    private BgpIpInfo copyBgpIpInfo() {
        synchronized (bgpLock) {
            BgpIpInfo newBgpIpInfo = new BgpIpInfo();
            if (bgpIpInfo != null) {
                newBgpIpInfo.setFlag(bgpIpInfo.getFlag());
                newBgpIpInfo.setLastUpdateTime(bgpIpInfo.getLastUpdateTime());
                newBgpIpInfo.setIndex(bgpIpInfo.getIndex());
                newBgpIpInfo.setIpList(bgpIpInfo.getIpList());
            }
            if (newBgpIpInfo.getIpList() == null || newBgpIpInfo.getIpList().size() <= 0) {
                List<String> list = new ArrayList<>();
                list.add("119.29.29.29");
                newBgpIpInfo.setIpList(list);
            }
            return newBgpIpInfo;
        }
    }

    /**
     * The refresh task passes info stamped with the current time, which is later than the live
     * time and replaces the object. resolveDns passes a snapshot with the same time, e.g. T
     * against T, so only the index is adopted, recording which address answered.
     */
    private void updateBgpIpInfo(BgpIpInfo newBgpIpInfo) {
        if (newBgpIpInfo != null) {
            synchronized (bgpLock) {
                if (bgpIpInfo != null && newBgpIpInfo.getLastUpdateTime() <= bgpIpInfo.getLastUpdateTime()) {
                    bgpIpInfo.setIndex(newBgpIpInfo.getIndex());
                } else {
                    bgpIpInfo = newBgpIpInfo;
                }
            }
        }
    }

    private void saveBgpIpInfo(BgpIpInfo newBgpIpInfo) {
        if (prefs == null || newBgpIpInfo == null || newBgpIpInfo.getIpList() == null) {
            return;
        }
        String listString = "";
        int count = newBgpIpInfo.getIpList().size();
        if (count == 0) {
            return;
        }

        listString = newBgpIpInfo.getIpList().get(0);
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                listString += ";" + newBgpIpInfo.getIpList().get(i);
            }
        }

        // apply writes asynchronously; the prefs lock serialises use of the shared editor with
        // saveIpList.
        synchronized (prefs) {
            prefsEditor.putInt("BGPIP_flag", newBgpIpInfo.getFlag()).putLong("BGPIP_lastUpdateTime",
                    newBgpIpInfo.getLastUpdateTime()).putString("BGPIP_ipList", listString).apply();
        }
    }

    /**
     * Used for the server-list reply; each rejected entry is logged, and the result may be empty,
     * which the refresh task treats as a failed fetch.
     */
    private List<String> filterValidIps(String[] array) {
        List<String> list = new ArrayList<>();
        for (String s : array) {
            if (Patterns.IP_ADDRESS.matcher(s).matches()) {
                list.add(s);
            } else {
                HttpDnsLogger.log(Log.ERROR, TAG, "filterInvalidIP invalid ip: " + s);
            }
        }
        return list;
    }

    /**
     * Null or empty input returns false before the pattern is tried.
     */
    public static boolean isValidIp(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        return Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * Entries are not removed here; each cached host gets a renewal queued through refreshHost,
     * which re-runs its lookup.
     */
    public void clearAllCache() {
        Set<String> cachedHosts = HttpDnsCache.getCache().keySet();
        HttpDnsLogger.log(Log.INFO, TAG, "clear all cached, cachedHost: " + cachedHosts);
        if (cachedHosts != null && cachedHosts.size() > 0) {
            for (String host : cachedHosts) {
                refreshHost(host);
            }
        }
    }

    /**
     * Drops the entry and the host's once-per-host lookup marker. With isIntensive false nothing
     * more happens, and the next resolveHost call queues a fresh lookup; with true a renewal is
     * queued at once.
     */
    public void clearCache(String host, boolean isIntensive) {
        HttpDnsLogger.log(Log.INFO, TAG, "clear single cached, host: " + host + ", renew: " + isIntensive);
        if (!TextUtils.isEmpty(host)) {
            HttpDnsCache.getCache().remove(host);
            pendingResolves.remove(host);
            if (isIntensive) {
                refreshHost(host);
            }
        }
    }

    /**
     * put returns the previous value, so null means no renewal was in flight. The task clears the
     * pendingResolves marker so resolveHost will queue a fresh lookup; because resolveHost only
     * queues it, the renewingHosts entry is removed as soon as that call returns, usually before
     * the lookup finishes.
     */
    public void refreshHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        Boolean result = renewingHosts.put(host, true);
        if (result == null) {
            HttpDnsLogger.log(Log.INFO, TAG, "renew cached ip, host: " + host);
            ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    pendingResolves.remove(host);
                    resolveHost(host, false);
                    renewingHosts.remove(host);
                }
            });
        }
    }

    // Response format: "ip1;ip2;...,flag"
    private BgpIpInfo parseBgpIpResponse(String response) {
        BgpIpInfo newBgpIpInfo = null;
        if (!TextUtils.isEmpty(response)) {
            BgpIpInfo parsed = new BgpIpInfo();

            int index = response.lastIndexOf(",");
            if (index != -1) {
                String s = response.substring(index + 1);
                String[] array = response.substring(0, index).split(";");
                try {
                    parsed.setFlag(Integer.parseInt(s.trim()));
                } catch (Exception e) {
                    HttpDnsLogger.log(Log.ERROR, TAG, "parse error!!\n" + Log.getStackTraceString(e));
                }
                parsed.setIpList(filterValidIps(array));
                newBgpIpInfo = parsed;
            }
        }
        return newBgpIpInfo;
    }

    // Response format: "ip1;ip2;...,ttl"
    private List<DnsRecord> parseDnsRecords(String response, String host) {
        List<DnsRecord> list = null;

        if (!TextUtils.isEmpty(response)) {
            try {
                int index = response.lastIndexOf(",");
                String s = response.substring(index + 1);
                String[] array = response.substring(0, index).split(";");

                List<DnsRecord> records = new ArrayList<DnsRecord>();
                for (String ip : array) {
                    if (isValidIp(ip)) {
                        DnsRecord record = new DnsRecord();
                        record.setIp(ip);
                        record.setHost(host);
                        record.setTtl(Long.parseLong(s.trim()));
                        record.setTimestamp(System.currentTimeMillis());
                        records.add(record);
                    }
                }
                list = records;
            } catch (Exception e) {
                HttpDnsLogger.log(Log.ERROR, TAG, "parse error!!\n" + Log.getStackTraceString(e));
            }
        }

        return list;
    }

    /**
     * Never throws. A null or empty response gives CODE_RESPONSE_EMPTY with responseCode -1; a
     * non-empty one is recorded as HTTP 200 without reading the real status; any Throwable gives
     * CODE_HTTP_EXCEPTION.
     */
    private HttpResult httpGet(String url, int retryIndex) {
        boolean result = false;
        long startTime = SystemClock.elapsedRealtime();
        HttpResult httpResult = new HttpResult();
        httpResult.retryIndex = retryIndex;
        try {
            String response = CommonURLConnReq.connectUrl(url,null);
            long elapse = SystemClock.elapsedRealtime() - startTime;
            result = !TextUtils.isEmpty(response);
            httpResult.code = result ? CODE_SUCCESS : CODE_RESPONSE_EMPTY;
            httpResult.responseCode = TextUtils.isEmpty(response) ? -1 : HttpURLConnection.HTTP_OK;
            httpResult.body = response;
            HttpDnsLogger.log(Log.INFO, TAG, "http request, success: " + result + ", elapse: " + elapse + "ms, result: " + httpResult);
        } catch (Throwable e) {
            long elapse = SystemClock.elapsedRealtime() - startTime;
            httpResult.code = CODE_HTTP_EXCEPTION;
            httpResult.throwable = e;
            HttpDnsLogger.log(Log.WARN, TAG, "http request error!! elapse: " + elapse + "ms, Throwable: " + e+",url="+url);
        }

        return httpResult;
    }

    /**
     * Static, so it applies to every instance from the next refresh check on.
     */
    public static void setBgpUrl(String url) {
        bgpUrl = url;
    }

    public static void setBgpUpdateInterval(long interval) {
        bgpUpdateInterval = interval;
    }

    /**
     * Runs on every resolveHost call. A negative interval (the clock moved back) also counts as
     * stale, and a last update time of 0 always does. getAndSet is evaluated only when stale, and
     * its true result stops a second refresh while one is queued or running.
     */
    private void refreshBgpIpList(final BgpIpInfo info) {
        if (TextUtils.isEmpty(bgpUrl) || info == null) {
            return;
        }
        long timeInterval = System.currentTimeMillis() - info.getLastUpdateTime();
        boolean needUpdate = (timeInterval < 0 || timeInterval > bgpUpdateInterval) && !updating.getAndSet(true);
        HttpDnsLogger.log(Log.DEBUG, TAG, "updateBGPIPList, needUpdate: " + needUpdate + ", interval: " + timeInterval + ", specified: " + bgpUpdateInterval + ", BGPIPListItem: " + info);

        if (needUpdate) {
            ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    // Another refresh already moved the live time past this snapshot's, so the
                    // fetch is skipped and the flag cleared.
                    if (bgpIpInfo != null && bgpIpInfo.getLastUpdateTime() > info.getLastUpdateTime()) {
                        HttpDnsLogger.log(Log.INFO, "HttpDNS", "bgp ip already update, time: " + info.getLastUpdateTime() + ", current update time: " + bgpIpInfo.getLastUpdateTime());
                        updating.getAndSet(false);
                        return;
                    }

                    long startTime = SystemClock.elapsedRealtime();
                    HttpResult httpResult = httpGet(bgpUrl, info.getIndex());
                    long elapse = SystemClock.elapsedRealtime() - startTime;
                    HttpDnsLogger.log(Log.INFO, "HttpDNS", "sendBGPIPHttpGet done, elapse: " + elapse + ", result: " + httpResult);

                    BgpIpInfo newBgpIpInfo = null;
                    boolean shouldSave = false;
                    // The body is a JSON wrapper: when result.ret is 0, data.httpdns_svr_ip holds
                    // a JSON string whose "value" is the "ips,flag" text. Any JSONException
                    // empties the body and sets CODE_PARSE_ERROR, which is then reported through
                    // reportBgpError.
                    if (httpResult.code == CODE_SUCCESS && !TextUtils.isEmpty(httpResult.body)) {
                        try {
                            JSONObject json = new JSONObject(httpResult.body);
                            int ret = json.getJSONObject("result").getInt("ret");
                            if (ret == 0) {
                                String valueStr = json.getJSONObject("data").getString("httpdns_svr_ip");
                                json = new JSONObject(valueStr);
                                httpResult.body = json.getString("value");
                            }
                        } catch (JSONException e) {
                            httpResult.body = "";
                            httpResult.code = CODE_PARSE_ERROR;
                        }
                    }
                    if (httpResult.code == CODE_SUCCESS) {
                        newBgpIpInfo = parseBgpIpResponse(httpResult.body);
                        shouldSave = newBgpIpInfo != null && newBgpIpInfo.getIpList() != null && newBgpIpInfo.getIpList().size() > 0;
                        if (!shouldSave) {
                            HttpDnsReporter.reportBgpParseFailure(elapse, httpResult.body, bgpUrl);
                        }
                    } else {
                        HttpDnsReporter.reportBgpError(elapse, httpResult.code, httpResult.responseCode, bgpUrl, httpResult.throwable != null ? httpResult.throwable.toString() : "");
                    }

                    if (!shouldSave) {
                        // On any failure, including a reply with no valid address, the old info is
                        // reused, but its timestamp is still moved forward. With the default
                        // interval of 7200000 ms, a failed fetch therefore waits about two hours
                        // before the next attempt. Only a parsed, non-empty list replaces the live
                        // info and is written to preferences.
                        newBgpIpInfo = info;
                    }
                    newBgpIpInfo.setLastUpdateTime(System.currentTimeMillis());
                    updateBgpIpInfo(newBgpIpInfo);
                    if (shouldSave) {
                        saveBgpIpInfo(newBgpIpInfo);
                    }

                    updating.getAndSet(false);
                }
            });
        }
    }

    /**
     * An out-of-range index is reset to 0 in the passed info itself. The URL is the HTTP prefix,
     * the chosen address, then "/d?dn=" plus the host and "&ttl=1"; null is returned when the list
     * is absent or empty.
     */
    private static String buildResolveUrl(String host, BgpIpInfo info) {
        String url = null;
        if (info != null && info.getIpList() != null && info.getIpList().size() > 0) {
            if (info.getIpList().size() <= info.getIndex()) {
                info.setIndex(0);
            }
            url = CommonURLMng.getUrlHttpPrefix() + info.getIpList().get(info.getIndex()) + "/d?dn=" + host + "&ttl=1";
            HttpDnsLogger.log(Log.INFO, "HttpDNS", "resolveDns url:" + url);
        }

        return url;
    }

    /**
     * Round-robin step: with two addresses and index 1 the index becomes 2, which is out of range
     * and wraps to 0.
     */
    private static void nextBgpIp(BgpIpInfo info) {
        if (info != null) {
            info.setIndex(info.getIndex() + 1);
            if (info.getIpList() != null && info.getIpList().size() <= info.getIndex()) {
                info.setIndex(0);
            }
        }
    }

    private static boolean isAllowedDomain(String host) {
        if (!TextUtils.isEmpty(host)) {
            for (String suffix : allowedDomainSuffixes) {
                if (host.endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty preloadHosts means no host is a preload host.
     */
    public static boolean isPreloadHost(String host) {
        if (!TextUtils.isEmpty(host) && preloadHosts != null && preloadHosts.length > 0) {
            for (String s : preloadHosts) {
                if (host.equalsIgnoreCase(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads only the passed info, so it reflects whatever object resolveHost read without the
     * lock.
     */
    private boolean canResolve(String host, BgpIpInfo info) {
        return info != null && info.getFlag() != BGPIP_FLAG_DISABLE_HTTPDNS && info.getIpList() != null && info.getIpList().size() > 0 && isAllowedDomain(host);
    }

    /**
     * Runs on a worker thread. The first attempt uses the snapshot's current index; each failure
     * moves to the next address, so three addresses from index 0 are tried as 0, 1, 2, while a
     * single address is hit three times. If a retry URL comes back empty, the previous failed
     * result is kept.
     */
    private void resolveDns(final String host) {
        BgpIpInfo bgpIpInfo = copyBgpIpInfo();
        try {
            String queryUrl = buildResolveUrl(host, bgpIpInfo);
            if (!TextUtils.isEmpty(queryUrl)) {
                long startTime = SystemClock.elapsedRealtime();
                HttpResult httpResult = httpGet(queryUrl, bgpIpInfo.getIndex());
                if (httpResult.code != CODE_SUCCESS) {
                    int retryIndex = 1;
                    while (retryIndex < MAX_RETRY_TIMES && httpResult.code != CODE_SUCCESS){
                        retryIndex++;
                        nextBgpIp(bgpIpInfo);
                        queryUrl = buildResolveUrl(host, bgpIpInfo);
                        if (!TextUtils.isEmpty(queryUrl)) {
                            httpResult = httpGet(queryUrl, bgpIpInfo.getIndex());
                        }
                        httpResult.retryIndex = bgpIpInfo.getIndex();
                    }

                    // Only a success after a retry pushes the snapshot's index back to the live
                    // info; a first-try success leaves the index as it was.
                    if (httpResult.code == CODE_SUCCESS) {
                        updateBgpIpInfo(bgpIpInfo);
                        HttpDnsLogger.log(Log.INFO, "HttpDNS", "resolveDns done, http get success by retry:" + retryIndex);
                    }
                }

                long elapse = SystemClock.elapsedRealtime() - startTime;
                HttpDnsLogger.log(Log.INFO, "HttpDNS", "resolveDns done, elapse: " + elapse + ", result: " + httpResult);

                // Both an HTTP failure and a successful reply with no valid records count toward
                // the host's failure filter; an exception is reported but not counted.
                if (httpResult.code == CODE_SUCCESS) {
                    List<DnsRecord> records = parseDnsRecords(httpResult.body, host);
                    if (records != null && records.size() > 0) {
                        HttpDnsCache.putRecords(host, records);
                        // Saving happens only after start has enabled persistence.
                        if (isPreloadHost(host)) {
                            scheduleSaveIpList();
                        }
                    } else {
                        HttpDnsReporter.reportResolveEmpty(elapse, host, queryUrl, httpResult.body);
                        recordFailure(host);
                    }
                } else {
                    HttpDnsReporter.reportResolveError(elapse, host, queryUrl, httpResult.code, httpResult.responseCode, httpResult.throwable != null ? httpResult.throwable.toString() : "");
                    recordFailure(host);
                }
            } else {
                HttpDnsLogger.log(Log.WARN, "HttpDNS", "queryUrl is null!! host: " + host);
            }
        } catch (Exception e) {
            HttpDnsReporter.reportResolveException(host, e);
        }
    }

    /**
     * Returns an IP only when useExpired is true and HttpDnsCache.getCachedIp yields one;
     * otherwise it returns null and may queue a lookup. The refresh check runs even when
     * resolution is disabled, so a fetched list with a non-zero flag can turn resolution back on.
     */
    public String resolveHost(final String host, boolean useExpired) {
        String ip = null;
        String cacheIp = null;
        final BgpIpInfo info = bgpIpInfo;
        boolean enable = canResolve(host, info);

        HttpDnsLogger.log(Log.INFO, "HttpDNS", "resolveHost, isSupport: " + enable + ", host: " + host);
        refreshBgpIpList(info);

        if (!enable) {
            HttpDnsReporter.reportResolveUnsupported(host, info, Arrays.toString(allowedDomainSuffixes));
        } else {
            try {
                if (useExpired && !TextUtils.isEmpty(cacheIp = HttpDnsCache.getCachedIp(host))) {
                    ip = cacheIp;
                } else if (!shouldResolve(host)) {
                    HttpDnsLogger.log(Log.INFO, "HttpDNS", "resolveDns reject by filter.");
                } else {

                    // The marker makes the lookup run once per host. It stays in place after a
                    // lookup that filled the cache, so later calls do not query again until
                    // refreshHost or clearCache removes it. The lookup task removes it only when
                    // the cache has nothing for the host, which lets the next call retry.
                    Object previous = pendingResolves.put(host, resolvingMarker);
                    // The marker is set before the task is queued, so a concurrent caller sees a
                    // non-null previous value and queues nothing.
                    if (previous == null) {
                        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                resolveDns(host);

                                Map<String, List<DnsRecord>> cache = HttpDnsCache.getCache();
                                List<DnsRecord> list = null;
                                if (cache != null) {
                                    list = cache.get(host);
                                }
                                if (list != null && list.size() > 0) {
                                    pendingResolves.put(host, resolvingMarker);
                                } else {
                                    pendingResolves.remove(host);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                HttpDnsReporter.reportResolveException(host, e);
            }
        }

        return ip;
    }

    /**
     * Per-host failure records; only shouldResolve removes an entry, once its hour has passed, and
     * a successful lookup does not clear it.
     */
    private ConcurrentHashMap<String, DomainFailure> failedDomains = new ConcurrentHashMap<>();

    /**
     * True while a server-list refresh is queued or running; the refresh task clears it on both of
     * its exit paths.
     */
    private AtomicBoolean updating = new AtomicBoolean();

    /**
     * firstFailTime is set only when the record is created, so the one-hour window is measured
     * from the first failure, not the latest.
     */
    private class DomainFailure {
        private String domain;
        private int failCount;
        private long firstFailTime;

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public void setFirstFailTime(long firstFailTime) {
            this.firstFailTime = firstFailTime;
        }

        public int getFailCount() {
            return failCount;
        }

        public long getFirstFailTime() {
            return firstFailTime;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("domain: ").append(domain);
            sb.append(", failCount: ").append(failCount);
            sb.append(", firstFailTime: ").append(firstFailTime);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * A host is blocked only once it has 3 or more failures and fewer than 3600000 ms (one hour)
     * have passed since the first. E.g. failures at 0, 10 and 20 minutes block it until minute 60;
     * the next check after that removes the record and the count starts over.
     */
    public boolean shouldResolve(String host) {
        boolean result = true;
        if (failedDomains.containsKey(host)) {
            DomainFailure domainFailure = failedDomains.get(host);
            if (domainFailure == null) {
                result = true;
            } else if (domainFailure.getFailCount() < 3) {
                result = true;
            } else {
                if (System.currentTimeMillis() - domainFailure.getFirstFailTime() > 3600000L) {
                    failedDomains.remove(host);
                    result = true;
                    HttpDnsLogger.log(Log.INFO, "HttpDNS", "over maxFailTimeInterval domain: " + host);
                } else {
                    result = false;
                    HttpDnsLogger.log(Log.INFO, "HttpDNS", "filter domain: " + host);
                }
            }
        }
        return result;
    }

    /**
     * The first failure creates the record with count 1 and the current time; later ones only
     * raise the count.
     */
    private void recordFailure(String domain) {
        if (failedDomains.containsKey(domain)) {
            DomainFailure domainFailure = failedDomains.get(domain);
            domainFailure.setFailCount(domainFailure.getFailCount() + 1);
        } else {
            DomainFailure domainFailure = new DomainFailure();
            domainFailure.setDomain(domain);
            domainFailure.setFailCount(1);
            domainFailure.setFirstFailTime(System.currentTimeMillis());
            failedDomains.put(domain, domainFailure);
        }
    }

    /**
     * Skips an empty export, an unchanged one, or missing preferences; cachedIpList is updated
     * before the write is applied.
     */
    private void saveIpList() {
        String content = HttpDnsCache.exportIpList();
        if (!TextUtils.isEmpty(content) && !content.equals(cachedIpList) && prefs != null) {
            HttpDnsLogger.log(Log.INFO, TAG, "saveIPList: content" + content);
            cachedIpList = content;
            synchronized (prefs) {
                prefsEditor.putString("cache_iplist", content);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Runs on a worker thread queued by start and feeds the saved content back into HttpDnsCache;
     * an empty stored value imports nothing.
     */
    private void loadIpList() {
        HttpDnsLogger.log(Log.INFO, TAG, "loadIPList: begin.");
        if (prefs != null) {
            String content = null;
            synchronized (prefs) {
                content = prefs.getString("cache_iplist", "");
            }
            if (!TextUtils.isEmpty(content)) {
                HttpDnsLogger.log(Log.INFO, TAG, "loadIPList: content" + content);
                HttpDnsCache.importIpList(content);
            }
        }
    }

    /**
     * Queued on the worker pool so the export and preference write stay off the lookup path.
     */
    private void scheduleSaveIpList() {
        if (persistEnabled) {
            ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    saveIpList();
                }
            });
        }
    }

    /**
     * Persistence is switched on before the load is queued, so lookups finishing during the load
     * can already schedule saves.
     */
    public void start() {
        setPersistEnabled(true);
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                loadIpList();
            }
        });
    }

    private void setPersistEnabled(boolean enabled) {
        persistEnabled = enabled;
    }

    /**
     * code and responseCode stay -1 until httpGet sets them.
     */
    private class HttpResult {
        public int code = -1;
        public int responseCode = -1;
        public int retryIndex = 0;
        public String body;
        public Throwable throwable = null;

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("code: ").append(code);
            sb.append(", responseCode: ").append(responseCode);
            sb.append(", result: ").append(body);
            sb.append(", throwable: ").append(throwable);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Null tells the caller to use system DNS: when a JVM http or https proxy property is set, or
     * when resolveHost gives no valid IP, which is always the case with useExpired false. The IP
     * is an address literal, so getAllByName builds the address from it; any exception is logged
     * and null returned.
     */
    public List<InetAddress> lookupAddresses(String host, boolean useExpired) {
        List<InetAddress> addresses = null;
        long startTime = SystemClock.elapsedRealtime();
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpsProxyHost = System.getProperty("https.proxyHost");
        if (!TextUtils.isEmpty(httpProxyHost) || !TextUtils.isEmpty(httpsProxyHost)) {
            HttpDnsLogger.log(Log.INFO, TAG, "has system proxy, http: " + httpProxyHost + ", https: " + httpsProxyHost + ", fallback to system dns");
            return null;
        } else {
            String ip = resolveHost(host, useExpired);
            if (!isValidIp(ip)) {
                return null;
            }

            try {
                InetAddress[] list = InetAddress.getAllByName(ip);
                addresses = Arrays.asList(list);
            } catch (Exception e) {
                HttpDnsLogger.log(Log.ERROR, TAG, "Exception ip: " + ip + ", msg: " + e.toString());
            }
        }

        return addresses;
    }
}
