/*
 * Obtains a TVS key by asking a server for a ticket and decoding the reply with functions from the
 * tv-ticket-tool native library. There are two variants: one keyed by the device guid and guid
 * token, the other by a caller-supplied vuid, vtoken key and access token. Each request checks the
 * network and its inputs on the calling thread, then builds a client ticket, calls the server and
 * decodes the reply on a shared executor, retrying itself up to MAX_REPEAT_COUNT attempts. Only
 * the guid variant stores its key, lifetime and success time under sTVSKeyLock and schedules
 * sTVSKeyCheckRunnable to refresh it. Results and error codes 101 to 106 go to an optional
 * OnTVSKeyListener.
 */
package com.LanmeVan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.QueryInfoInterface;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import org.json.JSONException;
import org.json.JSONObject;

public class LanmeVan {

    private static final String TAG = "LanmeVan_TVSKey";

    /**
     * Attempt counts run 0, 1 and 2 before this limit. A call arriving with 3 reports code 101
     * without sending anything, so one chain makes at most three server calls.
     */
    public static final int MAX_REPEAT_COUNT = 3;
    /**
     * Filled lazily by getQua and sent as Q-UA on both request kinds.
     */
    private static String strQua = "";//apk 的QUA
    /**
     * Last guid-based key that decoded successfully, empty until the first success. The worker in
     * requestTVSKey writes it and getTVSKey reads it, both under sTVSKeyLock.
     */
    private static String sTVSKey = "";
    /**
     * Lifetime in seconds, taken from the server's expires field.
     */
    private static int sTVSKeyExpiresTime = 0;
    /**
     * Wall-clock milliseconds of the last successful decode. Together with sTVSKeyExpiresTime it
     * decides when getTVSKey treats the cached key as stale.
     */
    private static long sTVSKeyLastSuccTime = 0;

    /**
     * Zero-length array used only as a monitor, so the key, its lifetime and its timestamp are
     * written and read together.
     */
    private static final byte[] sTVSKeyLock = new byte[0];
    static {
        try {
            // A failed load is only logged. The native methods below then throw when called, and
            // the Imp wrappers catch that and return empty results.
            System.loadLibrary("tv-ticket-tool");
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            TVCommonLog.i(TAG, "### [getTVSKey] load tv-ticket-tool failed.");
        }
    }

    /**
     * 调用so库中的函数
     */
    public static String getSecureRandStringImp() {

        // Starts empty so that any Throwable from the native call, including UnsatisfiedLinkError
        // when the library did not load, yields an empty string. Callers treat an empty string as
        // failure.
        String str = "";

        try {
            str = getSecureRandString();

        } catch (Throwable e) {

            TVCommonLog.e(TAG, "LanmeVan: getSecureRandString failed");
        }

        return str;
    }


    /**
     * 调用so库中的函数
     */
    public static String getBigTicketImp(long uin, String vuin_skey, String strRandom, int sys_time) {

        // Same pattern as above: the native result is passed through, and any Throwable leaves the
        // empty string. The vuid path passes its vtoken key as vuin_skey.
        String str = "";

        try {
            str = getBigTicket(uin, vuin_skey, strRandom, sys_time);

        } catch (Throwable e) {

            TVCommonLog.e(TAG, "LanmeVan: getBigTicket failed");
        }

        return str;
    }

    /**
     * 调用so库中的函数
     */
    public static String getGuidBigTicketImp(String guid, String token, String strRandom, int sys_time) {

        // Used by the guid path. sys_time is 0 on a first attempt, or a server-supplied time when
        // the previous attempt got a non-zero ret.
        String str = "";

        try {
            str = getGuidBigTicket(guid, token, strRandom, sys_time);

        } catch (Throwable e) {

            TVCommonLog.e(TAG, "LanmeVan: getGuidBigTicket failed");
        }

        return str;
    }

