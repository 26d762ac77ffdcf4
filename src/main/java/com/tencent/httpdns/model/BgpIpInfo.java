/*
 * Holds the httpdns resolver-server state as separate volatile fields with plain getters and
 * setters. Each field is consistent on its own, but nothing keeps flag, index and ipList
 * consistent with each other, so a reader can see values from different updates. No method here
 * moves or bounds index; that is left to the caller.
 */
package com.tencent.httpdns.model;

import java.util.List;

/**
 * The httpdns resolver servers: their addresses, the position of the one in use (wraps round),
 * the server-side switch (flag 0 turns httpdns off) and when the list was last refreshed (ms).
 * Fields are written on executor threads and read on lookup threads without a lock, so they are
 * volatile. The list may be shared between copies and is never modified in place.
 */
public class BgpIpInfo {
    /**
     * Starts at 1, so a fresh instance counts as switched on until a setter stores another value.
     */
    private volatile int flag = 1;
    private volatile long lastUpdateTime;
    private volatile int index;
    private volatile List<String> ipList;

    public BgpIpInfo() {
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public List<String> getIpList() {
        return ipList;
    }

    /**
     * Stores the reference given, without copying, so the caller must not change the list
     * afterwards.
     */
    public void setIpList(List<String> ipList) {
        this.ipList = ipList;
    }

    @Override
    public String toString() {
        return "{flag: " + flag + ", lastUpdateTime: " + lastUpdateTime + ", index: " + index
                + ", ipList: " + ipList + "}";
    }
}
