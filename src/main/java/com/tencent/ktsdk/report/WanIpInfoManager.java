/*
 * Keeps a summary of the latest playback's WAN IP and host, plus a cached IP detail string. Both
 * live in static fields, and the cache is also persisted under prefKey. videoCallbackInfo builds
 * the summary and asks ServerTimeHelper to fetch for any IP not yet in the cache.
 * fetchIpDetailInfo replaces and saves the cache, and printWanIpInfo logs both. The cache is
 * loaded from preferences lazily whenever the in-memory copy is empty.
 */
package com.tencent.ktsdk.report;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKNetVideoInfo;

import java.util.HashMap;

/**
 * 上报外网ip
 */
public class WanIpInfoManager {

    private static String lastPlayerVideoInfo;
    private static String wanIpInfo = "";
    private static String prefKey = "wan_ip_info";

    static {
        lastPlayerVideoInfo = "";
    }

    /**
     * 记录播放回调中的外网ip信息，ip未缓存时发起查询
     */
    public static void videoCallbackInfo(TVKNetVideoInfo videoInfo, String cid, String vid) {
        if (videoInfo != null && !TextUtils.isEmpty(videoInfo.getWanIP())) {
            String ip = videoInfo.getWanIP();
            TVCommonLog.i("WanIpInfoManager", "videoCallbackInfo ip: " + ip);
            StringBuffer sb = new StringBuffer();
            sb.append("ip:").append(ip);
            HashMap<Integer, String> cndMap = videoInfo.getVideoDownloadHostMap();
            // Only the host under key 0 is recorded.
            if (cndMap != null && cndMap.size() > 0 && cndMap.containsKey(0)) {
                String cnd = cndMap.get(0);
                sb.append(",cnd:").append(cnd);
            }
            // Loading before the check below lets an IP seen in an earlier run count as known.
            if (TextUtils.isEmpty(wanIpInfo)) {
                wanIpInfo = CommonSharedPreferences.getStringForKey(null, prefKey, "");
            }
            sb.append(",chargeState:").append(videoInfo.getPayCh());
            sb.append(",state:").append(videoInfo.getSt());
            // cid and vid are appended together when either is set, so the missing one shows as
            // empty or "null".
            if (!TextUtils.isEmpty(cid) || !TextUtils.isEmpty(vid)) {
                sb.append(",cid:").append(cid).append(",vid:").append(vid);
            }
            lastPlayerVideoInfo = sb.toString();
            // Kept entries read "[ip-detail]"; matching that form keeps an ip that is only part
            // of a kept one (10.0.0.1 in 10.0.0.12) from counting as known.
            if (!wanIpInfo.contains("[" + ip + "-")) {
                ServerTimeHelper.getInstance().fetchServerTime(ip);
                TVCommonLog.i("WanIpInfoManager", "videoCallbackInfo info: " + lastPlayerVideoInfo);
            } else {
                TVCommonLog.i("WanIpInfoManager", "videoCallbackInfo info: " + lastPlayerVideoInfo + ",ipInfo: " + wanIpInfo);
            }
        }
    }

    /**
     * 打印外网ip信息
     */
    public static void printWanIpInfo() {
        // Same lazy load as videoCallbackInfo, so printing right after start still shows the
        // persisted detail.
        if (TextUtils.isEmpty(wanIpInfo)) {
            wanIpInfo = CommonSharedPreferences.getStringForKey(null, prefKey, "");
        }
        if (!TextUtils.isEmpty(lastPlayerVideoInfo)) {
            TVCommonLog.i("WanIpInfoManager", "printWanIpInfo, lastPlayerVideoInfo: " + lastPlayerVideoInfo +
                    ",ipInfo:" + wanIpInfo);
        } else {
            TVCommonLog.i("WanIpInfoManager", "printWanIpInfo, ipInfo:" + wanIpInfo);
        }
    }

    /**
     * ip详细信息查询
     */
    public static void fetchIpDetailInfo(String ip, String extraIp, String ipInfo, String extraIpInfo) {
        if (!TextUtils.isEmpty(ip)) {
            if (!TextUtils.isEmpty(extraIp)) {
                if (ip.equalsIgnoreCase(extraIp)) {
                    wanIpInfo = ipInfo;
                } else {
                    wanIpInfo = ipInfo + "," + extraIpInfo;
                }
            } else {
                // extraIp 为空时只保存 ipInfo
                wanIpInfo = ipInfo;
            }
            // Persisting keeps these entries for the lazy load after a restart.
            CommonSharedPreferences.setStringForKey(null, prefKey, wanIpInfo);
            TVCommonLog.i("WanIpInfoManager", "fetchIpDetailInfo, wanIpInfo: " + wanIpInfo);
        }
    }
}
