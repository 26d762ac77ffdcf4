/*
 * Shows the login H5 page in a web view and gives the page a JavaScript bridge. Through it the
 * page reports the signed-in account, shows or hides a loading view, uploads logs and takes
 * screenshots. onCreate reads the "from" and "isNew" extras before handing off to the base class,
 * and buildLoginUrl uses them to pick and fill the login URL. Login results from onlogin and
 * setInfo, and a cancel from the back key, all leave through VipchargeHelper.notifyVipchargeState.
 * Accounts the page reports are stored through AccountDBHelper before success is announced.
 */
package com.tencent.ktsdk.vipcharge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.ktsdk.common.activity.ScreenCapUtils;
import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.log.utils.LogUploadManager;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends WebBaseActivity {
    /**
     * Stays 100 when there is no intent or no "from" extra, and is sent as the &from= parameter
     * only by the custom-path branch of buildLoginUrl and the branch used when isNew is false.
     */
    private int fromSource = 100;
    /**
     * Matters only when no custom login path is configured: true selects the fixed kukai-login
     * template, false selects LoginPageConfig.getLoginPath().
     */
    private boolean isNew;

    /**
     * Bridge object handed to the web view by createJsApi. Each method answers with the envelope
     * from buildJsApiReturnMsg, using code 0 for success and -1 for an error, with an empty data
     * map.
     */
    private class H5JsAPITVAPILogin extends H5JsAPITVPAIBase {
        private H5JsAPITVAPILogin(Activity activity) {
            super(activity);
        }

        @Override
        @JavascriptInterface
        public String onlogin(String json) {
            TVCommonLog.i("LoginActivity", "### onlogin");
            try {
                // getString and getInt throw when a key is absent, so all seven keys are required,
                // and any missing one ends in the catch below with fail code 132.
                JSONObject jsonObject = new JSONObject(json);
                String face = jsonObject.getString("face");
                String nick = jsonObject.getString("nick");
                String openId = jsonObject.getString("openid");
                String token = jsonObject.getString("token");
                int loginMode = jsonObject.getInt("loginMode");
                String thirdAccountName = jsonObject.getString("thdAccountName");
                String thirdAccountId = jsonObject.getString("thdAccountId");
                // The token is logged as *** unless it is empty, and the other fields are logged
                // as they are.
                TVCommonLog.i("LoginActivity", "jsapi onlogin.face=" + face + ", nick = " + nick + ", openid = " + openId + ", token = " + (TextUtils.isEmpty(token) ? "" : "***") + ", loginMode = " + loginMode + ", thdAccountName = " + thirdAccountName + ", thdAccountId = " + thirdAccountId);
                // nick is the only field checked for emptiness; an empty openid or token is still
                // saved.
                if (TextUtils.isEmpty(nick)) {
                    TVCommonLog.e("LoginActivity", "------------------onlogin, nick is EMPTY!!!");
                    VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, Integer.valueOf(VipchargeInstance.LOGIN_FAIL_USERINFO_ERORR), null, null);
                    return VipchargeHelper.buildJsApiReturnMsg(-1, "onlogin err, nick is empty", new HashMap<String, Object>());
                }
                VipchargeInterface.AccountBaseInfo accountBaseInfo = new VipchargeInterface.AccountBaseInfo();
                // A new record is marked not expired and stamped with the current time.
                accountBaseInfo.isExpired = "0";
                accountBaseInfo.timestamp = System.currentTimeMillis();
                accountBaseInfo.openId = openId;
                accountBaseInfo.accessToken = token;
                accountBaseInfo.nick = nick;
                accountBaseInfo.face = face;
                accountBaseInfo.thirdAccountId = thirdAccountId;
                accountBaseInfo.thirdAccountName = thirdAccountName;
                AccountDBHelper.getInstance().saveAccountInfo(accountBaseInfo);
                // The success event carries the account as read back from AccountDBHelper, not the
                // object built above.
                VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, AccountDBHelper.getInstance().getAccountInfo(), null, null);
                // Only loginMode 0 closes the activity; any other mode leaves the page open after
                // success.
                if (loginMode == 0) {
                    LoginActivity.this.finish();
                }
            } catch (JSONException e) {
                TVCommonLog.e("LoginActivity", "### login err:" + e.toString());
                VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, Integer.valueOf(132), null, null);
            }
            // This runs after both a save and a parse failure. The call returns code 0 either way;
            // only an empty nick returns -1.
            CommonShellAPI.clearChargeVideoInfo();
            return VipchargeHelper.buildJsApiReturnMsg(0, "onlogin success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String showLoading(String json) {
            TVCommonLog.i("LoginActivity", "showLoading json:" + json);
            LoginActivity.this.showLoadingView();
            return VipchargeHelper.buildJsApiReturnMsg(0, "showLoading success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String hideLoading(String json) {
            TVCommonLog.i("LoginActivity", "hideLoading json:" + json);
            LoginActivity.this.hideLoadingView();
            return VipchargeHelper.buildJsApiReturnMsg(0, "hideLoading success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String uploadLog(String json) {
            TVCommonLog.i("LoginActivity", "uploadLog json:" + json);
            // The json argument is only logged; the upload always runs with the fixed arguments
            // shown.
            LogUploadManager.getInstance().doUploadLog(UniSDKShell.getContext(), false, 103, 19, null, true);
            return VipchargeHelper.buildJsApiReturnMsg(0, "uploadLog success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String screenCap(String json) {
            TVCommonLog.i("LoginActivity", "screenCap json:" + json);
            // The json argument is only logged, and the capture is started on this activity.
            ScreenCapUtils.startScreenCap(LoginActivity.this);
            return VipchargeHelper.buildJsApiReturnMsg(0, "screenCap success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String setInfo(String json) {
            TVCommonLog.i("LoginActivity", "### setInfo");
            try {
                // value must be a JSON object. A string or number makes getJSONObject throw, and the
                // catch below returns -1.
                JSONObject jsonObject = new JSONObject(json);
                String key = jsonObject.getString("key");
                // The value is stored as its JSON text, so a map sent as the value is stored as a
                // JSON string.
                JSONObject value = jsonObject.getJSONObject("value");
                String valueString = value.toString();
                // The keys "pay", "login" and "AccountInfo" all fall through to the account
                // handling below; any other key goes to the preference store.
                if (!"pay".equals(key)) {
                    if (!"login".equals(key)) {
                        if (!"AccountInfo".equals(key)) {
                            // Keys other than account ones are only stored for the H5 page
                            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(valueString)) {
                                Context context = UniSDKShell.getContext();
                                if (context != null) {
                                    // Mode 0 is Context.MODE_PRIVATE. For example, key "theme"
                                    // with value {"a":1} is saved as the string {"a":1} under
                                    // "theme" in h5_info_record. With no context the write is
                                    // skipped, but the call still returns success.
                                    SharedPreferences.Editor editor = context.getSharedPreferences("h5_info_record", 0).edit();
                                    editor.putString(key, valueString);
                                    editor.commit();
                                }
                            }
                            return VipchargeHelper.buildJsApiReturnMsg(0, "setInfo success", new HashMap<String, Object>());
                        }
                    }
                }
                // Only keys present in value are copied, so absent ones keep the defaults of
                // AccountInfo. Note that "face" is written to logo and "openid" to open_id.
                VipchargeInterface.AccountInfo accountInfo = new VipchargeInterface.AccountInfo();
                String vipInfos = "";
                if (value.has("nick")) {
                    accountInfo.nick = value.optString("nick");
                }
                if (value.has("face")) {
                    accountInfo.logo = value.optString("face");
                }
                if (value.has("kt_login")) {
                    accountInfo.kt_login = value.optString("kt_login");
                }
                if (value.has("main_login")) {
                    accountInfo.main_login = value.optString("main_login");
                }
                if (value.has("vuserid")) {
                    accountInfo.vuserid = value.optString("vuserid");
                }
                if (value.has("vusession")) {
                    accountInfo.vusession = value.optString("vusession");
                }
                if (value.has("openid")) {
                    accountInfo.open_id = value.optString("openid");
                }
                if (value.has("access_token")) {
                    accountInfo.access_token = value.optString("access_token");
                }
                if (value.has("kt_userid")) {
                    accountInfo.kt_userid = value.optString("kt_userid");
                }
                // vip_infos is not part of the stored account; it is passed as the extra argument
                // of the success event.
                if (value.has("vip_infos")) {
                    vipInfos = value.optString("vip_infos");
                }
                // A WeChat login must belong to the configured WeChat app id
                if (!TextUtils.isEmpty(accountInfo.kt_login) && accountInfo.kt_login.equalsIgnoreCase("wx") && value.has("appid")) {
                    String wxAppId = value.optString("appid");
                    // This rejects only when both the configured id and the page's id are
                    // non-empty and differ ignoring case. For example, "wxA" against "WXa" passes,
                    // and an empty id on either side passes.
                    if (!(TextUtils.isEmpty(UniSDKShell.getWxAppId()) || TextUtils.isEmpty(wxAppId) || UniSDKShell.getWxAppId().equalsIgnoreCase(wxAppId))) {
                        TVCommonLog.e("LoginActivity", "### setInfo wxappid not equal set:" + UniSDKShell.getWxAppId() + ", now:" + wxAppId);
                        VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, Integer.valueOf(VipchargeInstance.LOGIN_FAIL_USERINFO_ERORR), null, null);
                        return VipchargeHelper.buildJsApiReturnMsg(-1, "setInfo err, wxappid not equal to set value", new HashMap<String, Object>());
                    }
                    // When the check passes, the page's appid is stored under "wxappid", even when
                    // it is empty.
                    CommonShellAPI.setStringForKey("wxappid", wxAppId);
                }
                // These flags are forced to logged in and not expired, whatever the page sent.
                accountInfo.is_login = "1";
                accountInfo.is_expired = "0";
                // A failed save sends ON_LOGIN_FAIL, but the method still falls through to the
                // code 0 return.
                if (AccountDBHelper.getInstance().saveAccountInfo(accountInfo)) {
                    VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, accountInfo, vipInfos, null);
                } else {
                    VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, Integer.valueOf(VipchargeInstance.LOGIN_FAIL_USERINFO_ERORR), null, null);
                }
            } catch (Exception e) {
                TVCommonLog.e("LoginActivity", "### Exception e:" + e.toString());
                // This catches everything, including JSONException, and puts the exception message
                // in the reply.
                return VipchargeHelper.buildJsApiReturnMsg(-1, "setInfo err, " + e.getMessage(), new HashMap<String, Object>());
            }
            // Every path that reaches here returns code 0. The app id mismatch and a malformed
            // json return -1.
            CommonShellAPI.clearChargeVideoInfo();
            return VipchargeHelper.buildJsApiReturnMsg(0, "setInfo success", new HashMap<String, Object>());
        }
    }

    /**
     * Without a custom path, the URL is prefix, domain and page path, then tvid, not_tx_tv, width,
     * height, appver, bid and appid. With a custom path, it is prefix, domain and path, then Q-UA,
     * tvid, bid, appid, from, ftime and appver.
     */
    @Override
    protected String buildLoginUrl() {
        String url;
        String loginPath = LoginPageConfig.getCustomLoginPath();
        if (TextUtils.isEmpty(loginPath)) {
            // Both page paths are followed by "&" parameters with no "?", so each path has to
            // carry its own query start.
            url = isNew ? CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + "/i-tvbin/tpl?proj=kukai&page=kukai-login" : CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + LoginPageConfig.getLoginPath() + "&from=" + this.fromSource;
            url = (((url + "&tvid=" + CommonShellAPI.getGuid()) + "&not_tx_tv=" + VipchargeUrls.getPlatformCode()) + "&width=" + width) + "&height=" + height;
            url = (url + "&appver=" + CommonSdkData.getVersionName(UniSDKShell.getContext())) + "&bid=31001";
            url = url + "&appid=" + UniSDKShell.getAppid();
            TVCommonLog.i("LoginActivity", "### makeUrl: " + url);
        } else {
            url = CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + loginPath;
            // Q-UA= is appended right after the custom path with no separator, so the path must
            // already end with the ? or & that comes before it.
            url = (url + "Q-UA=" + CommonShellAPI.getEncodeQua(UniSDKShell.getPR())) + "&tvid=" + CommonShellAPI.getGuid();
            url = url + "&bid=31001";
            url = url + "&appid=" + UniSDKShell.getAppid();
            // ftime holds the current time in milliseconds, so each build of this branch yields a
            // different URL.
            url = (url + "&from=" + this.fromSource) + "&ftime=" + System.currentTimeMillis();
            url += "&appver=" + CommonSdkData.getVersionName(UniSDKShell.getContext());
            TVCommonLog.i("LoginActivity", "### makeUrl: " + url);
        }
        return url;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // These fields are read before super.onCreate, so they hold the intent values for
        // everything the base class does afterwards; with no intent they keep 100 and false.
        if (getIntent() != null) {
            this.fromSource = getIntent().getIntExtra("from", 100);
            this.isNew = getIntent().getBooleanExtra("isNew", false);
        }
        TVCommonLog.i("LoginActivity", "### onCreate from:" + this.fromSource + ", isNew:" + this.isNew);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A cancel is reported only while the activity is not already finishing. For example,
        // after onlogin has closed the page with loginMode 0, no LOGIN_CANCLE is sent.
        if (!isFinishing()) {
            VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, Integer.valueOf(VipchargeInstance.LOGIN_CANCLE), null, null);
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        TVCommonLog.i("LoginActivity", "### onResume");
        super.onResume();
    }

    @Override
    protected void onPageLoaded(String url) {
    }

    @Override
    protected Object createJsApi() {
        // A new bridge is created per call and is bound to this activity for finish, the loading
        // views and screen capture.
        return new H5JsAPITVAPILogin(this);
    }

    @Override
    protected void onWebViewReady() {
    }
}
