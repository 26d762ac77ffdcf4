/*
 * Helpers for the vipcharge module: one turns a result code, message and map into a JSON reply
 * string, the other hands state changes to the SDK's vipcharge observers.
 */
package com.tencent.ktsdk.vipcharge;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipchargeHelper {
    /**
     * Builds an object with ret, msg and data keys; a null msg becomes an empty string and putOpt
     * skips null map values. For example ret 0, msg null and empty data give
     * {"ret":0,"msg":"","data":{}}. On a JSONException the result is an empty string.
     */
    public static String buildJsApiReturnMsg(int ret, String msg, HashMap<String, Object> data) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("ret", ret);
            object.putOpt("msg", msg == null ? "" : msg);
            JSONObject dataObject = new JSONObject();
            if (data != null && !data.isEmpty()) {
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    dataObject.putOpt(entry.getKey(), entry.getValue());
                }
            }
            object.putOpt("data", dataObject);
            msg = object.toString();
        } catch (JSONException e) {
            TVCommonLog.e("H5Utils", "getJSAPIReturnMsg error:" + e.getMessage());
            msg = "";
        }
        TVCommonLog.i("H5Utils", "getJSAPIReturnMsg,value:" + msg);
        return msg;
    }

    /**
     * Does nothing when the SDK has no vipcharge object or that object has no observable.
     */
    public static void notifyVipchargeState(VipchargeInterface.VipchargeState state, Object param1, Object param2, Object param3) {
        VipchargeInterface vipcharge = TvTencentSdk.getInstance().getVipchargeObj();
        if (null != vipcharge) {
            VipchargeInterface.VipchargeObservable observable = vipcharge.getVipchargeObservable();
            if (null != observable) {
                observable.notifyObserver(state, param1, param2, param3);
            }
        }
    }
}
