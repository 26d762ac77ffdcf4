/*
 * Copies the device ids from TvDevIdManager into a TVKPlayerVideoInfo's extra request parameters
 * and skips empty ones. addParams checks the info, then passes each id through putIfNotEmpty. Any
 * exception from the id source is logged and swallowed.
 */
package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

/**
 * Adds the device ids the SDK holds to the player's preload requests, so the download proxy can
 * tell the device.
 */
public class PlayerPreloadParams {
    private static final String TAG = "PlayerPreloadParams";

    /**
     * Adds "tv_app_devid", "tv_devid" and "tv_devid_seq" to the extra request parameters, with the
     * names the player report uses; ids not issued yet are left out. owner is not used and may be
     * null; a null info does nothing.
     */
    public static void addParams(Object owner, TVKPlayerVideoInfo info) {
        if (info == null) {
            TVCommonLog.e(TAG, "addParams, info is null.");
            return;
        }
        // Ids are added in order, so if a later getter throws, the earlier ids stay on info and
        // the call still returns normally.
        try {
            TvDevIdManager devIdManager = TvDevIdManager.getInstance();
            putIfNotEmpty(info, "tv_app_devid", devIdManager.getTvDevIdAppDevId());
            putIfNotEmpty(info, "tv_devid", devIdManager.getTvDevIdComDevId());
            putIfNotEmpty(info, "tv_devid_seq", devIdManager.getTvDevIdComDevIdSeq());
        } catch (Exception ex) {
            TVCommonLog.e(TAG, "addParams, ex: " + ex.toString());
        }
    }

    private static void putIfNotEmpty(TVKPlayerVideoInfo info, String key, String value) {
        // TextUtils.isEmpty treats null and "" alike, so an id not yet issued adds no key at all
        // rather than an empty value.
        if (!TextUtils.isEmpty(value)) {
            info.addExtraRequestParamsMap(key, value);
        }
    }
}
