/*
 * Holds a guid and secret that default to ""; toString masks the secret so the record can be
 * logged.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

/**
 * A guid found by TvGuidCompatibleHandle in the places older versions and sibling apps used.
 * Both fields stay empty when nothing was found.
 */
public class TvGuidInfoCompatible {
    String mGuid = "";
    String mSecret = "";

    @Override
    public String toString() {
        return "TvGuidInfoCompatible{guid=" + mGuid + ", secret=" + (mSecret == null || mSecret.isEmpty() ? "" : "***") + "}";
    }
}