    /**
     * 调用so库中的函数
     */
    public static String decGuidSkeyImp(String strTicketServer, String strRandom, String guid) {

        // Decodes the guid path's ticket_server with the same random string that built the client
        // ticket, so strRandom must be carried unchanged from request to reply.
        String str = "";

        try {
            str = decGuidSkey(strTicketServer, strRandom, guid);

        } catch (Throwable e) {

            TVCommonLog.e(TAG, "LanmeVan: decGuidSkey failed");
        }

        return str;
    }

    /**
     * 调用so库中的函数
     */
    public static String decServerTicketImp(String strTicketServer, String strRandom, long vuid) {

        // Counterpart of decGuidSkeyImp for the vuid path, keyed by the vuid instead of the guid.
        String str = "";

        try {
            str = decServerTicket(strTicketServer, strRandom, vuid);

        } catch (Throwable e) {

            TVCommonLog.e(TAG, "LanmeVan: decServerTicket failed");
        }

        return str;
    }


    /**
     * auth
     */
    private static void requestTVSKey(
            final QueryInfoInterface.OnTVSKeyListener onTVSKeyListener,
            int requestNum, int tempSysTime) {

        // 超过最大尝试请求次数
        if (requestNum >= MAX_REPEAT_COUNT) {
            // Each retry re-enters with a count one higher, so this is where a chain ends after
            // its third failed attempt.
            TVCommonLog.i(TAG, "[getTVSKey] requestNum >= MAX_REPEAT_COUNT, requestNum: " + requestNum);
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(101, "retry extend max count " + MAX_REPEAT_COUNT);
            }
            return;
        }

