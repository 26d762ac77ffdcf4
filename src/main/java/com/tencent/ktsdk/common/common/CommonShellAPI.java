/*
 * Gives the rest of the SDK a static facade for version strings, the license domain, the platform
 * id, QUA strings, SDK key-value settings, log upload, account data, preference storage and player
 * lifecycle notices. Most methods delegate directly. The state kept here is a cached license
 * domain, the platform id (mirrored to shared preferences under "box_platform_id") and a set of
 * pass-through play account fields. Those fields are set by the caller and used by
 * getReportCommonField when no stored login exists. QUA requests go to CommonSdkData with
 * different encoding and build-number choices, so each choice has its own cache entry there.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.ktsdk.common.activity.NetworkSpeedActivity;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.log.utils.LogUploadManager;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.mediaplayer.KTTV_SDKMgrInstance;
import com.tencent.ktsdk.mediaplayer.PlayerSdkInitializer;
import com.tencent.ktsdk.report.KtcpMtaSdk;
import com.tencent.ktsdk.report.MtaReportInit;
import com.tencent.ktsdk.report.MtaReportMng;
import com.tencent.ktsdk.vipcharge.VipchargeUrls;
import com.tencent.odk.StatService;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.TVKSDKMgr;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class CommonShellAPI {
    private static final String TAG = "CommonShellAPI";

    /**
     * Empty until setPlatform runs; getPlatformId then falls back to the stored preference.
     */
    private static String mPlatformId = "";
    /**
     * Cached result of getLicenseDomain, including any environment prefix.
     */
    private static String mLicenseDomain = "";

    private static String mPlayKtLogin = "";   //kt_login, 业务透传
    private static String mPlayOpenId = "";    //openid, 业务透传
    private static String mPlayAccessToken = ""; //access_token, 业务透传
    private static String mPlayVuserid = "";     //vuserid, 业务透传
    private static String mPlayVusession = "";    //vusession, 业务透传
    private static String mPlayMainLogin = "";   //main_login, 业务透传
    private static String mPlayQQAppId = "";    //QQ登录时的appid, 业务透传
    private static String mPlayWXAppId = "";     //微信登录时的appid, 业务透传

    public static String getPlaySdkVersion() {
        return TVKSDKMgr.getSdkVersion();
    }


    public static String getUnisdkVersion() {
        return "" + SDKVersionMng.getUniSdkPluginVersion();
    }

    public static String getUnisdkPlayerVersion() {
        return KTTV_SDKMgrInstance.getVersion();
    }

    /**
     * 获取牌照域名
     * 测试环境加前缀"1.", 预发环境加前缀"2."
     */
    public static String getLicenseDomain() {
        TVCommonLog.i(TAG, "getLicenseDomain, mSverEnv: " + UniSDKShell.mSverEnv);
        // The cache is bypassed only when it is empty, or when the environment is test and the
        // cached value lacks the "1." prefix.
        if (!TextUtils.isEmpty(mLicenseDomain) &&
                (UniSDKShell.mSverEnv != UniSDKShell.SERVER_ENV.SERVER_ENV_TEST || mLicenseDomain.startsWith("1."))) {
            return mLicenseDomain;
        }
        String head = "";
        if (UniSDKShell.mSverEnv == UniSDKShell.SERVER_ENV.SERVER_ENV_TEST) {
            head = "1.";
        } else if (UniSDKShell.mSverEnv == UniSDKShell.SERVER_ENV.SERVER_ENV_PRERELEASE) {
            head = "2.";
        }
        // For example, in the prerelease environment this stores "2." followed by the host from
        // CommonLicenseHostMng.
        mLicenseDomain = head + CommonLicenseHostMng.getInstance().getHost();
        return mLicenseDomain;
    }

    /**
     * 获取公共http或https 前缀
     */
    public static String getHttpOrHttpsPrefix() {
        return CommonURLMng.getUrlCommonPrefix();
    }

    /**
     * 设置平台号
     */
    public static void setPlatform(final String platform) {
        TVCommonLog.i(TAG, "setPlatform, platform: " + platform);
        // A null or empty platform is ignored, keeping the previous in-memory and stored values.
        if (!TextUtils.isEmpty(platform)) {
            mPlatformId = platform;
            CommonSharedPreferences.setStringForKey(null,
                    "box_platform_id", platform);
        }
    }

    /**
     * 获取平台号
     */
    public static String getPlatformId() {
        // The memory copy wins. Otherwise the value saved by an earlier setPlatform is read back,
        // which persists across process restarts through shared preferences.
        return TextUtils.isEmpty(mPlatformId) ?
                CommonSharedPreferences.getStringForKey(null,
                        "box_platform_id", "") :
                mPlatformId;
    }

    /**
     * 获取ottFlag
     */
    public static int getOttFlag() {
        return KtcpMtaSdk.getOttFlag();
    }

    /**
     * 上传日志
     */
    public static void uploadUniSdkLog(TvTencentSdk.OnLogUploadListener callback) {
        // The listener is registered before the upload starts, so this manual upload reports
        // through the caller's callback.
        LogUploadManager.getInstance().setTempUploadListener(callback);
        LogUploadManager.getInstance().doUploadLog(UniSDKShell.getContext(), true, 102,
                0, null, true);
    }

    /**
     * 自动上传日志
     */
    public static void uploadUniSdkLogAuto(Map<String, String> partInfo) {
        // Clears any listener left by an earlier manual upload, so this automatic upload does not
        // call it.
        LogUploadManager.getInstance().setTempUploadListener(null);
        LogUploadManager.getInstance().doUploadLog(UniSDKShell.getContext(), false, 100,
                0, partInfo, true);
    }

    /**
     * 获取MTA GUID
     */
    public static String getGuid() {
        return KtcpMtaSdk.getBoxGuid(UniSDKShell.getContext());
    }

    /**
     * 获取MTA GUID Secret
     */
    public static String getGuidToken() {
        return CommonSharedPreferences.getStringForKey(UniSDKShell.getContext(),
                "box_guid_secret", "");
    }

    /**
     * 获取sdk QUA信息
     */
    public static String getQua(String pr) {
        // getQua returns the plain string with the full build number, and getEncodeQua the
        // URL-encoded one with only the first build segment. The fullVnBuild flag is part of the
        // cache key, so they use separate entries.
        return CommonSdkData.genMTAQUA(UniSDKShell.getContext(), false, pr, true);
    }

    public static String getEncodeQua(String pr) {
        return CommonSdkData.genMTAQUA(UniSDKShell.getContext(), true, pr, false);
    }

    public static String getPluginUpgradeQua() {
        // Always URL-encoded; see CommonSdkData.getPluginQUA.
        return CommonSdkData.getPluginQUA(UniSDKShell.getContext());
    }

    /**
     * 获取sdk信息
     */
    public static Map<String, String> getSDKInfo() {
        return CommonSdkData.getSDKInfo();
    }

    /**
     * 设置sdk的信息
     */
    public static void setValue2Sdk(final String key, final String value) {
        CommonSdkData.setValue2Sdk(key, value);
    }

    /**
     * 获取sdk的信息
     */
    public static String getValueFromSdk(final String key) {
        return CommonSdkData.getValueFromSdk(key);
    }

    /**
     * 设置上报的机型信息
     */
    public static void setSubModel(final String subModel) {
        KtcpMtaSdk.setSubModel(subModel);
    }

    public static boolean initPlayerSdk() {
        return PlayerSdkInitializer.init();
    }

    /**
     * Falls back to the shell context when none is given, and returns quietly if neither exists.
     */
    public static void startCheckSpeed(Context context) {
        if (null == context) {
            context = UniSDKShell.getContext();
        }

        if (null == context) {
            TVCommonLog.d(TAG, "context is null.");
            return;
        }

        try {
            Intent intent = new Intent();
            // NEW_TASK is needed because the context may not be an Activity, and Android refuses
            // to start an activity from a non-activity context without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, NetworkSpeedActivity.class);
            context.startActivity(intent);
        } catch (Exception ex) {
            TVCommonLog.d(TAG, "startCheckSpeed, ex: " + ex.toString());
        }
    }

    /**
     * These getters read the stored login from AccountDBHelper, which is separate from the
     * caller-supplied play fields below.
     */
    public static String getOpenId() {
        return AccountDBHelper.getInstance().getOpenId();
    }

    public static String getAccessToken() {
        return AccountDBHelper.getInstance().getAccessToken();
    }

    public static String getVuserId() {
        return AccountDBHelper.getInstance().getVuserId();
    }

    public static String getVuSession() {
        return AccountDBHelper.getInstance().getVuSession();
    }

    public static String getKtLogin() {
        return AccountDBHelper.getInstance().getKtLogin();
    }

    public static String getThirdAccountId() {
        return AccountDBHelper.getInstance().getThdAccountId();
    }

    /**
     * The play getters turn a null set by the caller into "", and the setters store values exactly
     * as passed.
     */
    public static String getPlayKtLogin() {
        return mPlayKtLogin == null ? "" : mPlayKtLogin;
    }

    public static String getPlayOpenId() {
        return mPlayOpenId == null ? "" : mPlayOpenId;
    }

    public static String getPlayAccessToken() {
        return mPlayAccessToken == null ? "" : mPlayAccessToken;
    }

    public static String getPlayVuserid() {
        return mPlayVuserid == null ? "" : mPlayVuserid;
    }

    public static String getPlayVusession() {
        return mPlayVusession == null ? "" : mPlayVusession;
    }

    public static String getPlayMainLogin() {
        return mPlayMainLogin == null ? "" : mPlayMainLogin;
    }

    public static String getPlayQQAppId() {
        return mPlayQQAppId == null ? "" : mPlayQQAppId;
    }

    public static String getPlayWXAppId() {
        return mPlayWXAppId == null ? "" : mPlayWXAppId;
    }

    public static void setPlayKtLogin(final String login) {
        mPlayKtLogin = login;
    }

    public static void setPlayOpenId(final String openid) {
        mPlayOpenId = openid;
    }

    public static void setPlayAccessToken(final String accessToken) {
        mPlayAccessToken = accessToken;
    }

    public static void setPlayVuserid(final String userid) {
        mPlayVuserid = userid;
    }

    public static void setPlayVusession(final String vusession) {
        mPlayVusession = vusession;
    }

    public static void setPlayMainLogin(final String mainLogin) {
        mPlayMainLogin = mainLogin;
    }

    public static void setPlayQQAppId(final String qqAppId) {
        mPlayQQAppId = qqAppId;
    }

    public static void setPlayWXAppId(final String wxAppId) {
        mPlayWXAppId = wxAppId;
    }

    /**
     * Resets every pass-through play field to "", so the getters return "" and
     * getReportCommonField reports empty values until they are set again.
     */
    public static void clearPlayUserInfo() {
        mPlayKtLogin = "";
        mPlayOpenId = "";
        mPlayAccessToken = "";
        mPlayVuserid = "";
        mPlayVusession = "";
        mPlayMainLogin = "";
        mPlayQQAppId = "";
        mPlayWXAppId = "";
    }

    public static String getWXAppid() {
        // The shell's app id wins. Otherwise the "wxappid" preference is read, with
        // VipchargeUrls.wxAppId as its default.
        return !TextUtils.isEmpty(UniSDKShell.getWxAppId()) ?
                UniSDKShell.getWxAppId() :
                getStringForKey("wxappid", VipchargeUrls.wxAppId);
    }

    /**
     * Merges the report properties into the caller's prop, which is changed in place and must be
     * non-null when ctx is set. It passes the in-memory platform field, not getPlatformId, and
     * with a null ctx nothing is reported.
     */
    public static void reportPluginUpgrade(final Context ctx, final String pr, final String tn, final Properties prop) {
        if (null != ctx) {
            prop.putAll(MtaReportInit.getPluginUpgradeProperties(ctx, pr, tn, mPlatformId));
            StatService.trackCustomKVEvent(ctx, "tv_unisdk_uastream", prop);
        }
    }

    /**
     * These preference helpers pass a null context and leave the storage choice to
     * CommonSharedPreferences.
     */
    public static String getStringForKey(final String key, final String defaultValue) {
        return CommonSharedPreferences.getStringForKey(null, key, defaultValue);
    }

    public static void setStringForKey(final String key, final String value) {
        CommonSharedPreferences.setStringForKey(null, key, value);
    }

    public static int getIntForKey(final String key, final int defaultValue) {
        return CommonSharedPreferences.getIntForKey(null, key, defaultValue);
    }

    public static void setIntForKey(final String key, final int value) {
        CommonSharedPreferences.setIntForKey(null, key, value);
    }

    public static boolean getBoolForKey(final String key, final boolean defaultValue) {
        return CommonSharedPreferences.getBoolForKey(null, key, defaultValue);
    }

    public static void setBoolForKey(final String key, final boolean value) {
        CommonSharedPreferences.setBoolForKey(null, key, value);
    }

    public static void InitTxVideoArea() {
        MtaReportMng.reportMtaData(MtaReportInit.getReportProperties(3, "sdk_video_area_load_finished",
                null, UniSDKShell.getPR()), true);
    }

    /**
     * Builds a JSON string with guid, both MAC addresses and the package name. The login fields
     * come from the stored account when its kt_login is non-empty, and from the play fields
     * otherwise. The qua uses the default PR with the full build number, unencoded, so it shares
     * getQua's cache entry for that PR. Any exception yields "".
     */
    public static String getReportCommonField() {
        String reportCommonField = "";
        try {
            JSONObject commonData = new JSONObject();
            commonData.put("guid", KtcpMtaSdk.getBoxGuid(UniSDKShell.getContext()));
            commonData.put("eth_mac", CommonDeviceUtils.getEthMac(UniSDKShell.getContext()));
            commonData.put("wifi_mac", CommonDeviceUtils.getWifiMacAddr(UniSDKShell.getContext()));
            commonData.put("apk_name", CommonSdkData.getPackageName());
            String ktLogin = AccountDBHelper.getInstance().getKtLogin();
            if (!TextUtils.isEmpty(ktLogin)) {
                commonData.put("kt_login", ktLogin);
                commonData.put("main_login", AccountDBHelper.getInstance().getMainLogin());
                commonData.put("openid", AccountDBHelper.getInstance().getOpenId());
                commonData.put("vuserid", AccountDBHelper.getInstance().getVuserId());
                commonData.put("vusession", AccountDBHelper.getInstance().getVuSession());
            } else {
                commonData.put("kt_login", CommonShellAPI.getPlayKtLogin());
                commonData.put("main_login", CommonShellAPI.getPlayMainLogin());
                commonData.put("openid", CommonShellAPI.getPlayOpenId());
                commonData.put("vuserid", CommonShellAPI.getPlayVuserid());
                commonData.put("vusession", CommonShellAPI.getPlayVusession());
            }
            commonData.put("qua", CommonSdkData.genMTAQUA(UniSDKShell.getContext(), false, "", true));

            reportCommonField = commonData.toString();

        } catch (Exception ex) {
            TVCommonLog.e(TAG, "getMTAData Exception, ex: " + ex.toString());
        }

        return reportCommonField;
    }

    public static void notifyAppToFront() {
        try {
            TVCommonLog.d(TAG, "### notifyAppToFront");
            // Throwable is caught, so a missing player class or an error inside the player manager
            // is only logged and never reaches the caller.
            TVKFactoryManager.getPlayManager().appToFront();
        } catch (Throwable ex) {
            TVCommonLog.e(TAG, "### clearChargeVideoInfo err:" + ex.toString());
        }
    }

    public static void notifyAppToBack() {
        try {
            TVCommonLog.d(TAG, "### notifyAppToBack");
            TVKFactoryManager.getPlayManager().appToBack();
        } catch (Throwable ex) {
            TVCommonLog.e(TAG, "### clearChargeVideoInfo err:" + ex.toString());
        }
    }

    public static void clearChargeVideoInfo() {
        try {
            TVCommonLog.d(TAG, "### clearChargeVideoInfo");
            TVKFactoryManager.getPlayManager().clearChargeVideoInfo();
        } catch (Throwable ex) {
            TVCommonLog.e(TAG, "### clearChargeVideoInfo err:" + ex.toString());
        }
    }

    public static void externalLog(String tag, String message) {
        // Logs at info level under the caller's tag.
        TVCommonLog.i(tag, message);
    }
}
