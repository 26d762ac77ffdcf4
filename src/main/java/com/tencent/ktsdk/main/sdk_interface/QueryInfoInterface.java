/*
 * Each query takes a listener whose success and failure methods report the outcome. Every method
 * returns void, so the listener is the only way a result comes back.
 */
package com.tencent.ktsdk.main.sdk_interface;

import android.content.Context;

import java.util.HashMap;

/**
 * Queries of video rights and the TVS keys. Validation failures are reported on the caller's
 * thread; answers from the server arrive on a pool thread.
 */
public interface QueryInfoInterface {

    interface OnQueryInfoListener {
        /**
         * @param data the JSON text of the answer's "data" object
         */
        void OnQuerySuccess(String data);

        /**
         * May be called on the caller's thread or on a pool thread, depending on whether
         * validation or the server produced the failure.
         */
        void OnQueryFailed(int code, String msg);
    }

    interface OnTVSKeyListener {
        /**
         * @param expires the key's lifetime in seconds
         */
        void OnTVSKeySuccess(String key, int expires);

        /**
         * The name is spelled "Faile" in the interface, and implementers must match it.
         */
        void OnTVSKeyFaile(int code, String msg);
    }

    void QueryCidVipInfo(Context context, String accessToken, int vodType,
                         HashMap<String, String> extraParamMap, OnQueryInfoListener listener);

    void QueryPlayableInfo(Context context, String accessToken, int vodType, int userType,
                           HashMap<String, String> extraParamMap, OnQueryInfoListener listener);

    void getVirtualTVSKey(Context context, long uin, String openid, String accessToken,
                          OnTVSKeyListener listener);

    /**
     * Takes only a context and a listener, unlike getVirtualTVSKey, which is given the uin, openid
     * and access token.
     */
    void getSKeyAsync(Context context, OnTVSKeyListener listener);
}
