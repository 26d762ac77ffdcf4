/*
 * Static helpers that supply identity, version and account data for playback reports. getOttFlag
 * and getVersInfo cache their results in static fields, and setOttFlag overrides the cached flag.
 * getPlayerReportString builds a JSON string of device ids, QUA, app id, optional playback fields
 * and login fields. It picks the login source by whether a kt login is stored.
 */
package com.tencent.ktsdk.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonSdkData;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.SDKVersionMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.qqlive.multimedia.TVKSDKMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class KtcpMtaSdk {
	private static final String TAG = "KtcpMtaSdk";
	
	private static String versInfo = "";

	private static int ottFlagValue = 0;

	public static void setSubModel(String subModel) {
	}

	public static String getBoxGuid(Context context) {
		return GuidDataManager.getGuid();
	}

	public static int getOttFlag() {
		// A value of 0 or below counts as unset, so it is re-read from preferences (default 1) on
		// every call until a positive value is stored or set.
		if (ottFlagValue <= 0) {
			ottFlagValue = CommonSharedPreferences.getIntForKey(UniSDKShell.getContext(), "box_ott_flag", 1);
		}
		TVCommonLog.i(TAG, "###getOttFlag ottFlagValue: " + ottFlagValue);
		return ottFlagValue;
	}

	public static void setOttFlag(int value) {
		ottFlagValue = value;
	}

	/**
	 * Built once and cached. If a class is missing, the error is logged and the partial text,
	 * which may end in a label with no value, stays cached for the rest of the process.
	 */
	public static String getVersInfo() {
		if (!TextUtils.isEmpty(versInfo)) {
			return versInfo;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("shell_versCode: ").append(3011);
		builder.append(", shell_vers: ").append("5.0.1.1");
		try {
			builder.append(", plugin_sdk_versCode: ").append(SDKVersionMng.UniSdk_Plugin_Code);
			builder.append(", player_sdk_vers: ").append(TVKSDKMgr.getSdkVersion());
		} catch (NoClassDefFoundError e) {
			Log.e(TAG, "getVersInfo, ex: " + e.toString());
		}
		versInfo = builder.toString();
		return versInfo;
	}

	public static String getPlayerReportString(String channelId, String playScene, String roundPlayId, String vodLoopFlag) {
		JSONObject jObj = new JSONObject();
		try {
			Context context = UniSDKShell.getContext();
			jObj.put("guid", GuidDataManager.getGuid());
			jObj.put("tv_app_devid", TvDevIdManager.getInstance().getTvDevIdAppDevId());
			jObj.put("tv_devid", TvDevIdManager.getInstance().getTvDevIdComDevId());
			jObj.put("tv_devid_seq", TvDevIdManager.getInstance().getTvDevIdComDevIdSeq());
			String pt = UniSDKShell.getPT();
			String pr = UniSDKShell.getPR();
			// For these two PT values the PR value goes into the QUA; all other PT values use
			// "VIDEO".
			if ("TCL".equalsIgnoreCase(pt) || "LETVCIBN".equalsIgnoreCase(pt)) {
				jObj.put("qua", CommonSdkData.genMTAQUA(context, false, pr, true));
			} else {
				jObj.put("qua", CommonSdkData.genMTAQUA(context, false, "VIDEO", true));
			}
			jObj.put("appid", UniSDKShell.getAppid());
			if (!TextUtils.isEmpty(channelId)) {
				jObj.put("ChannelID", channelId);
			}
			if (!TextUtils.isEmpty(playScene)) {
				jObj.put("PlayScene", playScene);
			}
			if (!TextUtils.isEmpty(roundPlayId)) {
				jObj.put("round_play_id", roundPlayId);
			}
			if (!TextUtils.isEmpty(vodLoopFlag)) {
				jObj.put("vod_loop_flag", vodLoopFlag);
			}
			// With a kt login stored, the login fields come from the account database. Otherwise
			// they come from the play-side getters, with the license account and user id left
			// empty and appid replaced by the play QQ app id.
			String ktLogin = AccountDBHelper.getInstance().getKtLogin();
			if (!TextUtils.isEmpty(ktLogin)) {
				jObj.put("appid", UniSDKShell.getAppid());
				jObj.put("kt_login", ktLogin);
				jObj.put("main_login", AccountDBHelper.getInstance().getMainLogin());
				jObj.put("kt_license_account", AccountDBHelper.getInstance().getThdAccountId());
				jObj.put("kt_userid", AccountDBHelper.getInstance().getKtUserId());
				jObj.put("openid", AccountDBHelper.getInstance().getOpenId());
				jObj.put("access_token", AccountDBHelper.getInstance().getAccessToken());
				jObj.put("vuserid", AccountDBHelper.getInstance().getVuserId());
				jObj.put("vusession", AccountDBHelper.getInstance().getVuSession());
			} else {
				jObj.put("appid", CommonShellAPI.getPlayQQAppId());
				jObj.put("kt_login", CommonShellAPI.getPlayKtLogin());
				jObj.put("main_login", CommonShellAPI.getPlayMainLogin());
				jObj.put("kt_license_account", "");
				jObj.put("kt_userid", "");
				jObj.put("openid", CommonShellAPI.getPlayOpenId());
				jObj.put("access_token", CommonShellAPI.getPlayAccessToken());
				jObj.put("vuserid", CommonShellAPI.getPlayVuserid());
				jObj.put("vusession", CommonShellAPI.getPlayVusession());
			}
			jObj.put("license_user_id", UniSDKShell.getLicenseUserId());
		} catch (NoClassDefFoundError e) {
			TVCommonLog.e(TAG, "getPlayerReportString, ex: " + e.toString());
		} catch (JSONException e) {
			TVCommonLog.e(TAG, e.getMessage());
		}
		return jObj.toString();
	}
}
