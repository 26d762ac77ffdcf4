/*
 * Sets up HTTP DNS resolution for the SDK, either by installing native hooks or by using an OkHttp
 * resolver. initHttpDNS stops early, leaving HttpDNS untouched, if there is no context, the shell
 * disables it, the "use_httpdns" key is false, or proxy mode is on. Otherwise it chooses hook mode
 * from the OS API level and the app's target SDK. It then initializes HttpDNS, enables the hooks
 * when allowed, and routes its logs and reports into the SDK's own channels. Finally it sets the
 * host lists by license, the BGP IP URL and the IP list. initHttpDnsAllHookPath supplies the
 * native library paths the hooks need, taken from a JSON config string.
 */
package com.tencent.httpdns;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonNetworkSetting;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.report.MtaReportInit;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpDNSInstance {
    private static final String TAG = "HttpDNSInstance";

    /**
     * volatile makes a thread that reads a non-null reference see a fully constructed instance,
     * which the double-checked locking in getInstance relies on.
     */
    private static volatile HttpDNSInstance mInstance = null;

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two racing threads from each creating one. The instance holds no state, and
     * initHttpDNS is static.
     */
    public static HttpDNSInstance getInstance() {
        if (mInstance == null) {
            synchronized (HttpDNSInstance.class) {
                if (mInstance == null) {
                    mInstance = new HttpDNSInstance();
                }
            }
        }

        return mInstance;
    }

    public static void initHttpDNS() {
        final Context context = UniSDKShell.getContext();
        if (context == null) {
            return;
        }

        if (UniSDKShell.isDisableHttpDns()) {
            TVCommonLog.i(TAG, "### initHttpDNS disable return.");
            return;
        }

        // Defaults to true, so hooking is on unless the key is set to false.
        boolean useHttpDnsHook = CommonShellAPI.getBoolForKey("use_httpdns", true);
        // 直接返回，不初始化任何httpdns hook相关的接口
        if (!useHttpDnsHook) {
            TVCommonLog.i(TAG, "### initHttpDNS all local config disable return.");
            return;
        }

        // 代理模式下，不使用httpdns
        if (CommonNetworkSetting.isProxyMode()) {
            TVCommonLog.i(TAG, "### initHttpDNS return in proxy mode.");
            return;
        }

        // Worked case: API 24 with target 23 matches neither branch, so hooks stay on; API 24 with
        // target 24, or any API 25 and up, turns them off.
        boolean mSupportHttpDNS = true;
        int apiSdkVersion = Build.VERSION.SDK_INT;
        int targetSdkVersion = UniSDKShell.getContext().getApplicationInfo().targetSdkVersion;
        TVCommonLog.i(TAG, "### initHttpDNS apiSdkVersion:" + apiSdkVersion + ", targetSdkVersion:" + targetSdkVersion);
        // Android 7.0 以上，或 7.0 且 targetSdkVersion >= 24 时，不启用 hook
        if (((apiSdkVersion > Build.VERSION_CODES.N) || ((apiSdkVersion == Build.VERSION_CODES.N) && (targetSdkVersion >= Build.VERSION_CODES.N)))) {
            TVCommonLog.e(TAG, "### initHttpDNS not support hook.");
            mSupportHttpDNS = false;
        }

        TVCommonLog.i(TAG, "initHttpDNS started !!");
        try {
            // init must run first and is told the mode, because every later HttpDNS call
            // configures this initialized state.
            HttpDNS.init(context, mSupportHttpDNS);
            if (mSupportHttpDNS) {
                // Library paths are set before the enable calls so the hooks can find their target
                // libraries.
                initHttpDnsAllHookPath();
                HttpDNS.enableConnectHook();
                // The strcmp hook is installed only below API 21.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    HttpDNS.enableStrcmpHook();
                }
                HttpDNS.enableDnsHook();
                HttpDNS.enableWebviewHook();
            }

            // Maps Android log levels onto TVCommonLog; any other level, such as ASSERT, is
            // dropped.
            HttpDNS.setLogger(new HttpDNS.Logger() {
                @Override
                public void log(int level, String tag, String message) {
                    switch (level) {
                        case Log.ERROR:
                            TVCommonLog.e(tag, message);
                            break;
                        case Log.WARN:
                            TVCommonLog.w(tag, message);
                            break;
                        case Log.INFO:
                            TVCommonLog.i(tag, message);
                            break;
                        case Log.DEBUG:
                            TVCommonLog.d(tag, message);
                            break;
                        case Log.VERBOSE:
                            TVCommonLog.v(tag, message);
                            break;
                        default:
                            break;
                    }
                }
            });


            HttpDNS.setReporter(new HttpDNS.Reporter() {
                @Override
                public void report(int type, String host, int httpCode, String msg, String label, Properties props) {
                    // Only httpCode, label and props are forwarded; type, host and msg are
                    // not reported.
                    MtaReportInit.reportEvent(context, 4, "httpdns", 1008,
                            httpCode, label + "&properties=" + props.toString(), null, null);
                }
            });

            {
                // The license picks the final, license-specific host in the list. The default
                // branch covers licenses that match none of the checks. The sarft list has no
                // ".gtimg.com".
                String license = UniSDKShell.getLicense();
                String[] supportedHost = null;
                if (CommonLicenseHostMng.isCibnLicense(license)) {
                    supportedHost = new String[]{".qq.com", ".qlogo.cn", ".gtimg.cn", ".qpic.cn",
                            ".gtimg.com", "cp81.ott.cibntv.net"};
                } else if (CommonLicenseHostMng.isIcnLicense(license)) {
                    supportedHost = new String[]{".qq.com", ".qlogo.cn", ".gtimg.cn", ".qpic.cn",
                            ".gtimg.com", "t002.ottcn.com"};
                } else if (CommonLicenseHostMng.isSnmLicense(license)) {
                    supportedHost = new String[]{".qq.com", ".qlogo.cn", ".gtimg.cn", ".qpic.cn",
                            ".gtimg.com", "aiseet.atianqi.com"};
                } else if (CommonLicenseHostMng.isSarftLicense(license)) {
                    supportedHost = new String[]{".qq.com", ".qlogo.cn", ".gtimg.cn", ".qpic.cn",
                            "ott.video.qq.com"};
                } else {
                    supportedHost = new String[]{".qq.com", ".qlogo.cn", ".gtimg.cn", ".qpic.cn",
                            ".gtimg.com", "ptyg.gitv.tv"};
                }
                HttpDNS.setSupportedHost(supportedHost);
                // Save hosts are the license host manager's main host and vinfo host, so they
                // follow the active license.
                HttpDNS.setSupportedSaveHost(new String[]{CommonLicenseHostMng.getInstance().getHost(), CommonLicenseHostMng.getInstance().getVinfoHost()});
            }

            HttpDNS.setBGPIPUrl(HttpDNS.makeBGPIPRequestUrl());

            HttpDNS.initIPList();

            // Without hooks, resolution goes through the OkHttp resolver instead.
            if (!mSupportHttpDNS) {
                HttpDNS.initOkHttpDnsResolver();
            }

        } catch (UnsatisfiedLinkError ex) {
            String msg = ex.getMessage();
            TVCommonLog.e(TAG, "initHttpDNS failed !! errormsg : " + msg);
        }

    }

    /**
     * Every path stays null when the config is empty or is not valid JSON. If the JSON parses,
     * optString gives "" for a missing key, so absent entries reach HttpDNS as empty strings, not
     * null.
     */
    private static void initHttpDnsAllHookPath() {
        String libcSoPath = null;
        String libJavacoreSopath = null;
        String libAndroidRuntimeSoPath = null;
        String externalCommSoPath = null;
        String webviewsopath = null;

        String config = CommonShellAPI.getStringForKey("hook_all_sopath", "");
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                libcSoPath = jsonObject.optString("libc");
                libJavacoreSopath = jsonObject.optString("libjavacore");
                libAndroidRuntimeSoPath = jsonObject.optString("libandroid_runtime");
                webviewsopath = jsonObject.optString("webview");
                externalCommSoPath = jsonObject.optString("externals_comm");
            } catch (JSONException e) {
                TVCommonLog.e(TAG, "initHttpDnsAllHookPath error");
            }
        }
        TVCommonLog.i(TAG, "initHttpDnsAllHookPath libcSoPath=" + libcSoPath + " libJavacoreSopath="
                + libJavacoreSopath + " libAndroidRuntimeSoPath=" + libAndroidRuntimeSoPath
                + " webviewsopath=" + webviewsopath + " externalCommSoPath=" + externalCommSoPath);
        HttpDNS.initHookCommSoPaths(libcSoPath, libJavacoreSopath, libAndroidRuntimeSoPath, externalCommSoPath);
        HttpDNS.initHookWebviewSoPath(webviewsopath);
    }
}
