/*
 * Builds and caches the QUA strings that describe the host app, device and SDK, and keeps a small
 * string map of SDK values with lowercase keys. The package name, version name and version code
 * are read once from the package manager and kept in static fields. buildQua joins them with the
 * shell's PR, PT and channel and with device fields into key=value pairs. genMTAQUA and
 * getPluginQUA cache that output in quaCache under separate keys. genMTAQUA also reads the
 * SECOND_MARKET entry, so a value stored through setValue2Sdk is appended to, or swapped into, the
 * cached string on its next call.
 */
package com.tencent.ktsdk.common.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.plugupdate.PluginUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CommonSdkData {
    private static final String TAG = "CommonSdkData";

    public static final int PAY_LEVEL = 2; // 电视支付等级标识

    public static final String SECOND_MARKET = "SMARKET"; // 二级渠道参数

    /**
     * Empty means not yet read; the first getPackageName call fills it from the shell context.
     */
    private static String packageName = "";
    private static String versionName = "";
    /**
     * Zero means unread. Because the check is versionCode > 0, a package whose code is 0 or less
     * is queried again on every call.
     */
    private static int versionCode = 0;

    /**
     * Maps "self_<lowercased pr>_<fullVnBuild>" and "plugin_<lowercased pr>" to unencoded QUA
     * strings. No shown code removes entries; dealQuaMarketParam results overwrite them.
     */
    private static HashMap<String, String> quaCache = new HashMap<String, String>();

    /**
     * Created lazily by whichever of getSDKInfo, getValueFromSdk or setValue2Sdk runs first. Keys
     * are stored lowercased.
     */
    private static HashMap<String, String> sdkValues;

    public static String getPackageName() {
        // Requires UniSDKShell to hold a context by the first call, because the result is taken
        // from it without a null check.
        if (TextUtils.isEmpty(packageName)) {
            packageName = UniSDKShell.getContext().getPackageName();
        }
        return packageName;
    }

    public static String getVersionName(Context context) {
        // Only a non-empty name is cached, so a failed or empty lookup is retried on the next
        // call.
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // A host app without android:versionName gives null; the QUA builders split this
            // value, so it falls back like a failed lookup (and is not cached).
            if (TextUtils.isEmpty(packInfo.versionName)) {
                return "0.0.0.0";
            }
            versionName = packInfo.versionName;
            return packInfo.versionName;
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
            return "0.0.0.0";
        }
    }

    public static int getVersionCode(Context context) {
        if (versionCode > 0) {
            return versionCode;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
            return versionCode;
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        }
        // A failed lookup returns 0 and leaves the cache unset, so the next call tries again.
        return 0;
    }

    public static String getScreenResolution(Context context) {
        if (null == context) {
            return "";
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidthPixels = dm.widthPixels;
        int screenHeightPixels = dm.heightPixels;
        // Produces width*height in pixels, for example "1920*1080".
        return screenWidthPixels + "*" + screenHeightPixels;
    }

    public static int getScreenWidth() {
        Context context = UniSDKShell.getContext();
        if (null == context) {
            // Without a shell context the size falls back to a fixed 1920 by 1080.
            return 1920;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight() {
        Context context = UniSDKShell.getContext();
        if (null == context) {
            return 1080;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Splits vn on dots; with four or more parts, vn becomes the first three and the rest becomes
     * the build number. For example, "1.2.3.4.5" gives VN "1.2.3" with VN_BUILD "4", or "4.5" when
     * fullVnBuild is set. With three or fewer parts, vn is unchanged and VN_BUILD is "0". vn must
     * be non-null for the split.
     */
    private static String buildQua(Context context, String pr, String vn_code, String vn, boolean isEncode, boolean fullVnBuild) {
        String vn_build = "0";
        String[] vns = vn.split("\\.");
        if (vns.length > 3) {
            vn_build = vns[3];
            vn = vns[0] + "." + vns[1] + "." + vns[2];
            if (fullVnBuild) { // 保留完整的构建号
                vn_build = "";
                for (int i = 3; i < vns.length; i++) {
                    vn_build += vns[i];
                    if (i < vns.length - 1) {
                        vn_build += ".";
                    }
                }
            }
        }
        String pt = UniSDKShell.getPT();
        String chid = UniSDKShell.getChannel();
        String screenResolution = getScreenResolution(context);

        String qua = "";
        StringBuilder builder = new StringBuilder();

        builder.append("QV=1");
        builder.append("&PR=" + pr);
        builder.append("&PT=" + pt);
        builder.append("&CHID=" + chid);
        // qua is first set to the QV..CHID prefix, so if an encoding step throws, only that short
        // prefix is returned.
        qua = builder.toString();
        try {
            // RL, VN and SV values are URL-encoded one by one; the device, model, board and
            // manufacturer values are appended as returned.
            screenResolution = URLEncoder.encode(screenResolution, "UTF-8");
            builder.append("&RL=" + screenResolution);
            vn = URLEncoder.encode(vn, "UTF-8");
            builder.append("&VN=" + vn);
            builder.append("&VN_CODE=" + vn_code);
            String sv = URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            builder.append("&SV=" + sv);
            builder.append("&DV=" + CommonDeviceUtils.getDevice());
            builder.append("&VN_BUILD=" + vn_build);
            builder.append("&MD=" + CommonDeviceUtils.getModel(context));
            builder.append("&BD=" + CommonDeviceUtils.getBoard(context));
            builder.append("&MF=" + CommonDeviceUtils.getManufacturer());
            builder.append("&TVKPlatform=" + CommonShellAPI.getPlatformId());

            // Encoding the whole string also escapes the & and = separators, for callers that pass
            // the QUA as one parameter value.
            if (isEncode) {
                qua = URLEncoder.encode(builder.toString(), "UTF-8");
                TVCommonLog.i(TAG, "getTvAppQUA, encode qua: " + qua);
            } else {
                TVCommonLog.i(TAG, "getTvAppQUA, qua: " + builder.toString());
                qua = builder.toString();
            }
        } catch (UnsupportedEncodingException ex) {
            TVCommonLog.e(TAG, "getTvAppQUA UnsupportedEncodingException, ex: " + ex.toString());
            TVCommonLog.i(TAG, "qua: " + qua + ".");
        }

        return qua;
    }

    /**
     * Returns null when there is nothing to change: the qua is empty, no SMARKET value is set, the
     * existing value is empty or equal, or "&SMARKET=" is not found. Otherwise it returns the
     * updated string. Example: qua "...&SMARKET=a&X=1" with smarket "b" finds value "a" and
     * returns "...&SMARKET=b&X=1".
     */
    private static String dealQuaMarketParam(String qua) {
        String newQua = null;
        if (!TextUtils.isEmpty(qua)) {
            //获取不为空的smarket值
            String smarket = CommonSdkData.getValueFromSdk(CommonSdkData.SECOND_MARKET);
            if (!TextUtils.isEmpty(smarket)) {
                int indexSmarketStart = -1;
                int indexSmarketEnd = -1;

                String strSmarketContain = "SMARKET";

                if (!qua.contains(strSmarketContain)) { //以前不包含smarket,则在qua后加入smarket
                    newQua = qua;
                    newQua += "&" + strSmarketContain + "=" + smarket;
                } else {
                    try {
                        String smarketQuaKey = "&" + strSmarketContain + "=";
                        indexSmarketStart = qua.indexOf(smarketQuaKey);
                        if (indexSmarketStart >= 0) {
                            // Without a following '&', the value runs to the end of the string.
                            indexSmarketEnd = qua.indexOf("&", indexSmarketStart + 1);
                            if (indexSmarketEnd <= -1) {
                                indexSmarketEnd = qua.length();
                            }
                            // The +2 skips the leading '&' and the '=' around the key name, so the
                            // substring begins at the value's first character.
                            String value = qua.substring(indexSmarketStart + strSmarketContain.length() + 2,
                                    indexSmarketEnd);
                            if (!TextUtils.isEmpty(value) && !smarket.equals(value)) { //以前包含smarket并且不相同，则替换
                                String preSmarket = "&" + strSmarketContain + "=" + value;
                                String replaceSmarket = "&" + strSmarketContain + "=" + smarket;
                                // String.replace changes every occurrence of the old key=value
                                // pair, not only the first.
                                newQua = qua.replace(preSmarket, replaceSmarket);
                                TVCommonLog.d(TAG, "### dealQuaMarketParam " + strSmarketContain + ": " +
                                        preSmarket + ", replace to: " + replaceSmarket);
                            }
                        }
                    } catch (Exception ex) {
                        TVCommonLog.e(TAG, "### dealQuaMarketParam, ex: " + ex.toString());
                    }
                }
            }
        }
        return newQua;
    }

    /**
     * An empty pr falls back to the shell's default PR before the cache key is formed. A cache
     * miss builds the QUA from the app's own version and adds PluginInfo and AppInfo. The cache
     * holds the unencoded form; URL encoding is applied after caching, so encoded and plain
     * callers share one entry.
     */
    public static String genMTAQUA(Context context, boolean isEncode, String pr, boolean fullVnBuild) {
        String mtaCacheKey = "";
        String qua = null;
        boolean logFlag = false;
        // 缓存key: self_ + pr + _ + fullVnBuild
        if (TextUtils.isEmpty(pr)) {
            pr = UniSDKShell.getPR(); // 业务侧未传PR时使用默认PR
        }
        // Example key: pr "ABC" with fullVnBuild true gives "self_abc_true".
        mtaCacheKey = "self_" + pr.toLowerCase() + "_" + fullVnBuild;
        if (CommonSdkData.quaCache != null && CommonSdkData.quaCache.containsKey(mtaCacheKey)) {
            qua = CommonSdkData.quaCache.get(mtaCacheKey);
        } else {
            int vn_code = CommonSdkData.getVersionCode(context);
            String vn = CommonSdkData.getVersionName(context);
            qua = buildQua(context, pr, "" + vn_code, vn, false, fullVnBuild);
            qua += "&PluginInfo=" + PluginUtils.getShellVersName() + "_" + PluginUtils.getShellVersCode();
            qua += "&AppInfo=" + CommonSdkData.getVersionName(context) + "_" + CommonSdkData.getVersionCode(context);
            CommonSdkData.quaCache.put(mtaCacheKey, qua);
            logFlag = true;
        }

        //如果有设置的渠道号，则同步到缓存的qua中
        String strQua = dealQuaMarketParam(qua);
        if (!TextUtils.isEmpty(strQua)) {
            qua = strQua;
            //同步缓存中的数据
            CommonSdkData.quaCache.put(mtaCacheKey, qua);
            logFlag = true;
        }
        if (isEncode) {
            try {
                qua = URLEncoder.encode(qua, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                TVCommonLog.e(TAG, "genMTAQUA UnsupportedEncodingException, ex: " + ex.toString());
            }
        }
        // Logs only when the string was built or changed on this call, not on plain cache hits.
        if (logFlag) {
            TVCommonLog.i(TAG, "genMTAQUA, key: " + mtaCacheKey + ", Qua: " + qua);
        }

        return qua;
    }

    /**
     * Unlike genMTAQUA, this uses the plugin shell's version name and code, takes a single build
     * segment, skips SMARKET handling and URL-encodes the result; the cache still stores the plain
     * form.
     */
    public static String getPluginQUA(Context context) {
        boolean logFlag = false;
        String pr = UniSDKShell.getPR();
        String qua = null;
        String mtaCacheKey = "plugin_" + pr.toLowerCase();
        if (CommonSdkData.quaCache != null && CommonSdkData.quaCache.containsKey(mtaCacheKey)) {
            qua = CommonSdkData.quaCache.get(mtaCacheKey);
        } else {
            int vn_code = PluginUtils.getShellVersCode();
            String vn = PluginUtils.getShellVersName();
            qua = buildQua(context, pr, "" + vn_code, vn, false, false);
            qua += "&AppInfo=" + CommonSdkData.getVersionName(context) + "_" + CommonSdkData.getVersionCode(context);
            CommonSdkData.quaCache.put(mtaCacheKey, qua);
            logFlag = true;
        }
        try {
            qua = URLEncoder.encode(qua, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            TVCommonLog.e(TAG, "getPluginQUA UnsupportedEncodingException, ex: " + ex.toString());
        }
        if (logFlag) {
            TVCommonLog.i(TAG, "getPluginQUA, qua: " + qua);
        }
        return qua;
    }

    /**
     * Refreshes pay_level and platform on every call and returns the live map, not a copy, so
     * changes by the caller alter the stored values. If the platform lookup fails, pay_level has
     * already been put.
     */
    public static Map<String, String> getSDKInfo() {
        if (sdkValues == null) {
            sdkValues = new HashMap<>();
        }
        try {
            sdkValues.put("pay_level", String.valueOf(PAY_LEVEL));
            sdkValues.put("platform", CommonShellAPI.getPlatformId());
        } catch (NoClassDefFoundError ex) {
            Log.e(TAG, "getSDKInfo, ex: " + ex.toString());
        }
        return sdkValues;
    }

    /**
     * A missing or empty key gives "". A key stored with a null value returns null.
     */
    public static String getValueFromSdk(String key) {
        if (sdkValues == null) {
            sdkValues = new HashMap<>();
        }
        String value = "";
        if (TextUtils.isEmpty(key)) {
            TVCommonLog.e(TAG, "getValueFromSdk, key is empty.");
        } else {
            key = key.toLowerCase();
            if (sdkValues.containsKey(key)) value = sdkValues.get(key);
        }
        return value;
    }

    /**
     * The value is stored as given, including null or empty; only an empty key is rejected.
     */
    public static void setValue2Sdk(String key, String value) {
        if (sdkValues == null) {
            sdkValues = new HashMap<>();
        }
        if (TextUtils.isEmpty(key)) {
            TVCommonLog.e(TAG, "setValue2Sdk, key is empty.");
        } else {
            key = key.toLowerCase();
            if (!TextUtils.isEmpty(key)) {
                sdkValues.put(key, value);
            }
        }
    }
}
