/*
 * Reads the play-control JSON from local config into an immutable key-to-text map and copies those
 * entries onto each TVKPlayerVideoInfo before play or preload. The map is cached in a static
 * volatile field. applyDefControlCfg rebuilds it after new config arrives, and applyConfig builds
 * it lazily if nothing has read it yet, so the two may be called in either order.
 */
package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Puts the play-control config "def_control_cfg" from the global config on the player's video
 * info. The config is a JSON object: "open_flg" 0 turns it off (missing means on), and every
 * other key is a player config entry, its value taken as text, for example
 * {"open_flg":1,"key":"value"}.
 */
public class ControlCfgMng {
    private static final String TAG = "ControlCfgMng";
    /** Set by the caller per task; the config never replaces it. */
    private static final String KEY_PLAY_TASK_TYPE = "play_task_type";

    /**
     * The parsed entries, replaced as a whole so applyConfig on the caller's thread never sees a
     * half-built map; null until first read.
     */
    private static volatile Map<String, String> sControlCfg = null;

    /**
     * Re-reads "def_control_cfg" (cache, then preferences) after a fetch stored it. Never throws:
     * a malformed value is logged and leaves no entries.
     */
    public static void applyDefControlCfg() {
        sControlCfg = load();
    }

    /**
     * Adds the config entries to info's config map, on top of what the caller set. owner is not
     * used and may be null. isPlay (false for preloads) and definition (empty or "auto" for
     * automatic) do not change the entries. A null info does nothing.
     */
    public static void applyConfig(Object owner, TVKPlayerVideoInfo info, boolean isPlay, String definition) {
        if (info == null) {
            TVCommonLog.e(TAG, "applyConfig, info is null.");
            return;
        }
        // Reads the field once into a local, so the whole loop uses one map even if
        // applyDefControlCfg swaps it meanwhile.
        Map<String, String> cfg = sControlCfg;
        // Two callers may both see null and both load; the later store wins, which costs only a
        // repeated read.
        if (cfg == null) {
            cfg = load();
            sControlCfg = cfg;
        }
        // An empty map adds nothing, leaving info as the caller built it.
        for (Map.Entry<String, String> entry : cfg.entrySet()) {
            info.addConfigMap(entry.getKey(), entry.getValue());
        }
        TVCommonLog.i(TAG, "applyConfig, entries: " + cfg.size() + ", isPlay: " + isPlay
                + ", definition: " + definition);
    }

    private static Map<String, String> load() {
        // LinkedHashMap keeps the order in which the JSON iterator returned the keys, and entries
        // are added to info in that order.
        Map<String, String> cfg = new LinkedHashMap<>();
        try {
            String value = AllLocalConfigMng.getCommonCfg(AllLocalConfigMng.DEF_CONTROL_CFG, "");
            if (!TextUtils.isEmpty(value)) {
                JSONObject json = new JSONObject(value);
                // A missing open_flg falls back to the support value, so only an explicit
                // not-support value skips every entry.
                if (json.optInt(AllLocalConfigMng.COMMON_OPEN_FLG, AllLocalConfigMng.COMMON_OPEN_FLG_SUPPORT)
                        != AllLocalConfigMng.COMMON_OPEN_FLG_NOT_SUPPORT) {
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Empty keys, open_flg itself, play_task_type and JSON null values are
                        // dropped. Any other value, including numbers and nested objects, is
                        // stored as text through optString, so 1 becomes "1".
                        if (TextUtils.isEmpty(key) || AllLocalConfigMng.COMMON_OPEN_FLG.equals(key)
                                || KEY_PLAY_TASK_TYPE.equals(key) || json.isNull(key)) {
                            continue;
                        }
                        cfg.put(key, json.optString(key));
                    }
                }
            }
        } catch (Exception ex) {
            // Must not escape: the caller's config loop would stop for the keys after this one.
            TVCommonLog.e(TAG, "load def_control_cfg, ex: " + ex.toString());
            // Clearing drops the entries put before the failure, so a bad value yields no entries
            // rather than a partial set.
            cfg.clear();
        }
        TVCommonLog.i(TAG, "load def_control_cfg, entries: " + cfg.size());
        // Unmodifiable, so callers iterating the shared cached map cannot change it.
        return Collections.unmodifiableMap(cfg);
    }
}