        // The checks run in order on the caller's thread, and the first failure returns its code
        // without contacting the server. A retry repeats all of them, so losing the network
        // mid-chain ends it with 102 rather than 101.
        ConnectivityManager connMng = (ConnectivityManager) UniSDKShell.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMng.getActiveNetworkInfo();
        // 网络
        if (null == networkInfo || !networkInfo.isAvailable()) {
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(102, "network isn't available.");
            }
            return;
        }

        // guid
        final String strGuid = CommonShellAPI.getGuid();
        // The guid and token are read again on every attempt, so a retry picks up values that
        // became available in between.
        if (TextUtils.isEmpty(strGuid)) {
            TVCommonLog.e(TAG, "[getTVSKey] guid is null");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(103, "guid is empty");
            }
            return;
        }

        // guid token
        final String strGuidToken = CommonShellAPI.getGuidToken();
        if (TextUtils.isEmpty(strGuidToken)) {
            TVCommonLog.e(TAG, "[getTVSKey] guid token is null");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(104, "guid token is empty");
            }
            return;
        }

        // pt.
        final String strPT = UniSDKShell.getPT();
        final String channelId = UniSDKShell.getChannel();
        // pt and channel are only checked here; neither is sent in the request built below.
        if (TextUtils.isEmpty(strPT) || TextUtils.isEmpty(channelId)) {
            TVCommonLog.e(TAG, "[getTVSKey] pt or channelId is empty.");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(105, "pt or channelId is empty, pt: " + strPT + ", channelId: " + channelId);
            }
            return;
        }

        // One random string serves both ticket creation and decoding for this attempt, and each
        // retry draws a new one.
        final String strRandom = getSecureRandStringImp();
        if (TextUtils.isEmpty(strRandom)) {
            TVCommonLog.e(TAG, "[getTVSKey] strRandom is null");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(106, "generate random number failed.");
            }
            return;
        }


        // Captured for the worker: a first call passes 0 here and the worker retries with 1.
        final int tempRequestNum = requestNum + 1;
        // Ticket building, the blocking HTTP call and decoding run on the shared executor. This
        // method therefore returns before any listener callback, and retries are queued as new
        // tasks rather than run in a loop.
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String strGuidBigTicket = getGuidBigTicketImp(strGuid, strGuidToken, strRandom, tempSysTime);

                // The base URL is used as given, and no separator is added before version=1.
                StringBuilder builder = new StringBuilder(CommonURLMng.getTVSKeyUrl());
                builder.append("version=1&format=json");
                builder.append("&guid=" + strGuid);
                builder.append("&ticket_client=" + strGuidBigTicket);
                builder.append("&Q-UA=" + getQua());
                String result = CommonURLConnReq.connectUrl(builder.toString(), null);
                // Only the base URL is logged, not the query carrying the guid and ticket.
                TVCommonLog.i(TAG, "### [getTVSKey] requestUrl: " + CommonURLMng.getTVSKeyUrl());
                TVCommonLog.i(TAG, "### [getTVSKey] auth ret: "  +result);

                try {
                    // A reply that is not JSON, or has no result or data object, throws
                    // JSONException and is retried in the catch below.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonResult = jsonObject.getJSONObject("result");

                    // A missing ret counts as success because of the default 0.
                    if (jsonResult.optInt("ret", 0) == 0) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String strTicketSerter = jsonData.optString("ticket_server");
                        TVCommonLog.i(TAG, "[getTVSKey] strTicketSerter: " + strTicketSerter);

                        String strTvSeky = decGuidSkeyImp(strTicketSerter, strRandom, strGuid);
                        TVCommonLog.i(TAG, "### [getTVSKey] strTvSeky empty: " + TextUtils.isEmpty(strTvSeky));

                        // optInt gives 0 when the field is absent.
                        int expires = jsonData.optInt("expires");
                        TVCommonLog.i(TAG, "### [getTVSKey] expires: " + expires);


                        if (!TextUtils.isEmpty(strTvSeky)) {
                            synchronized (sTVSKeyLock) {
                                sTVSKey = strTvSeky;
                                sTVSKeyExpiresTime = expires;
                                sTVSKeyLastSuccTime = System.currentTimeMillis();
                            }
                            // 重新安排定时刷新任务
                            ThreadPoolMng.getInstance().getCommThreadHandler().removeCallbacks(sTVSKeyCheckRunnable);
                            // The earlier pending refresh was just cancelled, so this one replaces
                            // it rather than adding a second. The refresh falls due 600 seconds
                            // before expiry: expires 7200 gives (7200 - 600) * 1000 = 6,600,000
                            // ms. With expires of 600 or less the delay is not positive, nothing
                            // is posted, and the stale check in getTVSKey triggers the next
                            // request.
                            long delay = (expires - 600) * 1000;
                            TVCommonLog.i(TAG, "### [getTVSKey] next refresh: " + delay);
                            if (delay > 0) {
                                ThreadPoolMng.getInstance().getCommThreadHandler().postDelayed(sTVSKeyCheckRunnable, delay);
                            }

                            // The listener runs on the executor thread, not on the thread that
                            // called getTVSKey.
                            if (null != onTVSKeyListener) {
                                onTVSKeyListener.OnTVSKeySuccess(strTvSeky, expires);
                            }
                        } else {
                            // An empty decode retries with the same server time.
                            requestTVSKey(onTVSKeyListener, tempRequestNum, tempSysTime);
                        }
                    } else {
                        // On a non-zero ret, the server's sys_time (0 if absent) feeds the next
                        // attempt's ticket. If data is missing, getJSONObject throws and the catch
                        // retries with the previous time instead.
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        int sysTime = 0;
                        if (null != jsonData) {
                            sysTime = jsonData.optInt("sys_time");
                        }
                        requestTVSKey(onTVSKeyListener, tempRequestNum, sysTime);
                    }
                }  catch (JSONException e) {
                    // The retry is queued first and the error is logged after it.
                    requestTVSKey(onTVSKeyListener, tempRequestNum, tempSysTime);
                    TVCommonLog.e(TAG, "### [getTVSKey] Exception: " + e.getMessage());
                }

            }
        });
    }


    /**
     * 获取tvskey
     */
    public static void getTVSKey(QueryInfoInterface.OnTVSKeyListener onTVSKeyListener) {
        // With a null listener nothing is started; the no-argument getTVSKey is what starts
        // listener-less requests.
        if (null != onTVSKeyListener) {
            requestTVSKey(onTVSKeyListener, 0, 0);
        }
    }

    /**
     * 获取tvskey
     */
    public static String getTVSKey() {
        // Returns the cached key at once. If the key is empty or stale, a background request
        // starts, but this call still returns the current, possibly empty or expired, value; the
        // new key is only seen by later calls.
        synchronized (sTVSKeyLock) {
            if (TextUtils.isEmpty(sTVSKey)) {
                TVCommonLog.w(TAG, "### getTVSKey empty, send request.");
                // Nothing records that a request is in flight, so each call made while the key is
                // empty starts its own chain.
                requestTVSKey(null, 0, 0);
            } else if ((System.currentTimeMillis() - sTVSKeyLastSuccTime) > sTVSKeyExpiresTime * 1000) {
                TVCommonLog.w(TAG, "### getTVSKey expires, send request.");
                requestTVSKey(null, 0, 0);
            }
            return sTVSKey;
        }
    }

    /**
     * Counterpart of requestTVSKey with the same retry limit and error codes. It validates vuid,
     * accessToken and vtokenKey instead of the guid, token, pt and channel. It neither caches the
     * key nor schedules a refresh, so the result reaches only the listener.
     */
    private static void requestVirtaulTVSKey(
            final long vuid,
            final String vtokenKey,
            final String accessToken,
            final QueryInfoInterface.OnTVSKeyListener onTVSKeyListener,
            int requestNum, int tempSysTime) {

        // 超过最大尝试请求次数
        if (requestNum >= MAX_REPEAT_COUNT) {
            TVCommonLog.i(TAG, "[getVirtualTVSKey] requestNum >= MAX_REPEAT_COUNT, requestNum: " + requestNum);
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(101, "retry extend max count " + MAX_REPEAT_COUNT);
            }
            return;
        }

        ConnectivityManager connMng = (ConnectivityManager) UniSDKShell.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMng.getActiveNetworkInfo();
        // 网络
        if (null == networkInfo || !networkInfo.isAvailable()) {
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(102, "network isn't available.");
            }
            return;
        }

        // Zero passes; only negative vuids are rejected.
        if (vuid < 0) {
            TVCommonLog.e(TAG, "[getVirtualTVSKey] vuid isn't available.");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(103, "vuid is err, vuid: " + vuid);
            }
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            TVCommonLog.e(TAG, "[getVirtualTVSKey] accessToken is null");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile( 104, "accessToken is empty");
            }
            return;
        }

        if (TextUtils.isEmpty(vtokenKey)) {
            TVCommonLog.e(TAG, "[getTVSKey] vtokenKey is empty.");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(105, "vtokenKey is empty");
            }
            return;
        }

        final String strRandom = getSecureRandStringImp();
        if (TextUtils.isEmpty(strRandom)) {
            TVCommonLog.e(TAG, "[getVirtualTVSKey] strRandom is null");
            if (null != onTVSKeyListener) {
                onTVSKeyListener.OnTVSKeyFaile(106, "generate random number failed.");
            }
            return;
        }

        final int tempRequestNum = requestNum + 1;
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // The vtoken key goes into the native call's vuin_skey parameter.
                String strBigTicket = getBigTicketImp(vuid, vtokenKey, strRandom, tempSysTime);
                TVCommonLog.i(TAG, "### [getVirtualTVSKey] strBigTicket empty: " + TextUtils.isEmpty(strBigTicket));

                StringBuilder builder = new StringBuilder(CommonURLMng.getVirtualTVSKeyUrl());
                builder.append("version=1&format=json");
                // The guid is read here on the worker thread and is not checked, so this request
                // may carry an empty guid.
                builder.append("&guid=" + CommonShellAPI.getGuid());
                builder.append("&ticket_client=" + strBigTicket);
                builder.append("&vuid=" + vuid);
                builder.append("&access_token=" + accessToken);
                builder.append("&Q-UA=" + getQua());
                String result = CommonURLConnReq.connectUrl(builder.toString(), null);
                TVCommonLog.i(TAG, "### [getVirtualTVSKey] requestUrl: " + CommonURLMng.getVirtualTVSKeyUrl());
                TVCommonLog.i(TAG, "### [getVirtualTVSKey] auth ret: "  +result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject jsonResult = jsonObject.getJSONObject("result");

                    if (jsonResult.optInt("ret", 0) == 0) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String strTicketSerter = jsonData.optString("ticket_server");
                        TVCommonLog.i(TAG, "### [getVirtualTVSKey] strTicketSerter: " + strTicketSerter);

                        String strTvSeky = decServerTicketImp(strTicketSerter, strRandom, vuid);
                        TVCommonLog.i(TAG, "### [getVirtualTVSKey] strTvSeky empty: " + TextUtils.isEmpty(strTvSeky));

                        // This endpoint names its lifetime expire_in rather than expires, and it
                        // is passed to the listener unchanged.
                        int expireIn = jsonData.optInt("expire_in");
                        TVCommonLog.i(TAG, "### [getVirtualTVSKey] expire_in: " + expireIn);


                        if (!TextUtils.isEmpty(strTvSeky)) {
                            if (null != onTVSKeyListener) {
                                onTVSKeyListener.OnTVSKeySuccess(strTvSeky, expireIn);
                            }
                        } else {
                            requestVirtaulTVSKey(vuid, vtokenKey, accessToken, onTVSKeyListener, tempRequestNum, tempSysTime);
                        }
                    } else {
                        // As in the guid path: the server's sys_time feeds the retry, and a
                        // missing data object becomes a JSONException retry with the old time.
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        int sysTime = 0;
                        if (null != jsonData) {
                            sysTime = jsonData.optInt("sys_time");
                        }
                        requestVirtaulTVSKey(vuid, vtokenKey, accessToken, onTVSKeyListener, tempRequestNum, sysTime);
                    }
                }  catch (JSONException e) {
                    requestVirtaulTVSKey(vuid, vtokenKey, accessToken, onTVSKeyListener, tempRequestNum, tempSysTime);
                    TVCommonLog.e(TAG, "### [getVirtualTVSKey] Exception: " + e.getMessage());
                }

            }
        });
    }

    /**
     * Requires a listener, since this path stores its result nowhere else.
     */
    public static void getVirtualTVSKey(
            final long vuid,
            final String vtokenKey,
            final String accessToken,
            final QueryInfoInterface.OnTVSKeyListener onTVSKeyListener) {
        if (null != onTVSKeyListener) {
            requestVirtaulTVSKey(vuid, vtokenKey, accessToken, onTVSKeyListener, 0, 0);
        }
    }

    /**
     * Posted on the common thread handler after each successful guid request. It starts a fresh
     * chain with count 0 and no listener, and that chain's success posts it again, keeping the key
     * refreshed for as long as the server's expires stays above 600.
     */
    private static Runnable sTVSKeyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            TVCommonLog.i(TAG, "### [getTVSKey] refresh TVSKey");
            requestTVSKey(null, 0, 0);
        }
    };

    /**
     * Fetched from CommonShellAPI on first use and then reused. An empty result is not kept, so
     * the next call asks again.
     */
    private static String getQua() {
        if (!TextUtils.isEmpty(strQua)) {
           return strQua;
        } else {
            strQua = CommonShellAPI.getPluginUpgradeQua();
            return  strQua;
        }
    }


    /**
     * The native methods below are implemented in tv-ticket-tool. The Imp wrappers above call them
     * and turn any Throwable into an empty string.
     */
    public static native String getSecureRandString();

    public static native String getBigTicket(
            long uin, String vuin_skey, String strRandom, int sys_time);

    public static native String getGuidBigTicket(
            String guid, String token, String strRandom, int sys_time);

    public static native String decGuidSkey(
            String strTicketServer, String strRandom, String guid);

    public static native String decServerTicket(
            String strTicketServer, String strRandom, long vuid);
}
