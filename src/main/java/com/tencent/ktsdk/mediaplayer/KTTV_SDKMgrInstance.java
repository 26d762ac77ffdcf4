/*
 * Returns the wrapper's version name, which is the constant kept in PlayerVersion.
 */
package com.tencent.ktsdk.mediaplayer;

/**
 * The SDK's own player wrapper. Its version differs from the player SDK's
 * (TVKSDKMgr.getSdkVersion()).
 */
public class KTTV_SDKMgrInstance {
    /** Version name of the player wrapper, for example "5.0.1.1". */
    public static String getVersion() {
        return PlayerVersion.VERSION_NAME;
    }
}
