/*
 * Plain record with package-visible fields, built from a get_guid answer by
 * TvGuidUtils.makePrivateInfoFromResponse and from stored JSON by serializeStringToPrivateInfo.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

/**
 * The guid of this app, as the private layers keep it. mPt is the pt the guid was issued for, so
 * a changed pt leads to a new request (TvGuidUtils.isValidGuidChangePt).
 */
public class TvGuidInfoPrivate {
    String mGuid = "";
    String mSecret = "";
    /**
     * Server generation time in seconds (get_guid's genera_time); 0 when unknown.
     */
    int mGeneraTime = 0;
    /**
     * Empty when no pt was stored; isValidGuidChangePt never treats such a record as a pt change.
     */
    String mPt = "";

    @Override
    public String toString() {
        // The secret is masked, as every guid log line does.
        return "TvGuidInfoPrivate{guid=" + mGuid + ", secret=" + (mSecret == null || mSecret.isEmpty() ? "" : "***")
                + ", generaTime=" + mGeneraTime + ", pt=" + mPt + "}";
    }
}
