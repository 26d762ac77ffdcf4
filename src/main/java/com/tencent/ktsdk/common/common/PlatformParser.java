/*
 * Answers every key with "" and only logs; it keeps no state.
 */
package com.tencent.ktsdk.common.common;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Verifies the host's app key and gives the platform id it grants. This is a licence-like check
 * and stays in force: no verification data ships in this tree, so no key is verified and "" is
 * returned, which CommonShellAPI.setPlatform ignores. The platform then comes from setPlatform or
 * its stored value.
 */
public class PlatformParser {
    private static final String TAG = "PlatformParser";

    public static String verifyAppKey(String appKey) {
        // The key itself is not logged.
        TVCommonLog.i(TAG, "verifyAppKey, no verification data, key not verified");
        return "";
    }
}
