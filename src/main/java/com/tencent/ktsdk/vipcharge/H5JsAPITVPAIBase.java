/*
 * Exposes methods to an H5 page in a WebView through @JavascriptInterface. Each method takes the
 * page's JSON argument string and answers with a string built by
 * VipchargeHelper.buildJsApiReturnMsg from code 0, a message and a result map. Most methods only
 * log the argument and return success with an empty map. The ones with effects read account data
 * from AccountDBHelper, read device and channel values from CommonShellAPI and UniSDKShell, read
 * keys stored in the h5_info_record preferences, delete the account on logout, or finish the
 * Activity held from construction. Every path returns code 0, even when the argument cannot be
 * parsed.
 */
package com.tencent.ktsdk.vipcharge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 供H5页面通过JavascriptInterface调用的方法
 */
public abstract class H5JsAPITVPAIBase {

    private static final String TAG = "H5JsAPITVPAIBase";

    /**
     * Activity passed to the constructor and finished by closePage and closeActivity. It may be
     * null, in which case those calls only log and reply.
     */
    private Activity mActivity;

    public H5JsAPITVPAIBase(Activity activity) {
        mActivity = activity;
    }

    /**
     * Expects an object with a msg field. A missing msg or bad JSON only prints a stack trace, and
     * the reply is still success.
     */
    @JavascriptInterface
    public String log(String arg) {
        try {
            JSONObject jsonObject = new JSONObject(arg);
            String message = jsonObject.getString("msg");
            if (!TextUtils.isEmpty(message)) {
                TVCommonLog.i(TAG, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return VipchargeHelper.buildJsApiReturnMsg(0, "log success", new HashMap<String, Object>());
    }

    /**
     * Returns state 0 with nick, face, openid and access_token when the login is not expired and
     * an account row exists, or state 1 with a message when expired. If the login is not expired
     * but no row exists, the map is empty and carries no state.
     */
    @JavascriptInterface
    public String getUserInfo(String arg) {
        TVCommonLog.i(TAG, "jsapi getUserInfo json : " + arg);
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        if (!VipchargeInstance.isLoginExpired()) {
            VipchargeInterface.AccountBaseInfo accInfo = AccountDBHelper.getInstance().getAccountInfoByDB();
            if (accInfo != null) {
                resultMap.put("nick", accInfo.nick);
                resultMap.put("face", accInfo.face);
                resultMap.put("openid", accInfo.openId);
                resultMap.put("access_token", accInfo.accessToken);
                resultMap.put("state", 0);
            }
        } else {
            resultMap.put("msg", "未登录");
            resultMap.put("state", 1);
        }
        return VipchargeHelper.buildJsApiReturnMsg(0, "getUserInfo succcess", resultMap);
    }

    /**
     * Returns the encoded QUA for the value from UniSDKShell.getPR; getAppInfo below puts the same
     * value under qua.
     */
    @JavascriptInterface
    public String getQUA(String arg) {
        TVCommonLog.i(TAG, "jsapi getQUA json : " + arg);
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        String qua = CommonShellAPI.getEncodeQua(UniSDKShell.getPR());
        resultMap.put("qua", qua);
        return VipchargeHelper.buildJsApiReturnMsg(0, "getQUA success", resultMap);
    }

    /**
     * appversion and macaddress are always empty strings, and androidid carries the same guid
     * value as guid.
     */
    @JavascriptInterface
    public String getAppInfo(String arg) {
        TVCommonLog.i(TAG, "jsapi getAppInfo json : " + arg);
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("appversion", "");
        resultMap.put("macaddress", "");
        resultMap.put("channelid", UniSDKShell.getChannel());
        resultMap.put("androidid", CommonShellAPI.getGuid());
        resultMap.put("guid", CommonShellAPI.getGuid());
        resultMap.put("qua", CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
        return VipchargeHelper.buildJsApiReturnMsg(0, "getAppInfo success", resultMap);
    }

    /**
     * Only logs the argument; no login state is read or changed here.
     */
    @JavascriptInterface
    public String onlogin(String arg) {
        TVCommonLog.i(TAG, "onlogin json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "onlogin success", new HashMap<String, Object>());
    }

    /**
     * mWebVerKey is "0" on devices above SDK 17. At 17 or below it is the stored webkeyFlag, or
     * "2" when none is stored.
     */
    @JavascriptInterface
    public String getWebkeyFlag(String arg) {
        TVCommonLog.i(TAG, "jsapi getWebkeyFlag json : " + arg);
        HashMap<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("mWebVerKey", "0");// 默认为0
        if (VipchargeUrls.deviceSdkVersion <= 17) {
            resultMap.put("mWebVerKey", CommonShellAPI.getStringForKey("webkeyFlag", "2"));
        }
        return VipchargeHelper.buildJsApiReturnMsg(0, "getWebkeyFlag success", resultMap);
    }

    /**
     * Like the handlers that follow through setInfo, this only logs the argument and replies
     * success with an empty map; the argument is never parsed, so malformed JSON gives the same
     * reply.
     */
    @JavascriptInterface
    public String onPay(String arg) {
        TVCommonLog.i(TAG, "onPay json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "onPay success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String tryPlay(String arg) {
        TVCommonLog.i(TAG, "tryPlay json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "tryPlay success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String play(String arg) {
        TVCommonLog.i(TAG, "play json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "play success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String startPlayer(String arg) {
        TVCommonLog.i(TAG, "startPlayer json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startPlayer success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String startDetail(String arg) {
        TVCommonLog.i(TAG, "startDetail json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startDetail success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String startBind(String arg) {
        TVCommonLog.i(TAG, "startBind json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startBind success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String h5PageReport(String arg) {
        TVCommonLog.i(TAG, "h5PageReport json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "h5PageReport success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String startLiveDetail(String arg) {
        TVCommonLog.i(TAG, "startLiveDetail json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startLiveDetail success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String notifySyncFollowList(String arg) {
        TVCommonLog.i(TAG, "notifySyncFollowList json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "notifySyncFollowList success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String startSportsMatchActivity(String arg) {
        TVCommonLog.i(TAG, "startSportsMatchActivity json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startSportsMatchActivity success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String writePayInfo(String arg) {
        TVCommonLog.i(TAG, "writePayInfo json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "writePayInfo success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String jumpAppPage(String arg) {
        TVCommonLog.i(TAG, "jumpAppPage json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "jumpAppPage success", new HashMap<String, Object>());
    }

    /**
     * No payment is started here; the page still gets a success reply with message startPay
     * success.
     */
    @JavascriptInterface
    public String startPay(String arg) {
        TVCommonLog.i(TAG, "startPay json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startPay success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String setInfo(String arg) {
        TVCommonLog.i(TAG, "setInfo json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "setInfo success", new HashMap<String, Object>());
    }

    /**
     * Logs and replies only; nothing is opened by this method as written.
     */
    @JavascriptInterface
    public String open(String arg) {
        TVCommonLog.i(TAG, "open json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "open success", new HashMap<String, Object>());
    }

    /**
     * For the keys pay, login and AccountInfo, returns the stored account as a value object.
     * nick_encode, is_login and is_expired become true only when the stored string equals "1"
     * ignoring case, so an empty, null or other string gives false. Any other key is looked up in
     * the h5_info_record preferences, whose stored string must itself be a JSON object.
     */
    @JavascriptInterface
    public String getInfo(String arg) {
        TVCommonLog.i(TAG, "getInfo json:" + arg);
        HashMap<String, Object> retMap = new HashMap<String, Object>();
        String key = null;
        try {
            Context context = UniSDKShell.getContext();
            JSONObject object = new JSONObject(arg);
            key = object.getString("key");
            if ("pay".equals(key) || "login".equals(key) || "AccountInfo".equals(key)) {
                VipchargeInterface.AccountInfo info =
                    AccountDBHelper.getInstance().getAccountInfo();
                // With no stored account this falls through to the empty reply at the end rather
                // than trying preferences.
                if (null != info) {
                    JSONObject val_object = new JSONObject();
                    val_object.put("open_id", info.open_id);
                    if (!TextUtils.isEmpty(info.nick_encode) && "1".equalsIgnoreCase(info.nick_encode)) {
                        val_object.put("nick_encode", true);
                    } else {
                        val_object.put("nick_encode", false);
                    }
                    val_object.put("nick", info.nick);
                    val_object.put("access_token", info.access_token);
                    val_object.put("logo", info.logo);
                    val_object.put("thd_account_name", info.thd_account_name);
                    val_object.put("thd_account_id", info.thd_account_id);
                    val_object.put("md5", info.md5);
                    val_object.put("kt_login", info.kt_login);
                    val_object.put("vuserid", info.vuserid);
                    val_object.put("vusession", info.vusession);
                    val_object.put("kt_userid", info.kt_userid);
                    val_object.put("main_login", info.main_login);
                    if (!TextUtils.isEmpty(info.is_login) && "1".equalsIgnoreCase(info.is_login)) {
                        val_object.put("is_login", true);
                    } else {
                        val_object.put("is_login", false);
                    }
                    if (!TextUtils.isEmpty(info.is_expired) && "1".equalsIgnoreCase(info.is_expired)) {
                        val_object.put("is_expired", true);
                    } else {
                        val_object.put("is_expired", false);
                    }

                    retMap.put("value", val_object);
                    retMap.put("key", key);
                    return VipchargeHelper.buildJsApiReturnMsg(0, "getInfo success", retMap);
                }
            } else {
                SharedPreferences sharedPreferences =
                    context.getSharedPreferences("h5_info_record",
                        Context.MODE_PRIVATE);
                // A key absent from preferences also falls through to the empty reply.
                if (sharedPreferences.contains(key)) {
                    JSONObject val_object = new JSONObject(sharedPreferences.getString(key, ""));
                    retMap.put("value", val_object);
                    retMap.put("key", key);
                    return VipchargeHelper.buildJsApiReturnMsg(0, "getInfo success", retMap);
                }
            }
        } catch (Exception ex) {
            // Bad argument JSON, a missing key field, a null context or a stored value that is not
            // a JSON object all end here and are only logged.
            TVCommonLog.e(TAG, "### getInfo Exception:" + ex.toString());
        }
        // The fallback carries an empty object and the key, which stays null when the argument
        // could not be parsed; the code is still 0.
        retMap.put("key", key);
        retMap.put("value", new JSONObject());
        return VipchargeHelper.buildJsApiReturnMsg(0, "getInfo success", retMap);
    }

    /**
     * Nothing is uploaded; like getDeviceInfo and getTvskey below, this returns an empty result
     * map.
     */
    @JavascriptInterface
    public String uploadLog(String arg) {
        TVCommonLog.i(TAG, "uploadLog json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "uploadLog success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String getDeviceInfo(String arg) {
        TVCommonLog.i(TAG, "getDeviceInfo json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "getDeviceInfo success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String getTvskey(String arg) {
        TVCommonLog.i(TAG, "getTvskey json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "getTvskey success", new HashMap<String, Object>());
    }

    /**
     * Unlike the neighbouring logging-only handlers, this removes the stored account through
     * AccountDBHelper before replying success.
     */
    @JavascriptInterface
    public String logout(String arg) {
        TVCommonLog.i(TAG, "logout json:" + arg);
        AccountDBHelper.getInstance().deleteAccount();
        return VipchargeHelper.buildJsApiReturnMsg(0, "logout success", new HashMap<String, Object>());
    }

    /**
     * Always answers version 1.0, with the message getJsApiInfo call rather than a success text.
     */
    @JavascriptInterface
    public String getJsApiInfo(String arg) {
        TVCommonLog.i(TAG, "getJsApiInfo json:" + arg);
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("version", "1.0");
        return VipchargeHelper.buildJsApiReturnMsg(0, "getJsApiInfo call", result);
    }

    @JavascriptInterface
    public String getIotBindList(String arg) {
        TVCommonLog.i(TAG, "getIotBindList json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "getIotBindList success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String delAllIotBind(String arg) {
        TVCommonLog.i(TAG, "delAllIotBind json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "delAllIotBind success", new HashMap<String, Object>());
    }

    /**
     * These page-load callbacks return nothing to the page and only log. onPageLoadSuccess logs
     * start as initTime and end as loadTime.
     */
    @JavascriptInterface
    public void onPageLoadError(String url, int errCode) {
        TVCommonLog.i(TAG, "### onPageLoadError url:" + url);
        TVCommonLog.i(TAG, "### onPageLoadError errCode:" + errCode);
    }

    @JavascriptInterface
    public void onPageLoadSuccess(String url, int start, int end) {
        TVCommonLog.i(TAG, "### onPageLoadSuccess url:" + url);
        TVCommonLog.i(TAG, "### onPageLoadSuccess initTime:" + start);
        TVCommonLog.i(TAG, "### onPageLoadSuccess loadTime:" + end);
    }

    /**
     * Only url and status are logged, the latter under the onPageLoadSuccess label. errmsg,
     * loadStatus and the six timing values are received but not used.
     */
    @JavascriptInterface
    public void onPageLoadFinish(String url, int status,
                                 String errmsg,
                                 int loadStatus,
                                 long pageStartedTime,
                                 long domReadyTime,
                                 long firstPaintTime,
                                 long loadFinishTime,
                                 long onPageFinishedTime,
                                 long finishedTotalTime) {
        TVCommonLog.i(TAG, "### onPageLoadFinish url:" + url);
        TVCommonLog.i(TAG, "### onPageLoadSuccess errCode:" + status);
    }

    /**
     * showToast, hideLoading and showLoading change nothing on screen as written here; they log
     * and reply success.
     */
    @JavascriptInterface
    public String showToast(String arg) {
        TVCommonLog.i(TAG, "showToast json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "showToast success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String hideLoading(String arg) {
        TVCommonLog.i(TAG, "hideLoading json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "hideLoading success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String showLoading(String arg) {
        TVCommonLog.i(TAG, "showLoading json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "showLoading success", new HashMap<String, Object>());
    }

    /**
     * Finishes the held Activity, which closes the page with it; closeActivity below does exactly
     * the same.
     */
    @JavascriptInterface
    public String closePage(String arg) {
        TVCommonLog.i(TAG, "closePage json:" + arg);
        if (mActivity != null) {
            mActivity.finish();
        }
        return VipchargeHelper.buildJsApiReturnMsg(0, "closePage success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String closeActivity(String arg) {
        TVCommonLog.i(TAG, "closeActivity json:" + arg);
        if (mActivity != null) {
            mActivity.finish();
        }
        return VipchargeHelper.buildJsApiReturnMsg(0, "closeActivity success", new HashMap<String, Object>());
    }

    /**
     * Logs and replies only; no connection is started by this method.
     */
    @JavascriptInterface
    public String startProjectionConnect(String arg) {
        TVCommonLog.i(TAG, "startProjectionConnect json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "startProjectionConnect success", new HashMap<String, Object>());
    }

    @JavascriptInterface
    public String screenCap(String arg) {
        TVCommonLog.i(TAG, "screenCap json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "screenCap success", new HashMap<String, Object>());
    }

    /**
     * Last logging-only handler: it replies notify success with an empty map whatever the argument
     * holds.
     */
    @JavascriptInterface
    public String notify(String arg) {
        TVCommonLog.i(TAG, "notify json:" + arg);
        return VipchargeHelper.buildJsApiReturnMsg(0, "notify success", new HashMap<String, Object>());
    }


}
