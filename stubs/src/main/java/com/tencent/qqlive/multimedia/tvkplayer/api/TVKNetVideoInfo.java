// Stand-in for the player SDK: the net video info the player hands to its host after
// a getvinfo answer. It holds what the host's player (or a test) sets on it.
package com.tencent.qqlive.multimedia.tvkplayer.api;

import java.util.HashMap;

/**
 * Wan ip, download hosts by index, charge state and video state.
 */
public class TVKNetVideoInfo {
    private String mWanIP = "";
    private final HashMap<Integer, String> mVideoDownloadHostMap = new HashMap<>();
    private int mPayCh;
    private int mSt;

    public TVKNetVideoInfo() {
    }

    public synchronized String getWanIP() {
        return mWanIP;
    }

    public synchronized void setWanIP(String wanIP) {
        mWanIP = wanIP;
    }

    /** The live map; index 0 is the first download host. */
    public synchronized HashMap<Integer, String> getVideoDownloadHostMap() {
        return mVideoDownloadHostMap;
    }

    public synchronized void addVideoDownloadHost(int index, String host) {
        mVideoDownloadHostMap.put(index, host);
    }

    public synchronized int getPayCh() {
        return mPayCh;
    }

    public synchronized void setPayCh(int payCh) {
        mPayCh = payCh;
    }

    public synchronized int getSt() {
        return mSt;
    }

    public synchronized void setSt(int st) {
        mSt = st;
    }
}
