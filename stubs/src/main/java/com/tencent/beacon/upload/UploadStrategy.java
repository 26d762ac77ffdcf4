/*
 * Stand-in for the Beacon analytics SDK's upload strategy (closed SDK, com.tencent.beacon): only
 * the flag BeaconHelper sets; nothing reads it here.
 */
package com.tencent.beacon.upload;

public class UploadStrategy {
    public static boolean DEFAULT_CC_ENABLE = true;
}
