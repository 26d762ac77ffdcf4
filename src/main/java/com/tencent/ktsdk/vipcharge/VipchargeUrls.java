/*
 * Supplies host names, URL pieces and platform values for vipcharge requests, mostly by reading
 * shared SDK helpers.
 */
package com.tencent.ktsdk.vipcharge;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.main.UniSDKShell;

public class VipchargeUrls {
    public static int deviceSdkVersion;
    public static int targetSdkVersion;
    public static String wxAppId = "YOUR_WX_APP_ID";
    public static String platformCode = "1";

    public static String getLicenseDomain() {
        return CommonShellAPI.getLicenseDomain();
    }

    /**
     * The host suffix depends on the current license, and the URL ends in a question mark so
     * callers append query parameters.
     */
    public static String getPayCidBidsUrl() {
        String license = UniSDKShell.getLicense();
        return CommonURLMng.getUrlHttpPrefix() + "pay-video.play."
                + CommonLicenseHostMng.getLicenseHostSuffix(license)
                + "/fcgi-bin/ott_get_cid_bids?";
    }

    public static String getPlatformCode() {
        return VipchargeUrls.platformCode;
    }
}
