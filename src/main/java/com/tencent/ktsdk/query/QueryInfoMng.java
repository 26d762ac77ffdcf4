/*
 * Implements QueryInfoInterface: two queries for an access token plus content IDs (CID VIP info
 * and playable info), and two key lookups handed straight to LanmeVan. Each query first checks its
 * inputs on the caller's thread and reports the first failing check to the listener with a numeric
 * code. It then builds a GET URL on the shared common executor, sends it through CommonURLConnReq,
 * and parses the JSON reply. A reply is reported as success with the "data" object's text, or as
 * failure with code 107. The class holds no per-call state, so calls may overlap freely.
 */
package com.tencent.ktsdk.query;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.LanmeVan.LanmeVan;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.QueryInfoInterface;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询相关操作管理类
 */
public class QueryInfoMng implements QueryInfoInterface {
    /**
     * Log tag used by both queries, with the method name added in brackets to each message.
     */
    private static String TAG = "QueryInfoMng";

    /**
     * Checks are made in a fixed order (network, vodType, token, map, content key), and only the
     * first failure is reported. For example, vodType 2 with an empty token yields 103, not 104.
     * Validation failures reach the listener synchronously on the calling thread. Request results
     * arrive later on a pool thread. A null listener makes every outcome silent.
     */
    @Override
    public void QueryCidVipInfo(Context context, final String accessToken, final int vodType,
            final HashMap<String, String> extraParamMap, final OnQueryInfoListener listener) {
        // A null context falls back to the SDK's stored context, which is needed for the
        // connectivity lookup below.
        if (context == null) {
            context = UniSDKShell.getContext();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that reports itself unavailable, fails with 102 before any
        // other input is examined.
        if (null == activeNetworkInfo || !activeNetworkInfo.isAvailable()) {
            if (null != listener) {
                listener.OnQueryFailed(102,
                        "network isn't available.");
            }
            return;
        }

        // Only 0 and 1 are accepted. The URL building below treats 0 as the cid/vid branch and
        // anything else as the pid branch.
        if (vodType < 0 || vodType > 1) {
            TVCommonLog.e(TAG, "[QueryCidVipInfo] vodType isn't available.");
            if (null != listener) {
                listener.OnQueryFailed(103,
                        "vodType isn't available, vodType: " + vodType);
            }
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            TVCommonLog.e(TAG, "[QueryCidVipInfo] accessToken is null");
            if (null != listener) {
                listener.OnQueryFailed(104,
                        "accessToken is empty, accessToken: " + accessToken);
            }
            return;
        }

        if (null == extraParamMap || extraParamMap.size() < 1) {
            TVCommonLog.e(TAG, "[QueryCidVipInfo] extraParamMap is empty.");
            if (null != listener) {
                listener.OnQueryFailed(105,
                        "extraParamMap is empty, extraParamMap");
            }
            return;
        }

        // Because && binds tighter than ||, this reads as (type 0 with neither cid nor vid) or
        // (type 1 without pid). A type-0 map with only "vid" passes.
        if (vodType == 0 && !(extraParamMap.containsKey("cid") || extraParamMap.containsKey("vid"))
                    || (vodType == 1 && !extraParamMap.containsKey("pid"))) {
            TVCommonLog.e(TAG, "[QueryCidVipInfo] extraParamMap don't contain key parameter.");
            if (null != listener) {
                listener.OnQueryFailed(106,
                        "extraParamMap don't contain key parameter.");
            }
            return;
        }


        // The map and token are captured by reference and read only when the task runs. Changes
        // the caller makes to the map after this returns can therefore still reach the request.
        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // No '?' is added by this code before "version=1", so the base URL must already
                // end where query parameters can start.
                String baseUrl = CommonURLMng.getVideoCidVipUrl();
                StringBuilder requestBuilder = new StringBuilder(baseUrl);
                requestBuilder.append("version=1&format=json");
                String accessTokenEncode = "";
                try {
                    // UTF-8 is a charset every Java platform must support, so the catch is not
                    // expected to run. If it did, an empty access_token would be sent.
                    accessTokenEncode = URLEncoder.encode(accessToken, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    TVCommonLog.e(TAG, "UnsupportedEncodingException, ex: " + ex.toString());
                }
                requestBuilder.append("&access_token=" + accessTokenEncode);
                requestBuilder.append("&vod_type=" + vodType);
                // Both cid and vid are sent when both are present. Map values are appended as
                // given, without URL encoding, unlike the token.
                if (vodType == 0) {
                    if (extraParamMap.containsKey("cid")) {
                        requestBuilder.append("&cid=" + extraParamMap.get("cid"));
                    }
                    if (extraParamMap.containsKey("vid")) {
                        requestBuilder.append("&vid=" + extraParamMap.get("vid"));
                    }
                } else {
                    if (extraParamMap.containsKey("pid")) {
                        requestBuilder.append("&pid=" + extraParamMap.get("pid"));
                    }
                }
                requestBuilder.append("&vendor_platform=" + CommonShellAPI.getPlatformId());

                // The call blocks this pool thread until the server answers, which is why the
                // whole request runs inside the runnable.
                String ret = CommonURLConnReq.connectUrl(requestBuilder.toString(), null);

                // only the base url is logged, the query carries the access token
                TVCommonLog.i(TAG, "[QueryCidVipInfo] requestUrl: " + baseUrl);
                TVCommonLog.i(TAG, "[QueryCidVipInfo] ret: " + ret);
                try {
                    JSONObject jsonObject = new JSONObject(ret);
                    JSONObject retJsonObject = jsonObject.getJSONObject("result");
                    // A "result" object without a "ret" field counts as success, because the
                    // default is 0.
                    int retCode = retJsonObject.optInt("ret", 0);
                    if (retCode == 0){
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        TVCommonLog.i(TAG, "[QueryCidVipInfo] data: " + dataJsonObject);
                        if (dataJsonObject != null) {
                            if (null != listener) {
                                listener.OnQuerySuccess(dataJsonObject.toString());
                            }
                        }
                    } else {
                        // When the server gives no message, the whole result object is put into
                        // the failure text, so the listener still gets some detail.
                        String errorMsg = retJsonObject.optString("msg");
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = retJsonObject.toString();
                        }
                        if (null != listener) {
                            listener.OnQueryFailed(107,
                                    "get cid vip info failed. msg: " + errorMsg);
                        }
                    }
                } catch (JSONException ex) {
                    // A response that is not JSON, or lacks result, or lacks data on success, fails
                    // with 107 like a server-side failure.
                    TVCommonLog.e(TAG, "[QueryCidVipInfo] Exception: " + ex.getMessage());
                    if (null != listener) {
                        listener.OnQueryFailed(107, "get cid vip info failed. msg: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Follows the same path as QueryCidVipInfo, with an extra userType (0 or 1) that selects which
     * user credentials the map must carry and the URL will include. Checks run in this order:
     * network, vodType, userType, token, map, content key, user key. The first failing check
     * decides the reported code; for instance, a bad userType gives 101 even if the token is also
     * empty.
     */
    @Override
    public void QueryPlayableInfo(Context context, final String accessToken, final int vodType,
            final int userType, final HashMap<String, String> extraParamMap, final OnQueryInfoListener listener) {
        if (context == null) {
            context = UniSDKShell.getContext();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (null == activeNetworkInfo || !activeNetworkInfo.isAvailable()) {
            if (null != listener) {
                listener.OnQueryFailed(102,
                        "network isn't available.");
            }
            return;
        }

        if (vodType < 0 || vodType > 1) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] vodType isn't available.");
            if (null != listener) {
                listener.OnQueryFailed(103,
                        "vodType isn't available, vodType: " + vodType);
            }
            return;
        }

        // The userType range check comes before the token check. A caller with both problems
        // therefore sees only the userType failure.
        if (userType < 0 || userType > 1) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] userType isn't available.");
            if (null != listener) {
                listener.OnQueryFailed(101,
                        "userType isn't available, userType: " + userType);
            }
            return;
        }

        if (TextUtils.isEmpty(accessToken)) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] accessToken is null");
            if (null != listener) {
                listener.OnQueryFailed(104,
                        "accessToken is empty, accessToken: " + accessToken);
            }
            return;
        }

        if (null == extraParamMap || extraParamMap.size() < 1) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] extraParamMap is empty.");
            if (null != listener) {
                listener.OnQueryFailed(105,
                        "extraParamMap is empty, extraParamMap");
            }
            return;
        }

        // This is the same content-key rule as the CID VIP query. Here a missing key is reported
        // with code 107, and 106 is left for the credential check below.
        if (vodType == 0 && !(extraParamMap.containsKey("cid") || extraParamMap.containsKey("vid"))
                || (vodType == 1 && !extraParamMap.containsKey("pid"))) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] extraParamMap don't contain key parameter.");
            if (null != listener) {
                listener.OnQueryFailed(107,
                        "extraParamMap don't contain key parameter.");
            }
            return;
        }

        // Type 0 needs "vuid". Type 1 needs both "open_accesstoken" and "open_openid", and missing
        // either one fails. Precedence groups this the same way as the content-key condition.
        if (userType == 0 && !extraParamMap.containsKey("vuid")
                || (userType == 1 && (!extraParamMap.containsKey("open_accesstoken") || !extraParamMap.containsKey("open_openid")))) {
            TVCommonLog.e(TAG, "[QueryPlayableInfo] extraParamMap don't contain key parameter.");
            if (null != listener) {
                listener.OnQueryFailed(106,
                        "extraParamMap don't contain key parameter.");
            }
            return;
        }

        ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String baseUrl = CommonURLMng.getVideoPlayableUrl();
                StringBuilder requestBuilder = new StringBuilder(baseUrl);
                requestBuilder.append("version=1&format=json");
                String accessTokenEncode = "";
                try {
                    accessTokenEncode = URLEncoder.encode(accessToken, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    TVCommonLog.e(TAG, "UnsupportedEncodingException, ex: " + ex.toString());
                }
                requestBuilder.append("&access_token=" + accessTokenEncode);
                requestBuilder.append("&vod_type=" + vodType);
                if (vodType == 0) {
                    if (extraParamMap.containsKey("cid")) {
                        requestBuilder.append("&cid=" + extraParamMap.get("cid"));
                    }
                    if (extraParamMap.containsKey("vid")) {
                        requestBuilder.append("&vid=" + extraParamMap.get("vid"));
                    }
                } else {
                    if (extraParamMap.containsKey("pid")) {
                        requestBuilder.append("&pid=" + extraParamMap.get("pid"));
                    }
                }
                // Every playable query sends this fixed pay_level, whatever the caller passes.
                requestBuilder.append("&pay_level=2");
                requestBuilder.append("&user_type=" + userType);
                // Only the credentials for the chosen user type go into the URL, even if the map
                // holds keys for the other type.
                if (userType == 0) {
                    if (extraParamMap.containsKey("vuid")) {
                        requestBuilder.append("&vuid=" + extraParamMap.get("vuid"));
                    }
                } else {
                    // For type 1 the app id is taken from the SDK shell rather than from the map,
                    // so the caller cannot override it.
                    requestBuilder.append("&open_appid=" + UniSDKShell.getAppid());
                    if (extraParamMap.containsKey("open_accesstoken")) {
                        requestBuilder.append("&open_accesstoken=" + extraParamMap.get("open_accesstoken"));
                    }
                    if (extraParamMap.containsKey("open_openid")) {
                        requestBuilder.append("&open_openid=" + extraParamMap.get("open_openid"));
                    }
                }
                // The platform id is appended last, after every optional parameter, and is the
                // same for both queries.
                requestBuilder.append("&vendor_platform=" + CommonShellAPI.getPlatformId());

                String ret = CommonURLConnReq.connectUrl(requestBuilder.toString(), null);

                // only the base url is logged, the query carries access tokens
                TVCommonLog.i(TAG, "[QueryPlayableInfo] requestUrl: " + baseUrl);
                TVCommonLog.i(TAG, "[QueryPlayableInfo] ret: " + ret);
                try {
                    JSONObject jsonObject = new JSONObject(ret);
                    JSONObject retJsonObject = jsonObject.getJSONObject("result");
                    // As in the CID VIP query, a missing "ret" defaults to 0 and is treated as
                    // success.
                    int retCode = retJsonObject.optInt("ret", 0);
                    if (retCode == 0){
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        TVCommonLog.i(TAG, "[QueryPlayableInfo] data: " + dataJsonObject);
                        if (dataJsonObject != null) {
                            if (null != listener) {
                                listener.OnQuerySuccess(dataJsonObject.toString());
                            }
                        }
                    } else {
                        // The failure message here comes from the result's "msg" field, with the
                        // whole result object used as a fallback when "msg" is empty.
                        String errorMsg = retJsonObject.optString("msg");
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = retJsonObject.toString();
                        }
                        if (null != listener) {
                            listener.OnQueryFailed(107,
                                    "get query playable info failed. msg: " + errorMsg);
                        }
                    }
                } catch (JSONException ex) {
                    // As in QueryCidVipInfo, a malformed reply fails with 107.
                    TVCommonLog.e(TAG, "[QueryPlayableInfo] Exception: " + ex.getMessage());
                    if (null != listener) {
                        listener.OnQueryFailed(107, "get query playable info failed. msg: " + ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Forwards uin, openid, token and listener to LanmeVan.getVirtualTVSKey. The context argument
     * is not passed on, and this method does no checks of its own.
     */
    @Override
    public void getVirtualTVSKey(Context context, long uin, String openid, String accessToken,
            OnTVSKeyListener listener) {
        LanmeVan.getVirtualTVSKey(uin, openid, accessToken, listener);
    }

    /**
     * Passes only the listener to LanmeVan.getTVSKey, so whatever key lookup happens there decides
     * when and how the listener is called.
     */
    @Override
    public void getSKeyAsync(Context context, OnTVSKeyListener listener) {
        LanmeVan.getTVSKey(listener);
    }
}
