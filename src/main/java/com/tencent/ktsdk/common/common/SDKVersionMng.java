/*
 * Holds the fixed unisdk plugin code, 3011, and the plugin name, and returns the code through a
 * getter.
 */
package com.tencent.ktsdk.common.common;

public class SDKVersionMng {

    public static final int UniSdk_Plugin_Code = 3011;
    public static final String UniSdk_Plugin_Name = "unisdk";

    public static int getUniSdkPluginVersion() {
        return UniSdk_Plugin_Code;
    }
}
