/*
 * Holds the fixed version name of the player glue. The incremental version is read from
 * SDKVersionMng on each call instead of being stored.
 */
package com.tencent.ktsdk.mediaplayer;

import com.tencent.ktsdk.common.common.SDKVersionMng;

/**
 * Versions of the SDK's player glue, which ships with the SDK build.
 */
public class PlayerVersion {
    /** Version name of the player glue; the same as the shell version this build reports. */
    public static final String VERSION_NAME = "5.0.1.1";

    /**
     * The incremental version sent as the "incver" request parameter: the SDK build's plugin
     * version code, which increases with every release.
     */
    public static int getIncVer() {
        return SDKVersionMng.getUniSdkPluginVersion();
    }
}
