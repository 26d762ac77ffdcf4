/*
 * Adds the guid, QUA and platform id from CommonShellAPI as extra request parameters on a
 * TVKPlayerVideoInfo. addParams guards against a null info, then passes each value through
 * putIfNotEmpty. Exceptions are logged and not rethrown.
 */
package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;

/**
 * Adds the identity the SDK holds to the player's video requests.
 */
public class PlayerRequestParams {
    private static final String TAG = "PlayerRequestParams";

    /**
     * Adds "guid", "Q-UA" (raw, the player encodes its parameters) and "platform" to the extra
     * request parameters; empty values are left out. Nothing is removed, so parameters the caller
     * set stay. owner is not used and may be null; a null info does nothing.
     */
    public static void addParams(Object owner, TVKPlayerVideoInfo info) {
        if (info == null) {
            TVCommonLog.e(TAG, "addParams, info is null.");
            return;
        }
        try {
            // Each put stands alone. The order only decides which keys are already on info when a
            // later getter throws.
            putIfNotEmpty(info, "guid", CommonShellAPI.getGuid());
            putIfNotEmpty(info, "Q-UA", CommonShellAPI.getQua(""));
            putIfNotEmpty(info, "platform", CommonShellAPI.getPlatformId());
        } catch (Exception ex) {
            // A failing source must not stop the play request; the parameters added so far stay.
            TVCommonLog.e(TAG, "addParams, ex: " + ex.toString());
        }
    }

    private static void putIfNotEmpty(TVKPlayerVideoInfo info, String key, String value) {
        // A null or empty value makes no call, so any value already on info under that key is left
        // unchanged.
        if (!TextUtils.isEmpty(value)) {
            info.addExtraRequestParamsMap(key, value);
        }
    }
}
