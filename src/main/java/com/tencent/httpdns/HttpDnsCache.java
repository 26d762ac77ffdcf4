/*
 * Keeps httpdns answers per host in static maps shared by every caller. putRecords and
 * importIpList fill the cache, getCachedIp and pickUnusedIp read it, and onConnectResult writes
 * connect status into the cached record objects themselves. A read goes records, then isExpired,
 * then requestRenew when needed (throttled per host, and it calls HttpDNS.renewCachedIp), then
 * pick. pick may reset failed statuses as a side effect. exportIpList and importIpList form a text
 * round trip limited to preload hosts.
 */
package com.tencent.httpdns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.httpdns.model.DnsRecord;
import com.tencent.httpdns.util.LogHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The httpdns record cache and the sink for connect results.
 *
 * Records are kept per host as immutable list snapshots in a concurrent map, because lookups,
 * executor tasks and native callbacks all reach it. getCache() is the live map (HttpDnsService
 * iterates and removes through it). Expiry never hides a record: getCachedIp returns an expired
 * IP and asks for a renewal in the background (at most once per RENEW_REQUEST_INTERVAL_MS per
 * host), so a cached host follows its TTL although every lookup accepts expired entries.
 * Connect results mark records success or failed by IP; picks prefer a record that connected,
 * then one not yet tried, and when all have failed they are reset and the first is used again.
 */
public class HttpDnsCache {
    private static final String TAG = "HttpDNS";
    /**
     * Measured on elapsedRealtime, so changes to the wall clock neither shorten nor stretch the
     * throttle window.
     */
    static final long RENEW_REQUEST_INTERVAL_MS = 10000L;
    private static final String FIELD_SEPARATOR = ",";

    /**
     * Each value is replaced whole and never changed structurally. The DnsRecord objects inside
     * are shared, though, and their connect status changes in place.
     */
    private static final ConcurrentHashMap<String, List<DnsRecord>> sCache = new ConcurrentHashMap<>();
    /**
     * Host mapped to the elapsedRealtime of its last renewal request, read and written only by
     * requestRenew and putRecords.
     */
    private static final Map<String, Long> sRenewRequestTimes = new ConcurrentHashMap<>();

    public static Map<String, List<DnsRecord>> getCache() {
        return sCache;
    }

    /**
     * Replaces the host's whole list with a snapshot of records. null or empty input is ignored,
     * so an old entry stays usable until a lookup brings new records.
     */
    public static void putRecords(String host, List<DnsRecord> records) {
        if (TextUtils.isEmpty(host) || records == null || records.isEmpty()) {
            return;
        }
        sCache.put(host, Collections.unmodifiableList(new ArrayList<>(records)));
        // Clearing the throttle entry means the next expiry of the new records asks for renewal at
        // once instead of waiting out an old 10 s window.
        sRenewRequestTimes.remove(host);
    }

    /**
     * Returns a cached IP of the host, expired or not, or "" when none is cached. An expired entry
     * also starts a background renewal.
     */
    public static String getCachedIp(String host) {
        List<DnsRecord> records = records(host);
        if (records.isEmpty()) {
            return "";
        }
        if (isExpired(records)) {
            requestRenew(host);
        }
        // An empty exclusion set lets every record compete. When all records have failed, this
        // call also resets their statuses.
        return pick(records, Collections.<String>emptySet());
    }

    /**
     * True when the host has records and their TTL has run out.
     */
    public static boolean needsRenew(String host) {
        // An uncached host yields an empty list, and isExpired of an empty list is false, so the
        // answer is false rather than true.
        return isExpired(records(host));
    }

    /**
     * Returns a cached IP of the host that is not among usedIps (any separator), or "".
     */
    public static String pickUnusedIp(String host, String usedIps) {
        Set<String> used = new HashSet<>();
        if (!TextUtils.isEmpty(usedIps)) {
            for (String ip : usedIps.split("[^0-9.]+")) {
                if (!ip.isEmpty()) {
                    used.add(ip);
                }
            }
        }
        return pick(records(host), used);
    }

