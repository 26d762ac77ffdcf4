/*
 * Builds the query URL for the device-ID service and parses its JSON reply into a TvDevIdResp. The
 * RequestType fixed at construction picks the get_tv_devid or check_tv_devid endpoint under one
 * base path, and buildRequestUrl gathers device facts (MAC addresses, serial, CPU and memory
 * counts, local IPv4, stored IDs) from TvDevIdUtils, TvDevIdManager and BeaconHelper into query
 * parameters. parse is static, so a reply can be decoded without a request object.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvqimei.BeaconHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTvDevIdRequest {

    private RequestType requestType;

    /**
     * Package-private, so requests are created only within this package; the type cannot change
     * afterwards because no setter exists.
     */
    GetTvDevIdRequest(RequestType type) {
        requestType = type;
    }

    /**
     * 取地址
     */
    private static String getBaseUrl() {
        // No separator is inserted, so the two strings from TvDevIdUtils must already join into a
        // valid URL start ahead of the fixed path.
        return TvDevIdUtils.getAPPRequestType() + TvDevIdUtils.getVideoDomain() + "/i-tvbin/tv_devid/";
    }

    /**
     * 解析tv_devid接口返回的json
     */
    public static TvDevIdResp parse(String response) {
        TVCommonLog.i("GetTvDevIdRequest", "parse TvDevIdResp:" + response);
        // A fresh object is returned even for empty or malformed input, with every field at its
        // default, so callers can detect failure only from the field values.
        TvDevIdResp resp = new TvDevIdResp();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                // Missing keys do not throw: optInt yields 0 and optString an empty string, so
                // {"ret":0} alone parses with empty IDs and zero update_flag and
                // heart_interval_sec.
                resp.retCode = json.optInt("ret");
                resp.errMsg = json.optString("err_msg");
                resp.appDevId = json.optString("app_devid");
                resp.commDevId = json.optString("comm_devid");
                resp.commDevIdSeq = json.optString("comm_devid_seq");
                resp.updateFlag = json.optInt("update_flag");
                resp.heartIntervalSec = json.optInt("heart_interval_sec");
            } catch (JSONException e) {
                TVCommonLog.e("GetTvDevIdRequest", "parse devid failed with exception:" + e.getMessage());
            }
        }
        return resp;
    }

    protected String buildRequestUrl() {
        // The context comes from TvDevIdUtils, so callers pass none in.
        Context context = TvDevIdUtils.getAppContext();

        String macAddress = TvDevIdUtils.getWifiMacAddress(context);

        String ethMac = TvDevIdUtils.getEthMacAddress();
        String routerMacAddress = TvDevIdUtils.getRouterWifiMacAddress(context);
        int cpuNum = TvDevIdUtils.getCPUNumCores();
        int totalMemoryM = TvDevIdUtils.getTotalMemory();

        // 获取通用的tvid
        CommDevId commDevId = TvDevIdManager.getInstance().getCommDevIdFromLayers();

        // localIp stays empty when no address map comes back; only the ipv4 entry is ever sent.
        String localIp = "";
        HashMap<String, String> ipMap = TvDevIdUtils.getLocalIp();
        if (ipMap != null && !ipMap.isEmpty()) {
            localIp = ipMap.get("ipv4");
        }

        StringBuilder builder = new StringBuilder(getBaseUrl());
        // Only the endpoint name differs between the two types; both share the parameter list that
        // follows.
        if (requestType == RequestType.GET) {
            builder.append("get_tv_devid").append("?");
        } else if (requestType == RequestType.CHECK) {
            builder.append("check_tv_devid").append("?");
        }
        // android_id
        builder.append("android_id=").append(TvDevIdUtils.getAndroidID(context));
        // sn
        builder.append("&sn=").append(TvDevIdUtils.getDeviceSN());
        // 通用化TV ID
        builder.append("&comm_devid=").append(commDevId.commDevId);
        // 通用化TV ID 版本
        builder.append("&comm_devid_seq=").append(commDevId.commDevIdSeq);
        // mac地址
        builder.append("&mac_address=").append(macAddress);
        // 以太网地址
        builder.append("&mac_wire=").append(ethMac);
        // 路由器地址
        builder.append("&mac_router=").append(routerMacAddress);
        // sd 卡
        builder.append("&sd_exist=").append(TvDevIdUtils.isSDCardExist() ? 1 : 0);
        // tv_skey
        builder.append("&tv_skey=").append(TvDevIdUtils.getTVSKey());
        // 本地IPv4地址
        builder.append("&client_ip=").append(localIp);
        // cpu数
        builder.append("&cpu_num=").append(cpuNum);
        // 总内存
        builder.append("&total_memory=").append(totalMemoryM);
        // 返回json
        builder.append("&format=json");
        // 版本是2
        builder.append("&version=2");
        // common url参数追加
        builder.append("&").append(TvDevIdUtils.getCommonUrlSuffix());
        // app_devid
        builder.append("&app_devid=").append(TvDevIdManager.getInstance().getAppDevId());
        // tv_qimei
        builder.append("&tv_qimei=").append(BeaconHelper.getTvQIMEI());
        // The full URL, device identifiers included, is written to the debug log.
        TVCommonLog.d("GetTvDevIdRequest", "make GetTvDevIdRequest:" + builder.toString());
        return builder.toString();
    }

    public RequestType getRequestType() {
        return requestType;
    }

    enum RequestType {
        GET,
        CHECK
    }
}
