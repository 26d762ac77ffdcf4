/*
 * Asks a server, on a fixed schedule, whether the current login has expired, using a Handler on
 * the shared common handler thread. StartLoginExpireCheck posts one ExpireCheckTask after the
 * given delay, and that task runs the check and then reposts itself every checkPeriod minutes for
 * as long as it is still the current runnable. StopLoginExpireCheck removes the task and clears
 * the handler and runnable, so the next start builds new ones. When the server reports a failure,
 * the check either restarts token refresh and schedules a fresh check one minute later, or stops,
 * deletes the account and sends ON_LOGIN_INVALID. All state lives in static fields that Start,
 * Stop and the repost touch under the class lock.
 */
package com.tencent.ktsdk.vipcharge;

import android.os.Handler;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonCookie;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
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

public class LoginExpireCheck {
    private static final String logTag = LoginExpireCheck.class.getSimpleName();
    private static Handler checkHandler;
    /**
     * Set by Start and cleared by Stop, so a second Start while checking does nothing.
     */
    private static boolean isChecking = false;
    private static Runnable checkRunnable;
    /**
     * In minutes, read from the "login_check_period" preference on each start.
     */
    private static int checkPeriod;
    /**
     * 1440 minutes is 24 hours, used when no period is stored or the stored one is zero or less.
     */
    private static int defaultPeriod = 1440;
    /**
     * When true, an expiry triggers a token refresh instead of deleting the account; set only by a
     * start that is not ignored.
     */
    private static boolean isExpireRefresh = false;

    private static class CheckResult {
        public int code;
        public String message;
    }

    private static class ExpireCheckTask implements Runnable {
        @Override
        public void run() {
            try {
                LoginExpireCheck.checkLoginExpire();
            } catch (Throwable th) {
                TVCommonLog.e(LoginExpireCheck.logTag, "### CheckRunnable exception:" + th.toString());
            }
            synchronized (LoginExpireCheck.class) {
                // Period is in minutes; a task replaced by a restart is not posted again
                if (LoginExpireCheck.checkHandler != null && LoginExpireCheck.checkRunnable == this) {
                    LoginExpireCheck.checkHandler.postDelayed(this, LoginExpireCheck.checkPeriod * 60 * 1000);
                }
            }
        }
    }

    public static synchronized void StartLoginExpireCheck(long delayMillis, boolean expireRefresh) {
        boolean needCheck = true;
        try {
            // The config can disable the check per login type
            String commonCfg = AllLocalConfigMng.getCommonCfg("login_check_flag", "");
            if (!TextUtils.isEmpty(commonCfg)) {
                String ktLogin = AccountDBHelper.getInstance().getKtLogin();
                TVCommonLog.i(logTag, "### StartLoginExpireCheck cfg:" + commonCfg);
                TVCommonLog.i(logTag, "### StartLoginExpireCheck ktLogin:" + ktLogin);
                JSONObject jsonObject = new JSONObject(commonCfg);
                // For example, with the config {"wx":0} and ktLogin "wx", the check is skipped. A
                // missing key, any other value, or a config that fails to parse keeps the check
                // on.
                if (jsonObject.has(ktLogin) && jsonObject.getInt(ktLogin) == 0) {
                    needCheck = false;
                }
            }
        } catch (Exception e) {
            TVCommonLog.e(logTag, "### StartLoginExpireCheck get cfg err:" + e.toString());
        }
        TVCommonLog.i(logTag, "### StartLoginExpireCheck cfg needchek:" + needCheck + ", delayMillis:" + delayMillis);
        if (needCheck) {
            // A start while already checking is ignored entirely, including its delay and its
            // expireRefresh flag.
            if (isChecking) {
                TVCommonLog.i(logTag, "### StartLoginExpireCheck is checking return.");
            } else {
                isExpireRefresh = expireRefresh;
                if (checkHandler == null) {
                    checkHandler = new Handler(ThreadPoolMng.getInstance().getCommonHandlerThread().getLooper());
                }
                if (checkRunnable == null) {
                    checkRunnable = new ExpireCheckTask();
                }
                checkHandler.postDelayed(checkRunnable, delayMillis);
                // The period is read after the first post, so the first run waits delayMillis and
                // only later runs wait the period. For example, a stored 30 gives a repost delay
                // of 30 * 60 * 1000 = 1,800,000 ms.
                checkPeriod = CommonSharedPreferences.getIntForKey(null, "login_check_period", defaultPeriod);
                // A config without check_period stores 0, which would repost with no delay
                if (checkPeriod <= 0) {
                    checkPeriod = defaultPeriod;
                }
                isChecking = true;
                TVCommonLog.i(logTag, "### StartLoginExpireCheck period:" + checkPeriod);
            }
        }
    }

