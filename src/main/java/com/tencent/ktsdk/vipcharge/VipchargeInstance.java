/*
 * Implements the VIP-charge interface. It starts the login, web and charge activities through
 * intents, queries VIP, voucher, single-record and coupon data from license-domain endpoints,
 * looks up the bids a cid needs, and manages the stored account. Each network query first checks
 * its listener, login state and connectivity on the caller's thread, then builds the URL and runs
 * the request on the shared common executor, so results reach listeners on a pool thread. Account
 * reads and writes go through the AccountDBHelper singleton, and both saving an account and
 * logging out clear the cached charge video info. The instance also serves as the observable,
 * holding weakly referenced observers that are pruned during notify once collected.
 */
package com.tencent.ktsdk.vipcharge;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonCookie;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipchargeInstance implements VipchargeInterface, VipchargeInterface.VipchargeObservable{
    private static final String TAG = "VipchargeInstance";
    public static String VIPCHARGE_VER="V3.0.0";

    public static final String PAY_PARAM_PAY_OPTION	= "pay_option";
    /**
     * Codes 123 to 133 are passed to listener error callbacks: ERROR_NOTLOGIN and NETWORK_ERROR by
     * getVipChargeInfo, CID_ERROR and ERROR_INTERFACE by the ott-id lookup, and NETWORK_ERROR by
     * getOttIdByCid.
     */
    public static final int ERROR_UNKOWN    = 126;
    public static final int ERROR_INTERFACE = 127;
    public static final int ERROR_TOKEN_NULL = 129;

    public static final int NETWORK_ERROR = 124;
    public static final int CID_ERROR = 123;
    public static final int ERROR_NOTLOGIN = 125;
    public static final int ERROR_NOPRIVILEGE = 128;
    public static final int LOGIN_FAIL_USERINFO_ERORR=131;
    public static final int LOGIN_FAIL_ACTIVITY_FINISH=132;
    public static final int LOGIN_CANCLE=133;

    /**
     *      *:登录无效
     *           */
    public static final int GET_INFO_ERROR_NOTLOGIN = 0x12d;
    /**
     *      *:参数错误
     *           */
    public static final int GET_INFO_ERROR_PARAM_ERR = 0x12c;
    /**
     *      *:网络错误.
     *           */
    public static final int GET_INFO_ERROR_NETWORK_ERR = 0x12e;//302

    /**
     * Created lazily on the first registration, so it stays null until then; every method that
     * reads it checks for null first and runs synchronized on this instance.
     */
    private List<WeakReference<VipchargeObserver>> mObserverlist;

    public static String getVersion() {
        return VIPCHARGE_VER;
    }

    /**
     * Records the device SDK level and the app's target SDK level in static VipchargeUrls fields;
     * UniSDKShell's context must already be set when an instance is built.
     */
    public VipchargeInstance() {
        VipchargeUrls.deviceSdkVersion = Build.VERSION.SDK_INT;
        VipchargeUrls.targetSdkVersion = UniSDKShell.getContext().getApplicationInfo().targetSdkVersion;
    }

    @Override
    public void startLogin(Context context) {
        if(context == null) {
            TVCommonLog.e(TAG, "### startLogin context null.");
            return;
        }

        Intent intent = new Intent(context, LoginActivity.class);
        // The new-task flag lets a non-Activity context, such as the application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void startLogin(Context context, int from,Map<String, String> param) {
        if(context == null) {
            TVCommonLog.e(TAG, "### startLogin context null.");
            return;
        }

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only from is passed on to LoginActivity; the param map is not read here.
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    /**
     * 登出账号
     */
    @Override
    public void Logout() {
        // 删除账号
        AccountDBHelper.getInstance().deleteAccount();
        // Clearing the cached charge video info after deleting the account keeps charge data from
        // outliving the login, the same step setAccountInfo takes after a successful save.
        CommonShellAPI.clearChargeVideoInfo();
    }

    @Override
    public void startWebActivity(Context context, String url,final Map<String, String> param) {
        if(context == null) {
            TVCommonLog.e(TAG, "startWebActivity context null.");
            return;
        }
        if(TextUtils.isEmpty(url)) {
            TVCommonLog.e(TAG, "startWebActivity url empty.");
            return;
        }

        // Reuses the charge activity, and the enterFlag extra selects its web-page mode, which
        // loads the url from activity_web_url.
        Intent intent = new Intent(context, ChargeForMultiVIPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enterFlag", ChargeForMultiVIPActivity.ENTER_FLAG_WEB_URL);
        intent.putExtra("activity_web_url", url);
        context.startActivity(intent);
    }

    @Override
    public void startVipCharge(Context context, int from, int vipbid, String cid, String vid, String pid, String mid,final Map<String, String> param) {
        if(context == null) {
            TVCommonLog.e(TAG, "### startVipCharge context null.");
            return;
        }

        Intent intent = new Intent(context, ChargeForMultiVIPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("enterFlag", ChargeForMultiVIPActivity.ENTER_FLAG_VIP_CHARGE);
        // The month extra is always 1, and null ids become empty strings, so the activity reads
        // non-null strings for cid, vid, pid and mid.
        intent.putExtra("month", 1);
        intent.putExtra("from", from);
        intent.putExtra("vipbid", vipbid);
        intent.putExtra("cid", cid == null ? "" : cid);
        intent.putExtra("vid", vid == null ? "" : vid);
        intent.putExtra("pid", pid == null ? "" : pid);
        intent.putExtra("mid", mid == null ? "" : mid);

        if(param != null) {
            // Only pay_option is forwarded from param, and only when non-empty; every other key in
            // the map is ignored.
            String payOption = param.get(PAY_PARAM_PAY_OPTION);
            if(!TextUtils.isEmpty(payOption)) {
                intent.putExtra("pay_option", payOption);
            }
        }

        context.startActivity(intent);
    }

    @Override
    public void getVipChargeInfo(OnGetInfoListener listener) {
        if(listener == null) {
            TVCommonLog.e(TAG, "### getVipChargeInfo lsn null.");
            return;
        }

        final AccountInfo accountInfo = AccountDBHelper.getInstance().getAccountInfo();
        // A missing record or an empty kt_login counts as not logged in; the listener gets 125
        // here, unlike getQueryInfo, which reports 301 for the same case.
        if(accountInfo == null || TextUtils.isEmpty(accountInfo.kt_login)) {
            listener.OnGetInfoErr(ERROR_NOTLOGIN);
            return;
        }

        if(!CommonUtils.isNetworkConnect()) {
            listener.OnGetInfoErr(NETWORK_ERROR);
            return;
        }

        final OnGetInfoListener lsn = listener;
        // The request runs on the common pool, so OnGetInfoRsp is called on a pool thread and the
        // caller must switch threads before touching UI.
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder url = new StringBuilder(CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + "/i-tvbin/pay/vip_info?format=json&tv_cgi_ver=2.0&auto_id=1012&version=10006&platform=10");
                url.append("&Q-UA=").append(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
                url.append("&guid=").append(CommonShellAPI.getGuid());

                //wx登录
                if("wx".equalsIgnoreCase(accountInfo.kt_login)) {
                    String appId;
                    if (!TextUtils.isEmpty(UniSDKShell.getWxAppId())) {
                        appId = UniSDKShell.getWxAppId();
                    } else {
                        appId = CommonShellAPI.getStringForKey("wxappid", VipchargeUrls.wxAppId);
                    }
                    url.append("&appid=").append(appId);
                }
                else {
                    url.append("&appid=").append(UniSDKShell.getAppid());
                }

                url.append("&openid=").append(CommonShellAPI.getOpenId());
                // Marks where the access token starts, so the log below can print the URL up to
                // that point.
                int tokenStart = url.length();
                url.append("&accesstoken=").append(CommonShellAPI.getAccessToken());

                // the access token is left out of the log
                TVCommonLog.i(TAG, "### getVipChargeInfo :" + url.substring(0, tokenStart));

                String cookie = CommonCookie.getCommonCookie();
                TVCommonLog.i(TAG, "### getVipChargeInfo cookie: " + (TextUtils.isEmpty(cookie) ? "empty" : "set"));

                String content = CommonURLConnReq.connectUrl(url.toString(), cookie);
                TVCommonLog.i(TAG, "### getVipChargeInfo content: " + content);

                if(lsn != null) {
                    // The raw response text is passed on unparsed, and no error callback is made
                    // from this thread.
                    lsn.OnGetInfoRsp(content);
                }
            }
        });
    }

    @Override
    public void getOttIdByCid(String cid, final OnVideoOttIdListener listener) {
        if(!CommonUtils.isNetworkConnect()){
            if (listener != null){
                listener.OnVideoOttIdGetFail(NETWORK_ERROR);
            }
            TVCommonLog.i(TAG, "getVideoPayStatus fail: network error");
            return;
        }

        // Passes the SDK's PT value as source and the platform id as vendor_platform; the lookup
        // itself runs asynchronously.
        sendOttVideoDetailRequset(UniSDKShell.getPT(), CommonShellAPI.getPlatformId(), cid, listener);
    }

    @Override
    public void queryVoucherInfo(final Map<String, String> param, OnGetInfoListener listener) {
        // Each query URL ends in '?', because getQueryInfo appends Q-UA without a leading
        // ampersand.
        String url = CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + "/i-tvbin/pay/vip_query_voucher?";
        getQueryInfo(param,listener,url);
    }

    @Override
    public void querySingleRecordInfo(final Map<String, String> param, OnGetInfoListener listener) {

        String url = CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + "/i-tvbin/pay/vip_query_single_record?";
        getQueryInfo(param,listener,url);
    }

    @Override
    public void queryCouponInfo(final Map<String, String> param, OnGetInfoListener listener) {
        String url = CommonURLMng.getUrlCommonPrefix() + VipchargeUrls.getLicenseDomain() + "/i-tvbin/pay/query_coupons?";
        getQueryInfo(param,listener,url);
    }

    /**
     * Shared by the voucher, single-record and coupon queries, which differ only in url. Not
     * logged in reports 301 (0x12d) and no network reports 302 (0x12e).
     */
    private void getQueryInfo(final Map<String, String> param, OnGetInfoListener listener,final String url){
        if(listener == null) {
            TVCommonLog.e(TAG, "### queryVoucherInfo lsn null.");
            return;
        }

        final AccountInfo accountInfo = AccountDBHelper.getInstance().getAccountInfo();
        if(accountInfo == null || TextUtils.isEmpty(accountInfo.kt_login)) {
            listener.OnGetInfoErr(GET_INFO_ERROR_NOTLOGIN);
            return;
        }

        if(!CommonUtils.isNetworkConnect()) {
            listener.OnGetInfoErr(GET_INFO_ERROR_NETWORK_ERR);
            return;
        }
        // Read on the caller's thread before the task runs; a null map or an empty offset becomes
        // "0", so {"offset":"20"} sends &offset=20 and {} sends &offset=0. No other key in param
        // is sent.
        final String offset = param != null && !TextUtils.isEmpty(param.get("offset")) ? param.get("offset") : "0";

        final OnGetInfoListener lsn = listener;
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                StringBuilder urlBuilder = new StringBuilder(url);

                urlBuilder.append("Q-UA=").append(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()));
                urlBuilder.append("&guid=").append(CommonShellAPI.getGuid());
                urlBuilder.append("&offset=").append(offset);
                urlBuilder.append("&format=json");

                TVCommonLog.i(TAG, "### getQueryInfo url :" + urlBuilder.toString());

                String cookie = CommonCookie.getCommonCookie();
                TVCommonLog.i(TAG, "### getQueryInfo cookie: " + (TextUtils.isEmpty(cookie) ? "empty" : "set"));

                String content = CommonURLConnReq.connectUrl(urlBuilder.toString(), cookie);
                TVCommonLog.i(TAG, "### getQueryInfo content: " + content);

                if(lsn != null) {
                    lsn.OnGetInfoRsp(content);
                }
            }
        });
    }

    @Override
    public boolean setAccountInfo(AccountInfo accountinfo) {
        TVCommonLog.i(TAG, "### setAccountInfo for baseinfo.");
        boolean ret = true;
        // When the login cookie setting is the enclosed mode, an external account is refused and
        // false is returned without touching the database.
        if(AllLocalConfigMng.LOGIN_COOKIE_SETTING == AllLocalConfigMng.LOGIN_COOKIE_ENCLOSED) {
            TVCommonLog.e(TAG, "### setAccountInfo LOGIN_COOKIE_ENCLOSED err.");
            ret = false;
            return ret;
        }

        ret = AccountDBHelper.getInstance().saveAccountInfo(accountinfo);

        if(ret) {
            TVCommonLog.i(TAG, "### setAccountInfo AccountInfo success.");
        } else {
            TVCommonLog.e(TAG, "### setAccountInfo AccountInfo fail.");
        }

        if(ret) {
            // Only a successful save clears the cached charge video info, so a failed save keeps
            // the previous account's cache.
            CommonShellAPI.clearChargeVideoInfo();
        }

        return ret;
    }

    @Override
    public AccountInfo getAccountInfo() {
        AccountInfo accountInfo = AccountDBHelper.getInstance().getAccountInfo();
        AccountDBHelper.printAccountInfo(accountInfo);
        return accountInfo;
    }

    /**
     * 检查登录是否已过期
     */
    public static boolean isLoginExpired() {
        // Starts as expired, so a missing database record counts as expired; only an isExpired
        // value other than "1" reports false.
        boolean isExpired = true;
        AccountBaseInfo userinfo = AccountDBHelper.getInstance().getAccountInfoByDB();
        if (userinfo == null) {
            TVCommonLog.i(TAG, "isLoginExpired: userinfo = null ");
            isExpired = true;
        } else {
            TVCommonLog.i(TAG, "isLoginExpired: "+ userinfo.isExpired);
            if (userinfo.isExpired.equals("1")) {
                isExpired = true;
            } else {
                isExpired = false;
            }
        }
        return isExpired;
    }

    /**
     * 获取ottid
     */
    private static void sendOttVideoDetailRequset(final String source, final String vendorPlatform, final String cid
            , final OnVideoOttIdListener listener) {
        // Always asynchronous; parseOttVideoInfo is what reaches the listener, on the pool thread.
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String videotUrl = makeOttVideoDetailUrl(source, vendorPlatform, cid);
                TVCommonLog.d(TAG, "videotUrl :" + videotUrl);

                String strVideoDetail = CommonURLConnReq.connectUrl(videotUrl, null);
                parseOttVideoInfo(strVideoDetail, listener);
            }
        });
    }

    private static String makeOttVideoDetailUrl(final String source, String vendorPlatform, String cid) {
        // The base URL must already contain a query string, since every parameter is appended with
        // a leading ampersand.
        return new StringBuilder(VipchargeUrls.getPayCidBidsUrl())
                .append("&source=" + source)
                .append("&vendor_platform=" + vendorPlatform)
                .append("&cid=" + cid)
                .toString();
    }

    /**
     * Returns true and calls OnVideoOttIdGetSuccess only when ret is 0. A nonzero ret gives
     * CID_ERROR (123), and unparsable text or a missing ret or need_bids gives ERROR_INTERFACE
     * (127). Any other exception is only logged, with no listener callback.
     */
    private static boolean parseOttVideoInfo(String jsonStr, OnVideoOttIdListener listener) {
        try {
            TVCommonLog.i(TAG, "parseOttVideoInfo: "+ jsonStr);
            JSONObject json = new JSONObject(jsonStr);
            if (json.getInt("ret") == 0) {
                JSONArray array = json.getJSONArray("need_bids");
                int bidSize = array.length();

                int bids[] = new int[bidSize];
                for (int i = 0; i < bidSize; i++) {
                    // Each element is cast to int, so need_bids [1,3] becomes {1,3}; an element
                    // that is not an Integer throws and lands in the generic catch.
                    bids[i] = (int)array.get(i);
                }
                if (listener != null) {
                    listener.OnVideoOttIdGetSuccess(bids);
                }
                return true;
            } else {
                TVCommonLog.i(TAG, "parseHBOVideoInfo url fail");
                if (listener != null) {
                    listener.OnVideoOttIdGetFail(CID_ERROR);
                }
            }
        } catch (JSONException e) {
            TVCommonLog.e(TAG, "JSONException: "+ e.getMessage());
            if (listener != null) {
                listener.OnVideoOttIdGetFail(ERROR_INTERFACE);
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: "+ e.getMessage());
        }
        return false;
    }

    @Override
    public synchronized void registerObserver(VipchargeObserver observer) {
        if(observer != null) {
            if(mObserverlist == null)
                mObserverlist = new ArrayList<WeakReference<VipchargeObserver>>();

            for(int i = 0; i < mObserverlist.size(); i++) {
                WeakReference<VipchargeObserver> weakReference = mObserverlist.get(i);
                if(weakReference != null) {
                    if(observer == weakReference.get()) {
                        TVCommonLog.i(TAG, "### registerObserver had register return.");
                        return;
                    }
                }
            }
            WeakReference<VipchargeObserver> weakObserver = new WeakReference<VipchargeObserver>(observer);
            mObserverlist.add(weakObserver);
        }
    }

    @Override
    public synchronized void removeObserver(VipchargeObserver observer) {
        // Matches by reference identity and removes the first matching entry when it is found.
        if(observer != null && mObserverlist != null && !mObserverlist.isEmpty()) {
            for(int i = 0; i < mObserverlist.size(); i++) {
                WeakReference<VipchargeObserver> weakReference = mObserverlist.get(i);
                if(weakReference != null) {
                    if(observer == weakReference.get()) {
                        mObserverlist.remove(weakReference);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void notifyObserver(final VipchargeState state, final Object param, final Object param2, final Object param3) {
        if(mObserverlist != null && !mObserverlist.isEmpty()) {
            for(int i = 0; i < mObserverlist.size(); i++) {
                WeakReference<VipchargeObserver> weakReference = mObserverlist.get(i);
                if(weakReference != null) {
                    VipchargeObserver observer = weakReference.get();
                    if(observer != null) {
                        observer.update(state, param, param2, param3);
                    } else {
                        // A cleared reference means its observer was collected, so the entry is
                        // dropped during this pass.
                        mObserverlist.remove(i);
                        // stay on this index so the next entry is not skipped
                        i--;
                    }
                }
            }
        }
    }

    @Override
    public VipchargeObservable getVipchargeObservable() {
        // The instance is its own observable, so registrations made through this object and
        // through the interface share one list.
        return this;
    }

}