    /**
     * Marks every cached record with this IP: ret 0 means connected, anything else failed. host is
     * what the connect hook saw, normally the numeric address; cost is in nanoseconds.
     */
    public static void onConnectResult(int ret, String host, long costNanos) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        // Every host's list is scanned because the hook reports an address, not a host name. An IP
        // cached under two hosts is marked in both.
        for (List<DnsRecord> list : sCache.values()) {
            for (DnsRecord record : list) {
                if (host.equals(record.getIp())) {
                    // The record is changed in place, so later picks see the status without the
                    // snapshot list being replaced.
                    record.setConnectStatus(ret == 0 ? DnsRecord.STATUS_SUCCESS : DnsRecord.STATUS_FAILED);
                    record.setLastConnectCostNanos(costNanos);
                    LogHolder.logger.log(Log.DEBUG, TAG, "onConnectResult ret=" + ret + ", " + record);
                }
            }
        }
    }

    /**
     * One line per record, "host,ip,ttl,timestamp", hosts sorted, only the hosts whose cache is
     * persisted (HttpDnsService.isPreloadHost). "" when there is nothing to save.
     */
    public static String exportIpList() {
        StringBuilder sb = new StringBuilder();
        // The sorted copy of the keys gives stable output and is not affected by concurrent puts
        // or removes.
        for (String host : new TreeSet<>(sCache.keySet())) {
            if (!HttpDnsService.isPreloadHost(host)) {
                continue;
            }
            // records() returns an empty list if the host was removed after the key copy was
            // taken, so that host just adds no lines.
            for (DnsRecord record : records(host)) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(host).append(FIELD_SEPARATOR).append(record.getIp())
                        .append(FIELD_SEPARATOR).append(record.getTtl())
                        .append(FIELD_SEPARATOR).append(record.getTimestamp());
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds records from exportIpList text with their stored timestamps, so they are usable but
     * due for renewal once old. Malformed lines are skipped. A host already cached keeps its
     * (fresher) entry.
     */
    public static void importIpList(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        Map<String, List<DnsRecord>> byHost = new LinkedHashMap<>();
        for (String line : content.split("\n")) {
            String[] fields = line.trim().split(FIELD_SEPARATOR);
            if (fields.length != 4 || TextUtils.isEmpty(fields[0]) || !HttpDnsService.isValidIp(fields[1])) {
                continue;
            }
            try {
                DnsRecord record = new DnsRecord();
                record.setHost(fields[0]);
                record.setIp(fields[1]);
                record.setTtl(Long.parseLong(fields[2]));
                record.setTimestamp(Long.parseLong(fields[3]));
                List<DnsRecord> list = byHost.get(fields[0]);
                if (list == null) {
                    list = new ArrayList<>();
                    byHost.put(fields[0], list);
                }
                list.add(record);
            } catch (NumberFormatException e) {
                LogHolder.logger.log(Log.WARN, TAG, "importIpList skip line: " + line);
            }
        }
        for (Map.Entry<String, List<DnsRecord>> entry : byHost.entrySet()) {
            // Imported entries do not touch sRenewRequestTimes, so an old imported entry asks for
            // renewal on its first read.
            sCache.putIfAbsent(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
    }

    private static List<DnsRecord> records(String host) {
        // ConcurrentHashMap.get throws on a null key, which is why an empty or null host is turned
        // into an empty list before any lookup.
        List<DnsRecord> list = TextUtils.isEmpty(host) ? null : sCache.get(host);
        return list != null ? list : Collections.<DnsRecord>emptyList();
    }

    private static boolean isExpired(List<DnsRecord> records) {
        // Wall-clock time is used because each record's timestamp is a wall-clock lookup time.
        long now = System.currentTimeMillis();
        for (DnsRecord record : records) {
            // A single expired record counts as the whole list expiring. Records from one lookup
            // share ttl and timestamp, so they normally expire together.
            if (record.isExpired(now)) {
                return true;
            }
        }
        return false;
    }

    private static void requestRenew(String host) {
        long now = SystemClock.elapsedRealtime();
        Long last = sRenewRequestTimes.get(host);
        // For example, with last=50000: now=55000 gives 5000 < 10000 and no request, while
        // now=60000 gives 10000 and a new request.
        if (last != null && now - last < RENEW_REQUEST_INTERVAL_MS) {
            return;
        }
        sRenewRequestTimes.put(host, now);
        LogHolder.logger.log(Log.INFO, TAG, "cached ip expired, renew host: " + host);
        HttpDNS.renewCachedIp(host);
    }

    /**
     * Among records whose IP is not in used: the first that connected, else the first not yet
     * tried; when all of them failed they are reset to unknown and the first is returned.
     */
    private static String pick(List<DnsRecord> records, Set<String> used) {
        // Candidates keep the cached order, so "first" below means first as the server returned
        // them.
        List<DnsRecord> candidates = new ArrayList<>();
        for (DnsRecord record : records) {
            if (!used.contains(record.getIp())) {
                candidates.add(record);
            }
        }
        if (candidates.isEmpty()) {
            return "";
        }
        for (DnsRecord record : candidates) {
            if (record.getConnectStatus() == DnsRecord.STATUS_SUCCESS) {
                return record.getIp();
            }
        }
        for (DnsRecord record : candidates) {
            if (record.getConnectStatus() == DnsRecord.STATUS_UNKNOWN) {
                return record.getIp();
            }
        }
        // With two failed candidates, both become unknown and the first is returned. Later picks
        // keep returning it until a connect result marks it again.
        for (DnsRecord record : candidates) {
            record.setConnectStatus(DnsRecord.STATUS_UNKNOWN);
        }
        return candidates.get(0).getIp();
    }
}
