/*
 * Fetches a fixed list of named settings from a remote config service on a background thread and
 * keeps them in two places: an in-memory map and a private SharedPreferences file. It also derives
 * typed values from some of them for other modules. loadingCommonCfg drives the flow.
 * requestCommonCfg sends every name in commonCfgKeys in one query and returns the "data" object
 * when the result code is 0. saveCommonCfg then replaces both stores and writes per-key derived
 * settings through CommonSharedPreferences. If the fetch fails, the map is refilled from the file,
 * but only while it is empty. Readers use getCommonCfg, which checks memory first and then the
 * file, or getIntCommonCfgWithFlag for one integer field inside a JSON value.
 */
package com.tencent.ktsdk.common.localconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;
import com.tencent.ktsdk.mediaplayer.ControlCfgMng;
import com.tencent.ktsdk.report.IRSIVTDataReport;
import com.tencent.ktsdk.report.GuidDataManager;
import com.tencent.ktsdk.report.ServerTimeHelper;

import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the whole process shares one configCache and one prefs file, and
 * loadingCommonCfg can be called more than once without creating new state.
 */
public class AllLocalConfigMng {
    //消息上报时间间隔配置key
    public static final String REPORT_SPAN_TIME = "msg_report_span_cfg";
    public static final String VIP_PAY_URL_CONFIG_KEY = "vip_pay_config";

    //是否使用HTTPDNS
    public static final String IS_USE_HTTP_DNS = "use_httpdns";
    public static final String IS_USE_HTTPS = "is_use_https";
    public static final String VALUE_USE_HTTPS = "1";
    //HTTPDNS配置key
    public static final String HTTPDNS_SUPPORT_IP = "httpdns_support";

    public static final String DEVID_APP_START_CHECK_INTERVAL = "devid_app_start_check_interval";
    public static final String DEVID_CHECK_INTERVAL = "devid_check_interval";
    public static final String GUID_CHECK_INTERVAL = "guid_check_interval";
    public static final String GUID_APP_START_CHECK_INTERVAL = "guid_app_start_check_interval";


    public static final int LOGIN_COOKIE_ENCLOSED = 1;
    public static final String IS_OPEN_PLAYSPEED = "is_open_playspeed"; //倍速开关

    // 播控相关的需要通过allcfg获取的配置
    public static final String DEF_CONTROL_CFG = "def_control_cfg";
    public static final int COMMON_OPEN_FLG_NOT_SUPPORT = 0;
    public static final int COMMON_OPEN_FLG_SUPPORT = 1;
    public static final String COMMON_OPEN_FLG = "open_flg";

    // IRS上报配置
    public static final String IRS_REPORT_CONFIG = "irs_report_cfg";
    // p2p内存缓存
    public static final String P2P_MAX_MEMORY = "p2p_max_memory";
    // 登录检查周期
    public static final String LOGIN_CHECK_PERIOD = "login_check_period";
    // 更新token
    public static final String TOKEN_REFRESH_CFG = "token_refresh_cfg";
    public static final String LOGIN_CHECK_FLAG = "login_check_flag";
    public static final String EXTEND_COOKIE = "extend_cookie";
    //是否强制更新guid
    public static final String FORCE_REQUEST_GUID = "force_request_guid";
    public static final String OPEN_CFG_CLOSE_ALL = "0";        // 全部关闭
    public static final String OPEN_CFG_WHITE_LIST = "1";        // 白名单
    public static final String OPEN_CFG_NON_BLACK_LIST = "2";    // 非黑名单
    //是否重新获取强制更新guid标识
    public static final int FORCE_REQUEST_GUID_SUPPORT = 1;
    public static final int FORCE_REQUEST_GUID_NOT_SUPPORT = 0;
    //播控平台配置
    public static final String PLAYER_SDK_CONFIG = "player_sdk_config";
    //全量播控通用配置
    public static final String PLAY_COMMON_CONFIG = "play_common_config";
    // 播控相关的需要通过allcfg获取的开关
    public static final String IS_USE_HW_HEVC = "is_use_hw_hevc";
    // 登录检查周期字段
    public static final String LOGIN_CHECK_PERIOD_VALUE = "check_period";
    //本地存储commoncfg的文件key
    private final static String SP_COMMONCFGMANAGER = "commoncfgmanager";
    private final static String TAG = "AllLocalConfigMng";
    /**
     * Shared between the executor thread that loads settings and any thread calling getCommonCfg.
     * After a successful save it holds only non-empty values. After a failed fetch with an empty
     * map, it holds one entry per key, and keys missing from the file get "".
     */
    private static ConcurrentHashMap<String, String> configCache = new ConcurrentHashMap<>();
    public static int LOGIN_COOKIE_SETTING = 0;

