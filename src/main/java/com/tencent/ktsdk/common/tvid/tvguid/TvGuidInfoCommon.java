/*
 * Plain record whose package-visible fields are filled by TvGuidUtils, from stored JSON or by its
 * make methods, and written back by the common layers. The make methods only ever set
 * STATE_FETCHING or STATE_FETCHED; a record parsed from JSON keeps whatever state text it held.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

/**
 * The guid record shared by every app on the device (common layers). Below Android Q it also
 * carries the fetch state: "FETCHING" with the time a request started (and no guid), or
 * "FETCHED" with the guid and secret.
 */
public class TvGuidInfoCommon {
    public static final String STATE_FETCHING = "FETCHING";
    public static final String STATE_FETCHED = "FETCHED";

    String mGuid = "";
    String mSecret = "";
    String mState = "";
    /**
     * System.currentTimeMillis() when the record was made.
     */
    long mTimestamp = 0;

    @Override
    public String toString() {
        // A non-empty secret prints as "***", so logging the record never shows it.
        return "TvGuidInfoCommon{guid=" + mGuid + ", secret=" + (mSecret == null || mSecret.isEmpty() ? "" : "***")
                + ", state=" + mState + ", timestamp=" + mTimestamp + "}";
    }
}
