/*
 * Declares the account and VIP contract. Login begins with startLogin, the resulting account is
 * set and read with setAccountInfo and getAccountInfo, and login outcomes reach each
 * VipchargeObserver registered on the observable from getVipchargeObservable. Queries answer
 * through OnGetInfoListener with either a raw content string or an integer error code, and OTT ids
 * come back as an int array.
 */
package com.tencent.ktsdk.main.sdk_interface;

import android.content.Context;

import java.util.Map;

/**
 * Login, account and VIP services of the SDK.
 */
public interface VipchargeInterface {

    /**
     * Each state fixes the types of the three Object parameters passed to update, so an observer
     * must switch on the state before it casts.
     */
    enum VipchargeState {
        ON_LOGIN_SUCCESS,
        ON_LOGIN_FAIL,
        ON_LOGIN_INVALID
    }

    interface VipchargeObserver {
        /**
         * SUCCESS: (AccountInfo, vip infos or null, null); FAIL: (Integer code, null, null);
         * INVALID: (Integer server code, String message, null).
         */
        void update(VipchargeState state, Object param1, Object param2, Object param3);
    }

    /**
     * Observers are registered and removed here. notifyObserver takes the same four arguments that
     * update receives.
     */
    interface VipchargeObservable {
        void registerObserver(VipchargeObserver observer);

        void removeObserver(VipchargeObserver observer);

        void notifyObserver(VipchargeState state, Object param, Object param2, Object param3);
    }

    interface OnGetInfoListener {
        void OnGetInfoRsp(String content);

        void OnGetInfoErr(int code);
    }

    /**
     * Success gives an array of bids, and failure gives only a code.
     */
    interface OnVideoOttIdListener {
        void OnVideoOttIdGetSuccess(int[] bids);

        void OnVideoOttIdGetFail(int code);
    }

    /**
     * The logged-in account, in the names of the login page's JSON.
     */
    class AccountInfo {
        public String open_id;
        public String access_token;
        public String nick;
        public String logo;
        public String nick_encode;
        public String thd_account_name;
        public String thd_account_id;
        public String md5;
        public String kt_login;
        public String vuserid;
        public String vusession;
        public String kt_userid;
        public String main_login;
        /**
         * These flags are strings, as in the page's JSON, not booleans.
         */
        public String is_login;
        public String is_expired;
    }

    /**
     * The base record of the same account, as the page's onlogin gives it.
     */
    class AccountBaseInfo {
        public String isExpired;
        /**
         * The only field that is not a string. isExpired stays a string, like is_expired in
         * AccountInfo.
         */
        public long timestamp;
        public String openId;
        public String accessToken;
        public String nick;
        public String face;
        public String thirdAccountId;
        public String thirdAccountName;
    }

    void startLogin(Context context);

    void startLogin(Context context, int from, Map<String, String> param);

    void Logout();

    void startWebActivity(Context context, String url, Map<String, String> param);

    void startVipCharge(Context context, int from, int vipbid, String cid, String vid, String pid,
                        String mid, Map<String, String> param);

    void getVipChargeInfo(OnGetInfoListener listener);

    void getOttIdByCid(String cid, OnVideoOttIdListener listener);

    void queryVoucherInfo(Map<String, String> param, OnGetInfoListener listener);

    void querySingleRecordInfo(Map<String, String> param, OnGetInfoListener listener);

    void queryCouponInfo(Map<String, String> param, OnGetInfoListener listener);

    boolean setAccountInfo(AccountInfo accountinfo);

    AccountInfo getAccountInfo();

    /**
     * Observers that should hear about login success, failure or invalidation register through the
     * object returned here.
     */
    VipchargeObservable getVipchargeObservable();
}