    // 需要请求的全局配置的名称集合
    private static String[] commonCfgKeys = {
            LOGIN_CHECK_PERIOD,
            P2P_MAX_MEMORY,
            REPORT_SPAN_TIME,
            VIP_PAY_URL_CONFIG_KEY,
            LOGIN_CHECK_FLAG,
            TOKEN_REFRESH_CFG,
            EXTEND_COOKIE,
            PLAYER_SDK_CONFIG,
            DEF_CONTROL_CFG,
            IRS_REPORT_CONFIG,
            FORCE_REQUEST_GUID,
            PLAY_COMMON_CONFIG,
            IS_USE_HTTPS,
            HTTPDNS_SUPPORT_IP,
            DEVID_APP_START_CHECK_INTERVAL,
            DEVID_CHECK_INTERVAL,
            GUID_CHECK_INTERVAL,
            GUID_APP_START_CHECK_INTERVAL,
            IS_OPEN_PLAYSPEED,
    };

    /**
     * Returns at once, because all work runs on the common executor. A null context is only
     * detected inside the task, and then nothing is fetched and the report, device-info and
     * server-time steps below are skipped as well.
     */
    public static void loadingCommonCfg(final Context context) {
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                if (null == context) {
                    TVCommonLog.e(TAG, "context is null.");
                    return;
                }
                // A null result covers every failure in requestCommonCfg: network errors,
                // unparsable text, a missing field or a non-zero ret.
                final JSONObject jsonObject = requestCommonCfg(commonCfgKeys, context);
                if (null != jsonObject) {
                    saveCommonCfg(jsonObject, context);
                } else {
                    TVCommonLog.e(TAG, "### loadingCommonCfg fail");
                    //使用缓存的数据
                    if (configCache.size() == 0) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_COMMONCFGMANAGER,
                                Context.MODE_PRIVATE);
                        configCache.clear();
                        for (String key : commonCfgKeys) {
                            String value = sharedPreferences.getString(key, "");
                            configCache.put(key, value);
                        }
                    }
                }
                // 项目上报平台
                IRSIVTDataReport.getInstance().triggerReport();
                //device info
                CommonDeviceUtils.getTotalMemory();
                CommonDeviceUtils.getCPUNumCores();
                //做服务端时间拉取
                ServerTimeHelper.getInstance().refreshServerTime();
            }
        });
    }

    //请求URL
    private static String getConfigUrl() {
        return CommonURLMng.getAllLocalConfigUrl();
    }

    //请求全局配置
    private static JSONObject requestCommonCfg(String[] cfgKeys, Context context) {
        // Joins the names with "+" between them and none at the end. For example {"a","b","c"}
        // becomes "a+b+c", and URLEncoder then sends it as "a%2Bb%2Bc". A null or empty array
        // leaves names as "".
        String names = "";
        if (cfgKeys != null && cfgKeys.length > 0) {
            for (int i = 0; i < cfgKeys.length; i++) {
                if (i == cfgKeys.length - 1) {
                    names = names + cfgKeys[i];
                } else {
                    names = names + cfgKeys[i] + "+";
                }
            }
        }
        String QUA = CommonSdkData.getPluginQUA(context);
        String guid = GuidDataManager.getGuid();
        try {
            // user_info is the encoded empty object "{}". The guid and QUA are appended as they
            // are, without URL encoding.
            String url = getConfigUrl() + "protocol_version=" + 1 + "&user_info=" + URLEncoder.encode("{}") +
                    "&format=json&version=0&need_client_ip=1&need_server_time=1&cfg_names=" + URLEncoder.encode(names) +
                    "&guid=" + guid + "&Q-UA=" + QUA;
            TVCommonLog.i(TAG, "### getCommonCfg requestUrl:" + url);
            String jsonResult = CommonURLConnReq.connectUrl(url, null);
            TVCommonLog.i(TAG, "### jsonResult:" + jsonResult);
            // Expects {"result":{"ret":..,"msg":..},"data":{..}}. A missing "result", "ret" or
            // "data" throws a JSONException, which the catch below turns into a null return.
            final JSONObject jsonObject = new JSONObject(jsonResult);
            JSONObject ret = jsonObject.getJSONObject("result");
            int retCode = ret.getInt("ret");
            if (retCode == 0) {
                return jsonObject.getJSONObject("data");
            } else {
                // Any non-zero ret is logged with the requested names and gives null, so the
                // caller falls back to cached values.
                TVCommonLog.e(TAG, "ret != 0," + names + " msg:" + ret.getString("msg"));
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "getCommonCfg " + names + " Exception:" + e.getMessage());
        }
        return null;
    }

    /**
     * 将返回结果解析后进行保存
     *
     * @param jsonData
     * @param context
     */
    private static void saveCommonCfg(JSONObject jsonData, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_COMMONCFGMANAGER,
                Context.MODE_PRIVATE);
        // 缓存到内存和本地
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The prefs file and the map are both emptied before new values are written. A key that is
        // absent or empty in the response therefore disappears from both, and getCommonCfg returns
        // its default afterwards. Between the map clear and the commit, readers miss memory and
        // read the old file contents.
        editor.clear();
        configCache.clear();
        for (String key : commonCfgKeys) {
            String value = jsonData.optString(key);
            if (!TextUtils.isEmpty(value)) {
                TVCommonLog.i(TAG, "save " + key + " = " + value);
                editor.putString(key, value);
                configCache.put(key, value);
            }
        }
        // commit writes to disk synchronously on the executor thread, so the file is updated
        // before the derived settings below are stored.
        editor.commit();

        // 缓存到成员数据
        try {
            // A second pass turns raw strings into typed settings. Any JSONException thrown inside
            // this try ends the whole loop, so keys later in commonCfgKeys order are not
            // processed. The interval branches catch their own NumberFormatException and do not
            // stop the loop.
            for (String key : commonCfgKeys) {
                String value = jsonData.optString(key);
                TVCommonLog.i(TAG, "### key:" + key + ",  value: " + value);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                if (TextUtils.equals(key, P2P_MAX_MEMORY)) {
                    //下载需要缓存的内存上限
                    int deviceMemory = 0;
                    int totalMemory = CommonDeviceUtils.getTotalMemory();

                    // Thresholds are 512000, 716800 and 1048576 in the unit getTotalMemory
                    // returns. For example, a total of 600000 is not below 512000 but is below
                    // 716800, so "device_768M" is read. getInt throws if the chosen field is
                    // missing, which aborts the loop as noted above.
                    if (totalMemory < 500 * 1024) {
                        JSONObject memoryConfig = new JSONObject(value);
                        deviceMemory = memoryConfig.getInt("device_512M");
                    } else if (totalMemory < 700 * 1024) {
                        JSONObject memoryConfig = new JSONObject(value);
                        deviceMemory = memoryConfig.getInt("device_768M");
                    } else if (totalMemory < 1024 * 1024) {
                        JSONObject memoryConfig = new JSONObject(value);
                        deviceMemory = memoryConfig.getInt("device_1G");
                    } else {
                        JSONObject memoryConfig = new JSONObject(value);
                        deviceMemory = memoryConfig.getInt("device_above_1G");
                    }

                    CommonSharedPreferences.setIntForKey(UniSDKShell.getContext(),
                            P2P_MAX_MEMORY, deviceMemory);
                } else if (TextUtils.equals(key, LOGIN_CHECK_PERIOD)) {
                    JSONObject object = new JSONObject(value);
                    // A value without "check_period" stores 0, because optInt defaults to 0 here.
                    int period = object.optInt("check_period");
                    CommonSharedPreferences.setIntForKey(UniSDKShell.getContext(),
                            LOGIN_CHECK_PERIOD, period);
                } else if (TextUtils.equals(key, REPORT_SPAN_TIME)) {
                    JSONObject object = new JSONObject(value);
                    // Defaults are a 5-unit span and reporting enabled, used when the JSON lacks
                    // "time_span_min" or "is_can_report".
                    int spantime = object.optInt("time_span_min", 5);
                    CommonSharedPreferences.setIntForKey(UniSDKShell.getContext(),
                            REPORT_SPAN_TIME, spantime);
                    boolean isReport = object.optBoolean("is_can_report", true);
                    ServerTimeHelper.getInstance().setCanReportApp(isReport);
                    TVCommonLog.i(TAG, "spanTime " + spantime + ", isCanReport:" + isReport);
                } else if (TextUtils.equals(key, FORCE_REQUEST_GUID)) {
                    //配置中心是否要求强制更新guid
                    String forceRequestGuid = value;
                    // Only the exact string "1" matches, and it stores the current guid under the
                    // same key. Any other value writes nothing, so a previously stored guid stays.
                    if (TextUtils.equals(FORCE_REQUEST_GUID_SUPPORT + "", forceRequestGuid)) {
                        TVCommonLog.i(TAG, "### Save the guid that needs to be forced to update :" + GuidDataManager.getGuid());
                        CommonSharedPreferences.setStringForKey(UniSDKShell.getContext(),
                                FORCE_REQUEST_GUID, GuidDataManager.getGuid());
                    }
                }else if (TextUtils.equals(key, PLAY_COMMON_CONFIG)) {
                    JSONObject object = new JSONObject(value);
                    // Defaults to true when the play config JSON has no is_use_hw_hevc field.
                    boolean isUseHwHevc = object.optBoolean(IS_USE_HW_HEVC, true);
                    TVCommonLog.i(TAG, "### Save isUseHwHevc :" + isUseHwHevc);
                    CommonSharedPreferences.setBoolForKey(UniSDKShell.getContext(),
                            IS_USE_HW_HEVC, isUseHwHevc);
                } else if (TextUtils.equals(key, DEVID_APP_START_CHECK_INTERVAL)) {
                    try {
                        // Accepts only a plain integer string, for example "30" gives 30. Text
                        // like "30s" or "1.5" is logged and skipped without touching the stored
                        // interval.
                        int checkInterval = Integer.valueOf(value);
                        CommonSharedPreferences.setIntForKey(null,
                                DEVID_APP_START_CHECK_INTERVAL, checkInterval);
                        TVCommonLog.i(TAG, "### Save devid_app_start_check_interval :" + checkInterval);
                    } catch (NumberFormatException ex) {
                        TVCommonLog.e(TAG, "save devid_app_start_check_interval ex:" + ex.toString());
                    }
                } else if (TextUtils.equals(key, DEVID_CHECK_INTERVAL)) {
                    try {
                        int checkInterval = Integer.valueOf(value);
                        CommonSharedPreferences.setIntForKey(null,
                                DEVID_CHECK_INTERVAL, checkInterval);
                        TVCommonLog.i(TAG, "### Save devid_check_interval :" + checkInterval);
                    } catch (NumberFormatException ex) {
                        TVCommonLog.e(TAG, "save devid_check_interval ex:" + ex.toString());
                    }
                } else if (TextUtils.equals(key, GUID_CHECK_INTERVAL)) {
                    try {
                        int checkInterval = Integer.valueOf(value);
                        CommonSharedPreferences.setIntForKey(null,
                                GUID_CHECK_INTERVAL, checkInterval);
                        TVCommonLog.i(TAG, "### Save guid_check_interval :" + checkInterval);
                    } catch (NumberFormatException ex) {
                        TVCommonLog.e(TAG, "save guid_check_interval ex:" + ex.toString());
                    }
                } else if (TextUtils.equals(key, GUID_APP_START_CHECK_INTERVAL)) {
                    try {
                        int checkInterval = Integer.valueOf(value);
                        CommonSharedPreferences.setIntForKey(null,
                                GUID_APP_START_CHECK_INTERVAL, checkInterval);
                        TVCommonLog.i(TAG, "### Save guid_app_start_check_interval :" + checkInterval);
                    } catch (NumberFormatException ex) {
                        TVCommonLog.e(TAG, "save guid_app_start_check_interval ex:" + ex.toString());
                    }
                }else if (TextUtils.equals(key, HTTPDNS_SUPPORT_IP)) {
                    JSONObject object = new JSONObject(value);
                    // Defaults to true when the httpdns config has no use_httpdns field, so
                    // HTTPDNS stays enabled unless the server turns it off explicitly.
                    boolean useHttpdns = object.optBoolean(IS_USE_HTTP_DNS, true);
                    TVCommonLog.i(TAG, "### Save use_httpdns :" + useHttpdns);
                    CommonSharedPreferences.setBoolForKey(UniSDKShell.getContext(),
                            IS_USE_HTTP_DNS, useHttpdns);
                } else if (TextUtils.equals(DEF_CONTROL_CFG, key)) {
                    // Runs after the first pass, so by this point the new def_control_cfg string
                    // is already in configCache and in the prefs file.
                    ControlCfgMng.applyDefControlCfg();
                }
            }
        } catch (JSONException e) {
            TVCommonLog.e(TAG, "save JSONException:" + e.toString());
        }
    }

    /**
     * 读取配置，先查内存缓存，再查本地存储
     *
     * @param key
     * @return
     */
    public static String getCommonCfg(String key, String defaultValue) {
        // An empty key returns "", not defaultValue. A non-empty value in memory wins. Otherwise
        // the file is read with defaultValue as fallback. With no SDK context, "" is returned and
        // defaultValue is ignored.
        String value = "";
        if (TextUtils.isEmpty(key)) {
            TVCommonLog.i(TAG, "### getCommonCfg key empty");
        } else {
            value = configCache.get(key);
            // Also treats a cached "" as a miss. These entries only come from the failure fallback
            // in loadingCommonCfg.
            if (TextUtils.isEmpty(value)) {
                TVCommonLog.i(TAG, "### getCommonCfg from sharePrefernce");
                if (UniSDKShell.getContext() == null) {
                    TVCommonLog.i(TAG, "### getCommonCfg context null");
                    return "";
                }
                SharedPreferences sharedPreferences = UniSDKShell.getContext().getSharedPreferences(SP_COMMONCFGMANAGER, Context.MODE_PRIVATE);
                if (null != sharedPreferences) {
                    value = sharedPreferences.getString(key, defaultValue);
                }
            }
            TVCommonLog.i(TAG, "### getCommonCfg " + key + " = " + value);
        }
        return value;
    }

    /**
     * Reads the stored string as JSON and returns one integer field. For example, a stored
     * {"open_flg":1} with Flag "open_flg" returns 1. A missing key, a missing field or unparsable
     * JSON returns defaultValue.
     */
    public static int getIntCommonCfgWithFlag(String key, String Flag, int defaultValue) {
        int value = defaultValue;
        String json = getCommonCfg(key, "");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                if (object.has(Flag)) {
                    // A field value that getInt cannot convert to an int throws a JSONException.
                    // The catch logs it, and defaultValue is still returned.
                    value = object.getInt(Flag);
                }
            } catch (JSONException e) {
                TVCommonLog.e(TAG, "get " + key + " JSONException: " + e.getMessage());
            }
        }
        return value;
    }
}
