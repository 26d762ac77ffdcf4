/*
 * Chooses what the WebBaseActivity screen loads, based on the launch intent, and gives the page a
 * JS bridge that can show or hide the loading view. onCreate reads the flag into enterFlag, and
 * buildLoginUrl, which the base class calls from its own onCreate, uses it. createJsApi supplies
 * the bridge object.
 */
package com.tencent.ktsdk.vipcharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;

import java.util.HashMap;

/**
 * The pay and web page screen. Started by VipchargeInstance with extra "enterFlag":
 * <ul>
 * <li>3 (startVipCharge): the pay page {@code <prefix><license domain>/i-tvbin/tpl?proj=ktsdk&page=pay&...}
 * built from the extras from, vipbid, month, cid, vid, pid, mid and the optional pay_option;</li>
 * <li>100 (startWebActivity): the URL in "activity_web_url".</li>
 * </ul>
 * Any other flag, or an empty web URL, finishes the activity with nothing loaded.
 */
public class ChargeForMultiVIPActivity extends WebBaseActivity {
    private static final String TAG = "ChargeForMultiVIPActivity";

    public static final int ENTER_FLAG_VIP_CHARGE = 3;
    public static final int ENTER_FLAG_WEB_URL = 100;

    private static final String PAY_PATH = "/i-tvbin/tpl?proj=ktsdk&page=pay";

    /**
     * -1 matches neither known flag, so a missing intent or extra takes the unknown-flag path.
     */
    private int enterFlag = -1;

    /** JS bridge of the pay and web pages: loading indicator control on top of the base calls. */
    private class H5JsAPITVAPIPay extends H5JsAPITVPAIBase {
        private H5JsAPITVAPIPay(Activity activity) {
            super(activity);
        }

        @Override
        @JavascriptInterface
        public String showLoading(String json) {
            TVCommonLog.i(TAG, "showLoading json:" + json);
            showLoadingView();
            return VipchargeHelper.buildJsApiReturnMsg(0, "showLoading success", new HashMap<String, Object>());
        }

        @Override
        @JavascriptInterface
        public String hideLoading(String json) {
            TVCommonLog.i(TAG, "hideLoading json:" + json);
            hideLoadingView();
            return VipchargeHelper.buildJsApiReturnMsg(0, "hideLoading success", new HashMap<String, Object>());
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Read before super.onCreate, which builds and loads the URL.
        Intent intent = getIntent();
        // A null intent leaves enterFlag at -1.
        if (intent != null) {
            enterFlag = intent.getIntExtra("enterFlag", -1);
        }
        TVCommonLog.i(TAG, "### onCreate enterFlag:" + enterFlag);
        super.onCreate(bundle);
    }

    @Override
    protected String buildLoginUrl() {
        Intent intent = getIntent();
        if (intent == null) {
            return "";
        }
        // The web-URL flag is checked first, and its URL is returned as given, with none of the
        // pay parameters added.
        if (enterFlag == ENTER_FLAG_WEB_URL) {
            String url = intent.getStringExtra("activity_web_url");
            if (TextUtils.isEmpty(url)) {
                TVCommonLog.e(TAG, "### buildLoginUrl web url empty");
                return "";
            }
            TVCommonLog.i(TAG, "### buildLoginUrl web url: " + url);
            return url;
        }
        if (enterFlag != ENTER_FLAG_VIP_CHARGE) {
            TVCommonLog.e(TAG, "### buildLoginUrl unknown enterFlag:" + enterFlag);
            return "";
        }
        // PAY_PATH already holds the first query parameters, so every further parameter starts
        // with &.
        StringBuilder url = new StringBuilder(CommonURLMng.getUrlCommonPrefix())
                .append(VipchargeUrls.getLicenseDomain()).append(PAY_PATH);
        // Missing int extras fall back to from 0, vipbid 0 and month 1, so a launch without them
        // yields &from=0&vipbid=0&month=1.
        url.append("&from=").append(intent.getIntExtra("from", 0));
        url.append("&vipbid=").append(intent.getIntExtra("vipbid", 0));
        url.append("&month=").append(intent.getIntExtra("month", 1));
        // String extras pass through CommonUtils.urlEncode before they are appended; the int
        // extras above are appended as plain numbers.
        url.append("&cid=").append(CommonUtils.urlEncode(intent.getStringExtra("cid")));
        url.append("&vid=").append(CommonUtils.urlEncode(intent.getStringExtra("vid")));
        url.append("&pid=").append(CommonUtils.urlEncode(intent.getStringExtra("pid")));
        url.append("&mid=").append(CommonUtils.urlEncode(intent.getStringExtra("mid")));
        String payOption = intent.getStringExtra(VipchargeInstance.PAY_PARAM_PAY_OPTION);
        // pay_option is added only when it is non-empty, so the page sees no pay_option key rather
        // than an empty one.
        if (!TextUtils.isEmpty(payOption)) {
            url.append("&pay_option=").append(CommonUtils.urlEncode(payOption));
        }
        // Device and app identity follow: the guid, the QUA in its encoded form for the shell's
        // PR, the app id and the host app's version name.
        url.append("&tvid=").append(CommonShellAPI.getGuid());
        url.append("&Q-UA=").append(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
        url.append("&appid=").append(UniSDKShell.getAppid());
        url.append("&appver=").append(CommonSdkData.getVersionName(UniSDKShell.getContext()));
        url.append("&width=").append(width).append("&height=").append(height);
        TVCommonLog.i(TAG, "### buildLoginUrl pay url: " + url);
        return url.toString();
    }

    @Override
    protected Object createJsApi() {
        // A new bridge on each call, bound to this activity so that its calls reach this screen's
        // loading view.
        return new H5JsAPITVAPIPay(this);
    }
}
