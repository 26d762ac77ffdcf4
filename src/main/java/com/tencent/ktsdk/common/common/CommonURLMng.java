/*
 * Builds the service URLs the SDK calls by joining a scheme prefix, a host from CommonShellAPI or
 * CommonLicenseHostMng, and a fixed path. Most paths end in '?' so query parameters can follow.
 * The scheme comes from getUrlCommonPrefix, which gives http when forceHttp has been called (as
 * CommonURLConnReq does after an SSL setup failure) or when proxy mode is on. Otherwise it follows
 * the is_use_https local config flag.
 */
package com.tencent.ktsdk.common.common;

import android.text.TextUtils;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;

public class CommonURLMng {
    /**
     * Caches the is_use_https config value; it stays null until the first read that reaches the
     * config.
     */
    private static String httpsConfigValue = null;

    private static boolean httpForced = false;
    private static String httpsPrefix = "https://";
    private static String httpPrefix = "http://";

    public static void forceHttp() {
        httpForced = true;
    }

    public static String getUrlCommonPrefix() {
        if (httpForced || CommonNetworkSetting.isProxyMode()) {
            return getUrlHttpPrefix();
        }

        if (TextUtils.isEmpty(httpsConfigValue)) {
            httpsConfigValue = AllLocalConfigMng.getCommonCfg("is_use_https", "1");
        }

        return "1".equalsIgnoreCase(httpsConfigValue) ? httpsPrefix : getUrlHttpPrefix();
    }

    public static String getUrlHttpPrefix() {
        return httpPrefix;
    }

    public static String getAllLocalConfigUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/i-tvbin/cfg/get_cfg?";
    }

    public static String getDeviceFunctionUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/i-tvbin/user_info/get_apk_functions?";
    }

    public static String getGuidUrl() {
        return httpsPrefix + CommonLicenseHostMng.getInstance().getHost() +
                "/pivos-tvbin/auth/get_guid?";
    }

    /**
     * This path already carries version and format in its query, unlike the others that end in a
     * bare '?'.
     */
    public static String getGuidCheckUrl() {
        return getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getHost() +
                "/pivos-tvbin/auth/heart_beat?version=1&format=json";
    }

    public static String getOttFlagUrl() {
        return getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getHost() +
                "/i-tvbin/singlepay/get_ott_flag?";
    }

    public static String getLoginExpireCheckUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/i-tvbin/login/loginstate?";
    }

    public static String getLoginTokenRefreshUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/i-tvbin/login/authrefresh?";
    }

    public static String getServerTimeUrl() {
        return getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getHost() +
                "/i-tvbin/sys/check_sys_info?";
    }

    public static String getTVSKeyUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/pivos-tvbin/auth/get_tvskey?";
    }

    public static String getVirtualTVSKeyUrl() {
        return getUrlCommonPrefix() + CommonShellAPI.getLicenseDomain()
                + "/i-tvbin/open/get_sesskey?";
    }

    /**
     * Both log upload URLs use the tvlog host instead of the license host.
     */
    public static String getLogUploadUrlAuto() {
        return getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getTvlogHost() +
                "/client_log/client_log_upload_auto?";
    }

    public static String getLogUploadUrlManual() {
        return getUrlCommonPrefix() + CommonLicenseHostMng.getInstance().getTvlogHost() +
                "/client_log/client_log_upload?";
    }

    public static String getVideoPlayableUrl() {
        return getUrlCommonPrefix()
                + CommonLicenseHostMng.getInstance().getHost()
                + "/i-tvbin/open/playable?";
    }

    public static String getVideoCidVipUrl() {
        return getUrlCommonPrefix()
                + CommonLicenseHostMng.getInstance().getHost()
                + "/i-tvbin/open/cid_vip?";
    }

    public static String getRotateReqChannelsUrl() {
        return getUrlCommonPrefix() +
                CommonShellAPI.getLicenseDomain() + "/i-tvbin/rotate_play/query_channel_list?";
    }

    public static String getRotateReqNextVideoUrl() {
        return getUrlCommonPrefix() +
                CommonShellAPI.getLicenseDomain() + "/i-tvbin/rotate_play/query_program_in_channel?";
    }
}
