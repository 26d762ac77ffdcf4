// Stand-in for the player SDK: the video description handed to the player. It keeps
// what it is given; the getters let tests read it.
package com.tencent.qqlive.multimedia.tvkplayer.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Vid, charge flag, player config map and extra request parameters. Adding a key again replaces
 * its value; nothing is ever cleared.
 */
public class TVKPlayerVideoInfo {
    private String mVid = "";
    private boolean mNeedCharge;
    private final Map<String, String> mConfigMap = new HashMap<>();
    private final Map<String, String> mExtraRequestParamsMap = new HashMap<>();

    public TVKPlayerVideoInfo() {
    }

    public synchronized void setVid(String vid) {
        mVid = vid;
    }

    public synchronized String getVid() {
        return mVid;
    }

    public synchronized void setNeedCharge(boolean needCharge) {
        mNeedCharge = needCharge;
    }

    public synchronized boolean isNeedCharge() {
        return mNeedCharge;
    }

    public synchronized void addConfigMap(String key, String value) {
        mConfigMap.put(key, value);
    }

    /** A read-only copy of the config map. */
    public synchronized Map<String, String> getConfigMap() {
        return Collections.unmodifiableMap(new HashMap<>(mConfigMap));
    }

    public synchronized void addExtraRequestParamsMap(String key, String value) {
        mExtraRequestParamsMap.put(key, value);
    }

    /** A read-only copy of the extra request parameters. */
    public synchronized Map<String, String> getExtraRequestParamsMap() {
        return Collections.unmodifiableMap(new HashMap<>(mExtraRequestParamsMap));
    }
}
