/*
 * A mutable record whose fields are filled through setters after the no-argument constructor. ttl
 * and timestamp are combined only in isExpired, which judges age against a caller-supplied
 * wall-clock time. Only connectStatus and lastConnectCostNanos are volatile. The other fields must
 * be set before the record is published to other threads.
 */
package com.tencent.httpdns.model;

/**
 * One address of a host as the httpdns server returned it. ttl is in seconds and timestamp is the
 * wall-clock time (ms) of the lookup; all records of one lookup share host, ttl and timestamp.
 * The connect status is the only part that changes after the record is cached; it is written by
 * native connect callbacks and read by lookups, so it is volatile.
 */
public class DnsRecord {
    public static final int STATUS_UNKNOWN = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;

    private String ip;
    private String host;
    private long ttl;
    private long timestamp;
    /**
     * Starts as STATUS_UNKNOWN, which HttpDnsCache.pick prefers after any record that has
     * connected.
     */
    private volatile int connectStatus = STATUS_UNKNOWN;
    private volatile long lastConnectCostNanos;

    public DnsRecord() {
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    public long getLastConnectCostNanos() {
        return lastConnectCostNanos;
    }

    public void setLastConnectCostNanos(long lastConnectCostNanos) {
        this.lastConnectCostNanos = lastConnectCostNanos;
    }

    /**
     * True once ttl seconds have passed since the lookup (or the clock moved backwards).
     */
    public boolean isExpired(long nowMs) {
        // For example, timestamp=1000 and ttl=60 are fresh until now=60999 and expired from 61000.
        // now=999 gives age -1 and also counts as expired. With ttl=0 a record is always expired.
        long age = nowMs - timestamp;
        return age < 0 || age >= ttl * 1000L;
    }

    @Override
    public String toString() {
        return "{ip: " + ip + ", host: " + host + ", ttl: " + ttl + ", timestamp: " + timestamp
                + ", status: " + connectStatus + "}";
    }
}