    public static synchronized void StopLoginExpireCheck() {
        if (!isChecking) {
            TVCommonLog.i(logTag, "### StopLoginExpireCheck is stop return.");
        } else {
            // The runnable is dropped even if it is running right now; it then sees checkRunnable
            // != this and does not post itself again.
            if (!(checkHandler == null || checkRunnable == null)) {
                checkHandler.removeCallbacks(checkRunnable);
            }
            checkRunnable = null;
            checkHandler = null;
            isChecking = false;
            TVCommonLog.i(logTag, "### StopLoginExpireCheck");
        }
    }

    private static String buildCheckUrl() {
        // "format=json" is appended straight after the base URL, so that URL must already end in ?
        // or &.
        return new StringBuilder(CommonURLMng.getLoginExpireCheckUrl()).append("format=json").append("&guid=" + CommonShellAPI.getGuid()).append("&Q-UA=" + CommonShellAPI.getEncodeQua(UniSDKShell.getPR())).toString();
    }

    private static void checkLoginExpire() {
        String checkUrl = buildCheckUrl();
        TVCommonLog.i(logTag, "### checkLoginExpire url: " + checkUrl);
        String commonCookie = CommonCookie.getCommonCookie();
        TVCommonLog.i(logTag, "### checkLoginExpire cookie empty: " + TextUtils.isEmpty(commonCookie));
        // With no ktLogin no request is made, but the task still reposts and asks again next
        // period.
        if (TextUtils.isEmpty(CommonShellAPI.getKtLogin())) {
            TVCommonLog.i(logTag, "### checkLoginExpire ktLogin Empty return.");
            return;
        }
        CheckResult checkResult = new CheckResult();
        // Only a reply whose ret is non-zero counts as expired; a failed request or an unreadable
        // reply is treated as still valid.
        if (parseCheckResult(CommonURLConnReq.connectUrl(checkUrl, commonCookie), checkResult)) {
            TVCommonLog.i(logTag, "### checkLoginExpire mIsExpireRefresh: " + isExpireRefresh);
            if (isExpireRefresh) {
                LoginTokenRefresher.stopLoginTokenRefresh();
                LoginTokenRefresher.startLoginTokenRefresh();
                // Stop followed by Start(60000, false) installs a new runnable, so the running
                // task is not posted again. The new check runs with refresh off, so an expiry
                // found one minute later deletes the account.
                StopLoginExpireCheck();
                StartLoginExpireCheck(60000L, false);
                return;
            }
            // Stopping first means the task does not post itself again after the account is
            // deleted.
            StopLoginExpireCheck();
            AccountDBHelper.getInstance().deleteAccount();
            notifyLoginInvalid(checkResult.code, checkResult.message);
        }
    }

    private static boolean parseCheckResult(String response, CheckResult checkResult) {
        boolean expired = false;
        try {
            TVCommonLog.i(logTag, "getCheckInfo: " + response);
            JSONObject jsonObject = new JSONObject(response).getJSONObject("result");
            if (jsonObject.getInt("ret") != 0) {
                // expired is set before code and msg are read. If either is missing, the exception
                // is caught and the result is still true, with the fields left as they were.
                expired = true;
                if (checkResult != null) {
                    checkResult.code = jsonObject.getInt("code");
                    checkResult.message = jsonObject.getString("msg");
                }
            }
        } catch (JSONException e) {
            TVCommonLog.i(logTag, "JSONException: " + e.getMessage());
        } catch (Exception e) {
            TVCommonLog.i(logTag, "Exception: " + e.getMessage());
        }
        return expired;
    }

    private static void notifyLoginInvalid(int code, String message) {
        VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_INVALID, Integer.valueOf(code), message, null);
    }
}
