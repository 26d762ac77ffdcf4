/*
 * Pushes the current license grant's host config to the player SDK. init reads the grant, asks
 * CommonLicenseHostMng for the matching host config string, passes it to TVKSDKMgr.setHostConfig
 * and reports success as a boolean. The method is static synchronized, so concurrent calls run one
 * at a time.
 */
package com.tencent.ktsdk.mediaplayer;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.qqlive.multimedia.TVKSDKMgr;

/**
 * Prepares the player SDK before it plays: hands it the hosts of the current license.
 */
public class PlayerSdkInitializer {
    private static final String TAG = "PlayerSdkInitializer";

    /**
     * Builds the host config for the license grant (defaults overlaid by the local
     * "player_sdk_config", which comes from the previous run's preferences until the local config
     * is loaded) and hands it to the player. Returns false when the config is empty or the player
     * SDK is missing or fails; the caller may try again later.
     */
    public static synchronized boolean init() {
        try {
            String grant = CommonLicenseHostMng.getInstance().getGrant();
            String hostConfig = CommonLicenseHostMng.getPlayerHostConfig(grant);
            // Returning here means setHostConfig is never called with an empty string.
            if (TextUtils.isEmpty(hostConfig)) {
                TVCommonLog.e(TAG, "init, empty host config, grant: " + grant);
                return false;
            }
            TVKSDKMgr.setHostConfig(hostConfig);
            TVCommonLog.i(TAG, "init, host config handed to the player, grant: " + grant);
            return true;
        } catch (Throwable t) {
            // The player SDK may be absent (NoClassDefFoundError) or fail on its own.
            TVCommonLog.e(TAG, "init, ex: " + t.toString());
            return false;
        }
    }
}
