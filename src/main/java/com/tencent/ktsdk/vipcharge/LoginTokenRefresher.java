/*
 * Keeps a signed-in qq or wx login fresh by calling a refresh URL on a timer and writing any
 * changed values back to the stored account. Start checks the stored login type, loads period and
 * retry settings, and posts a TokenRefreshTask to a handler after 2 s. Each run calls refreshToken
 * and then reposts itself after refreshPeriod minutes. refreshToken saves changed values on ret 0
 * and schedules limited retries on ret -1. On any other ret it stops the timer, deletes the
 * account and tells observers the login is invalid. All state is static and shared, and start,
 * stop and rescheduling lock the class.
 */
package com.tencent.ktsdk.vipcharge;

import android.os.Handler;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonCookie;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTokenRefresher {
    private static final String TAG = LoginTokenRefresher.class.getSimpleName();
    /**
     * Created on first start over the common handler thread's looper and cleared by stop; the
     * periodic task and every retry are posted to it, so they run one at a time on that thread.
     */
    private static Handler refreshHandler;
    private static Runnable refreshRunnable;
    // refresh periods and retry intervals are in minutes
    private static int refreshPeriod;
    /**
     * Extra attempts allowed after a ret of -1 before waiting for the next periodic run; set by
     * loadRefreshConfig.
     */
    private static int retryNum;
    private static int retryInterval;
    private static int defaultQqRefreshPeriod = 23 * 60;
    private static int defaultQqRetryNum = 1;
    private static int defaultQqRetryInterval = 2;
    private static int defaultWxRefreshPeriod = 100;
    private static int defaultWxRetryNum = 5;
    private static int defaultWxRetryInterval = 2;
    /**
     * Delay in milliseconds, not minutes, before the first refresh after start.
     */
    private static int refreshDelay = 2000;
    /**
     * Set by checkLoginType to the stored type, qq or wx in any letter case; loadRefreshConfig
     * picks its defaults and config keys from it.
     */
    private static String loginType = "";
    /**
     * True between a start and a stop; a second start while true does nothing, so a second task is
     * never posted alongside the first.
     */
    private static boolean refreshing = false;
    /**
     * Failures since the last periodic run; only refreshCheck resets it, so chained retries keep
     * counting up.
     */
    private static int retryCount = 0;

    public static synchronized void startLoginTokenRefresh() {
        if (checkLoginType()) {
            if (refreshing) {
                TVCommonLog.i(TAG, "### StartLoginTokenRefresh is checking return.");
            } else {
                // Handler and task are reused across start calls until stop nulls them.
                if (refreshHandler == null) {
                    refreshHandler = new Handler(ThreadPoolMng.getInstance().getCommonHandlerThread().getLooper());
                }
                if (refreshRunnable == null) {
                    refreshRunnable = new TokenRefreshTask();
                }
                // Config loads before posting so the first run already sees the period and retry
                // values.
                loadRefreshConfig();
                refreshHandler.postDelayed(refreshRunnable, refreshDelay);
                refreshing = true;
                TVCommonLog.i(TAG, "### StartLoginTokenRefresh");
            }
        }
    }

    public static synchronized void stopLoginTokenRefresh() {
        if (!refreshing) {
            TVCommonLog.i(TAG, "### StopLoginTokenRefresh is stop return.");
        } else {
            if (refreshHandler != null && refreshRunnable != null) {
                // Pending network-error retries go too, not just the periodic task.
                refreshHandler.removeCallbacksAndMessages(null);
            }
            // Clearing the task makes a run already in progress see refreshRunnable != this and
            // skip rescheduling; the next start builds new objects.
            refreshRunnable = null;
            refreshHandler = null;
            refreshing = false;
            TVCommonLog.i(TAG, "### StopLoginTokenRefresh");
        }
    }

    /**
     * One periodic run: refresh once, then schedule the next run.
     */
    private static class TokenRefreshTask implements Runnable {

        @Override
        public void run() {
            refreshCheck();
        }

        private void refreshCheck() {
            // Each periodic run gets a fresh retry budget.
            retryCount = 0;
            try {
                refreshToken();
            } catch (Exception e) {
                TVCommonLog.e(TAG, "TokenRefreshRunnable Exception:" + e.toString());
            }
            // Reschedules even after an exception, under the lock of start and stop and only while
            // this task is still the current one. A refreshPeriod of 0 or less ends periodic
            // refresh. For example, the wx default of 100 min gives 6,000,000 ms, and the qq
            // default of 1380 min gives 82,800,000 ms.
            synchronized (LoginTokenRefresher.class) {
                if (refreshHandler != null && refreshRunnable == this && refreshPeriod > 0) {
                    refreshHandler.postDelayed(this, refreshPeriod * 60 * 1000);
                }
            }
        }
    }

    /**
     * Fetches refreshed login data and acts on the code in the response's result object. Values
     * from data replace stored ones only when non-empty and different, and the account is saved
     * once if any of them changed.
     */
    private static void refreshToken() {
        boolean changed = false;
        // Starts at -1 so a response without a result object, or one that fails to parse, is
        // handled like a network error and retried.
        int ret = -1;
        int errcode = 0;
        String errmsg = "";
        String token = "";
        String vuserid = "";
        String vusession = "";
        String url = buildRefreshTokenUrl();
        TVCommonLog.i(TAG, "### refreshToken url: " + url);
        String cookie = CommonCookie.getCommonCookie();
        TVCommonLog.i(TAG, "### refreshToken cookie empty: " + TextUtils.isEmpty(cookie));
        // Without a kt login nothing is sent and no retry is scheduled; the periodic task still
        // reposts itself.
        if (TextUtils.isEmpty(CommonShellAPI.getKtLogin())) {
            TVCommonLog.i(TAG, "### refreshToken ktLogin Empty return.");
            return;
        }
        String rst = CommonURLConnReq.connectUrl(url, cookie);
        TVCommonLog.i(TAG, "### refreshToken rst length: " + (rst == null ? 0 : rst.length()));
        try {
            JSONObject jsonRoot = new JSONObject(rst);
            if (jsonRoot.has("result")) {
                JSONObject jsonObject = jsonRoot.getJSONObject("result");
                // optInt yields 0 when ret is missing, so a result object without ret counts as
                // success.
                ret = jsonObject.optInt("ret");
                errcode = jsonObject.optInt("code");
                errmsg = jsonObject.optString("msg");
            }
            if (jsonRoot.has("data")) {
                JSONObject jsonObject = jsonRoot.getJSONObject("data");
                token = jsonObject.optString("access_token");
                vuserid = jsonObject.optString("vuserid");
                vusession = jsonObject.optString("vusession");
            }
        } catch (JSONException e) {
            TVCommonLog.e(TAG, "### refreshToken JSONException: " + e.toString());
            vusession = "";
        }
        // Checked after the request, so with no context the response is read but dropped.
        if (UniSDKShell.getContext() == null) {
            TVCommonLog.e(TAG, "### refreshToken ctx == null return.");
            return;
        }
        if (ret == 0) {
            // When no account is stored, none of the three fields is compared and nothing is
            // saved.
            VipchargeInterface.AccountInfo accountInfo = AccountDBHelper.getInstance().getAccountInfo();
            if (!TextUtils.isEmpty(token) && accountInfo != null) {
                if (!token.equals(accountInfo.access_token)) {
                    TVCommonLog.i(TAG, "### refreshToken token refresh.");
                    accountInfo.access_token = token;
                    changed = true;
                } else {
                    TVCommonLog.i(TAG, "### refreshToken token same.");
                }
            }
            if (!TextUtils.isEmpty(vuserid) && accountInfo != null) {
                if (!vuserid.equals(accountInfo.vuserid)) {
                    TVCommonLog.i(TAG, "### refreshToken vuid refresh.");
                    accountInfo.vuserid = vuserid;
                    changed = true;
                } else {
                    TVCommonLog.i(TAG, "### refreshToken vuid same.");
                }
            }
            if (!TextUtils.isEmpty(vusession) && accountInfo != null) {
                if (!vusession.equals(accountInfo.vusession)) {
                    TVCommonLog.i(TAG, "### refreshToken vusession refresh.");
                    accountInfo.vusession = vusession;
                    changed = true;
                } else {
                    TVCommonLog.i(TAG, "### refreshToken vusession same.");
                }
            }
            if (changed) {
                AccountDBHelper.getInstance().saveAccountInfo(accountInfo);
            }
        } else if (ret == -1) {
            // Retry path: with the wx defaults of 5 retries at 2 min, failures 1 to 5 each post a
            // retry after 120,000 ms; the sixth makes retryCount 6, which is over 5, so retries
            // stop until the next periodic run resets the count.
            TVCommonLog.i(TAG, "### refreshToken network err mReTryNum:" + retryCount);
            retryCount++;
            if (retryCount <= retryNum) {
                synchronized (LoginTokenRefresher.class) {
                    // Locked like start and stop so a retry is not posted to a handler that stop
                    // has just dropped; an interval of 0 or less turns retries off.
                    if (refreshHandler != null && retryInterval > 0) {
                        refreshHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshToken();
                            }
                        }, retryInterval * 60 * 1000);
                    }
                }
            }
        } else {
            // Any other ret ends refreshing: stop clears the handler, so refreshCheck does not
            // repost, and the stored account is removed before observers get ON_LOGIN_INVALID with
            // the code and message.
            stopLoginTokenRefresh();
            AccountDBHelper.getInstance().deleteAccount();
            notifyLoginInvalid(errcode, errmsg);
        }
    }

    /**
     * Query parameters follow the base URL directly, so that URL must already end where a query
     * can begin, such as with a question mark or ampersand.
     */
    private static String buildRefreshTokenUrl() {
        StringBuilder builder = new StringBuilder(CommonURLMng.getLoginTokenRefreshUrl());
        builder.append("Q-UA=").append(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
        builder.append("&guid=").append(CommonShellAPI.getGuid());
        builder.append("&licence=").append(UniSDKShell.getLicense());
        return builder.toString();
    }

    /**
     * Reads the stored login type and accepts only qq or wx, ignoring case; the static loginType
     * is updated only on success. An exception during the lookup returns false, so start does
     * nothing.
     */
    private static boolean checkLoginType() {
        boolean ok = false;
        String loginType;
        try {
            loginType = AccountDBHelper.getInstance().getKtLogin();
        } catch (Exception e) {
            TVCommonLog.e(TAG, "get loginType Exception:" + e.toString());
            return ok;
        }
        if (loginType.equalsIgnoreCase("qq") || loginType.equalsIgnoreCase("wx")) {
            LoginTokenRefresher.loginType = loginType;
            ok = true;
        } else {
            TVCommonLog.e(TAG, "get loginType err:" + loginType);
        }
        return ok;
    }

    /**
     * Sets defaults for the current login type, then lets keys in the token_refresh_cfg JSON
     * override them; the qq defaults are a 1380-minute period, 1 retry and a 2-minute interval.
     */
    private static void loadRefreshConfig() {
        if (loginType.equalsIgnoreCase("qq")) {
            refreshPeriod = defaultQqRefreshPeriod;
            retryNum = defaultQqRetryNum;
            retryInterval = defaultQqRetryInterval;
        } else if (loginType.equalsIgnoreCase("wx")) {
            refreshPeriod = defaultWxRefreshPeriod;
            retryNum = defaultWxRetryNum;
            retryInterval = defaultWxRetryInterval;
        }
        String tokenRefreshCfg = AllLocalConfigMng.getCommonCfg("token_refresh_cfg", "");
        if (!TextUtils.isEmpty(tokenRefreshCfg)) {
            try {
                // getInt throws on a value that is not a number, so keys read before the failing
                // one stay applied and later ones keep their defaults; for example
                // {"wx_refresh":60} with a wx login sets the period to 60 minutes and leaves 5
                // retries every 2 minutes.
                JSONObject cfgObj = new JSONObject(tokenRefreshCfg);
                if (loginType.equalsIgnoreCase("qq")) {
                    if (cfgObj.has("qq_refresh")) {
                        refreshPeriod = cfgObj.getInt("qq_refresh");
                    }
                    if (cfgObj.has("qq_retry_num")) {
                        retryNum = cfgObj.getInt("qq_retry_num");
                    }
                    if (cfgObj.has("qq_retry_interval")) {
                        retryInterval = cfgObj.getInt("qq_retry_interval");
                    }
                } else if (loginType.equalsIgnoreCase("wx")) {
                    if (cfgObj.has("wx_refresh")) {
                        refreshPeriod = cfgObj.getInt("wx_refresh");
                    }
                    if (cfgObj.has("wx_retry_num")) {
                        retryNum = cfgObj.getInt("wx_retry_num");
                    }
                    if (cfgObj.has("wx_retry_interval")) {
                        retryInterval = cfgObj.getInt("wx_retry_interval");
                    }
                }
            } catch (JSONException e) {
                TVCommonLog.e(TAG, "get tokenRefreshCfg err:" + e.toString());
            }
        }
        TVCommonLog.i(TAG, "### getTokenRefreshPeriod logType:" + loginType + ", refreshPeriod:" + refreshPeriod + ", retryNum:" + retryNum + ", retryInterval:" + retryInterval);
    }

    /**
     * Passes the error code boxed as param1 and the message as param2 to the vipcharge observers.
     */
    private static void notifyLoginInvalid(int code, String reason) {
        VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_INVALID, new Integer(code), reason, null);
    }
}
