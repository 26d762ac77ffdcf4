/*
 * Maps a license grant string to a host-name suffix and builds service host names and player
 * host-config JSON from that suffix. The singleton reads the grant from the shell when it is
 * constructed, and its instance getters put fixed service prefixes in front of the matching
 * suffix. The static getPlayerHostConfig works from a grant passed by the caller instead. It
 * builds three default config sections in buildHostConfig, then overlays values from the
 * "player_sdk_config" local config through addConfigHost and mergeHostConfig, and returns the
 * result as a JSON string. A grant that matches no known name falls back to the SARFT suffix.
 */
package com.tencent.ktsdk.common.common;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;

import java.util.Iterator;

import org.json.JSONObject;

public class CommonLicenseHostMng {
    /**
     * The field is volatile so that the double-checked locking in getInstance never lets another
     * thread see a partly built instance.
     */
    private volatile static CommonLicenseHostMng instance = null;

    /**
     * These are grant names, and several authorities have two accepted spellings. All comparisons
     * ignore case.
     */
    public static final String LICENSE_SNM = "SNM";
    public static final String LICENSE_CIBN = "CIBN";
    public static final String LICENSE_CIBN1 = "CIBNTV";
    public static final String LICENSE_ICN = "ICNTV";
    public static final String LICENSE_ICN1 = "CNTV";
    public static final String LICENSE_SARFT = "SARFT";
    public static final String LICENSE_CNR = "CNR";
    public static final String LICENSE_CNR1 = "GITV";

    /**
     * These are the domain suffixes that every host built in this class ends with, one per
     * licensing authority.
     */
    public static final String LICENSE_HOST_SUFFIX_SNM = "licensehost-a.example";
    public static final String LICENSE_HOST_SUFFIX_CIBN = "licensehost-b.example";
    public static final String LICENSE_HOST_SUFFIX_ICN = "licensehost-c.example";
    public static final String LICENSE_HOST_SUFFIX_SARFT = "licensehost-d.example";
    public static final String LICENSE_HOST_SUFFIX_CNR = "licensehost-e.example";

    public static boolean isSnmLicense(String grant) {
        // equalsIgnoreCase returns false for null, so a null grant matches none of these checks.
        return LICENSE_SNM.equalsIgnoreCase(grant);
    }

    public static boolean isCibnLicense(String grant) {
        return LICENSE_CIBN.equalsIgnoreCase(grant) || LICENSE_CIBN1.equalsIgnoreCase(grant);
    }

    public static boolean isIcnLicense(String grant) {
        return LICENSE_ICN.equalsIgnoreCase(grant) || LICENSE_ICN1.equalsIgnoreCase(grant);
    }

    public static boolean isCnrLicense(String grant) {
        return LICENSE_CNR.equalsIgnoreCase(grant) || LICENSE_CNR1.equalsIgnoreCase(grant);
    }

    public static boolean isSarftLicense(String grant) {
        return LICENSE_SARFT.equalsIgnoreCase(grant);
    }

    /**
     * The accepted name sets do not overlap, so the order of the checks does not change the
     * result. A null or unknown grant returns the SARFT suffix, the same as "SARFT" itself. For
     * example, "gitv" matches the CNR alias and gives "licensehost-e.example".
     */
    public static String getLicenseHostSuffix(String grant) {
        if (isSnmLicense(grant)) {
            return LICENSE_HOST_SUFFIX_SNM;
        } else if (isCibnLicense(grant)) {
            return LICENSE_HOST_SUFFIX_CIBN;
        } else if (isIcnLicense(grant)) {
            return LICENSE_HOST_SUFFIX_ICN;
        } else if (isCnrLicense(grant)) {
            return LICENSE_HOST_SUFFIX_CNR;
        } else if (isSarftLicense(grant)) {
            return LICENSE_HOST_SUFFIX_SARFT;
        }

        return LICENSE_HOST_SUFFIX_SARFT;
    }

    public static CommonLicenseHostMng getInstance() {
        // The first null check avoids locking once the instance exists. The second check, done
        // under the class lock, stops two racing threads from each building an instance.
        if (instance == null) {
            synchronized (CommonLicenseHostMng.class) {
                if (instance == null) {
                    instance = new CommonLicenseHostMng();
                }
            }
        }
        return instance;
    }

    /**
     * The grant is captured when the singleton is built. Later changes in the shell are seen only
     * after initConfig is called again.
     */
    private String grant;

    private CommonLicenseHostMng() {
        initConfig();
    }

    /**
     * 从壳层读取当前授权方
     */
    public void initConfig() {
        // initConfig is public, so callers can re-read the grant. Every host getter below uses
        // whatever value was read last.
        grant = UniSDKShell.getLicense();
        Log.i("CommonLicenseHostMng", "initConfig, grant: " + grant);
    }

    public String getGrant() {
        return grant;
    }

    public String getHost() {
        // For example, with grant "CIBN" this returns "tv.licensehost-b.example". The result has
        // no scheme or path.
        return "tv." + getLicenseHostSuffix(grant);
    }

    public String getTvlogHost() {
        return "tvlog." + getLicenseHostSuffix(grant);
    }

    private String getPingmidHost() {
        return "pingmid.play." + getLicenseHostSuffix(grant);
    }

    public String getOdkHost() {
        return "mtrace.play." + getLicenseHostSuffix(grant);
    }

    public String getBtraceHost() {
        return "btrace.play." + getLicenseHostSuffix(grant);
    }

    public String getMidRequestUrl() {
        // The value is host:port with no scheme, for example
        // "pingmid.play.licensehost-a.example:80" for grant "SNM".
        return getPingmidHost() + ":80";
    }

    private String getBuglyHost() {
        return "andrbugly.play." + getLicenseHostSuffix(grant);
    }

    public String getBuglyReportUrl() {
        // Unlike the bare host getters, this returns a full URL: the HTTP prefix, then the host,
        // then the "/rqd/async" path.
        return CommonURLMng.getUrlHttpPrefix() + getBuglyHost() + "/rqd/async";
    }

    public String getBeaconPolicyHost() {
        return "othstr.play." + getLicenseHostSuffix(grant);
    }

    public String getBeaconLogHost() {
        return "otheve.play." + getLicenseHostSuffix(grant);
    }

    public static String getPlayerHostConfig(String grant) {
        // This uses the grant argument, not the singleton's stored grant, so it can build a config
        // for any authority.
        TVCommonLog.i("CommonLicenseHostMng", "getHostConfig, grantTag: " + grant);
        JSONObject jsonObject = buildHostConfig(grant);

        return addConfigHost(jsonObject);
    }

    /**
     * 替换player_host_config,httpproxy_config和ckey_config的host值
     *
     * @param configName 配置节点名
     */
    private static void mergeHostConfig(String configName, JSONObject configJson, JSONObject sdkConfig) {

        // Any exception, including one from getString while reading a value, ends the loop for
        // this section only. Values already copied stay in place, and the caller goes on to the
        // next section.
        try {
            JSONObject replaceConfig = sdkConfig.optJSONObject(configName);
            // Nothing is merged unless the named section exists both in the override JSON and in
            // the default config.
            if (replaceConfig != null) {
                Iterator<String> keys = replaceConfig.keys();
                JSONObject defaultConfig = configJson.optJSONObject(configName);
                if (defaultConfig != null) {
                    while (keys.hasNext()) {
                        String key = keys.next().toString();
                        // put both replaces existing keys and adds new ones, so the override can
                        // also add entries the default lacks.
                        String value = replaceConfig.getString(key);
                        // An empty value never clears a default. The key is still logged below
                        // even when it is skipped.
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            defaultConfig.put(key, value);
                        }
                        TVCommonLog.i("CommonLicenseHostMng", "###replaceConfigHost configName: " + configName
                                + ", key: " + key + ", value: " + value);
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e("CommonLicenseHostMng", "###replaceConfigHost configName: " + configName
                    + ", setting config host ex: " + e.toString());
        }
    }

    /**
     * <p>
     * 添加或替换配置到hostConfig中
     * </p>
     */
    private static String addConfigHost(JSONObject jsonObject) {
        // Returns an empty string rather than null when there is no config.
        if (jsonObject == null) {
            TVCommonLog.e("CommonLicenseHostMng", "addConfigHost, jsonObject is null.");
            return "";
        }
        String sdkCfg = AllLocalConfigMng.getCommonCfg("player_sdk_config", "");
        TVCommonLog.i("CommonLicenseHostMng", "addConfigHost, sdkCfg: " + sdkCfg);
        // When there is no override config, the default JSON is returned as built.
        if (TextUtils.isEmpty(sdkCfg)) {
            return jsonObject.toString();
        }

        try {
            // If the override is not valid JSON, the exception is caught below and the default
            // JSON is returned unchanged.
            JSONObject sdkConfig = new JSONObject(sdkCfg);
            // The three sections are merged independently, because each call catches its own
            // errors.
            mergeHostConfig("player_host_config", jsonObject, sdkConfig);
            mergeHostConfig("httpproxy_config", jsonObject, sdkConfig);
            mergeHostConfig("ckey_config", jsonObject, sdkConfig);
        } catch (Exception e) {
            TVCommonLog.e("CommonLicenseHostMng", "### addConfigHost, setting config host ex: " + e.toString());
        }
        return jsonObject.toString();
    }

    public String getVinfoHost() {
        return "vv.play." + getLicenseHostSuffix(grant);
    }

    private static JSONObject buildHostConfig(String grant) {
        // Most URLs here use the common prefix. btrace_boss_cgi uses the HTTP prefix instead. The
        // mdevstat, update, ad, mta and boss entries are bare host names with no prefix at all.
        String httpPrefix = CommonURLMng.getUrlCommonPrefix();
        // For example, with grant "SNM", vinfo_cgi_host becomes the common prefix followed by
        // "vv.play.licensehost-a.example/getvinfo".
        String LICENSE_HOST_SUFFIX = CommonLicenseHostMng.getLicenseHostSuffix(grant);
        JSONObject allHostConfig = new JSONObject();
        try {
            JSONObject playHostConfig = new JSONObject();
            playHostConfig.put("time_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/checktime");
            playHostConfig.put("time_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/checktime");
            playHostConfig.put("vinfo_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvinfo");
            playHostConfig.put("vinfo_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/getvinfo");
            playHostConfig.put("open_vinfo_cgi_host", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/getvinfo");
            playHostConfig.put("vkey_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
            playHostConfig.put("vkey_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
            playHostConfig.put("ad_config_cgi_host", httpPrefix + "mcgi.play." + LICENSE_HOST_SUFFIX + "/commdatav2");
            playHostConfig.put("sdk_config_cgi_host", httpPrefix + "sdkconfig.play." + LICENSE_HOST_SUFFIX + "/getmfomat");
            playHostConfig.put("zb_cgi_host", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/info.zb/");
            playHostConfig.put("zb_cgi_host_bk", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/info.zb/");
            playHostConfig.put("mdevstat_address", "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);
            playHostConfig.put("mdevstat_address_bk", "bk" + "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);
            playHostConfig.put("update_host", "mcgi" + ".play." + LICENSE_HOST_SUFFIX);
            playHostConfig.put("update_host_path", "/commdatav2?cmd=51");
            playHostConfig.put("ad_host", LICENSE_HOST_SUFFIX);
            playHostConfig.put("mta_host", "mtrace." + "play." + LICENSE_HOST_SUFFIX);
            playHostConfig.put("boss_host", "btrace." + "play." + LICENSE_HOST_SUFFIX);

            // Test mode points all three vinfo entries at a fixed test address. Because of the
            // else-if, it also skips the SNMOPT/external-CDN changes for this section.
            if (UniSDKShell.isTestGetVinfo()) {
                playHostConfig.put("vinfo_cgi_host", httpPrefix + "203.0.113.11/tinfo");
                playHostConfig.put("vinfo_cgi_host_bk", httpPrefix + "203.0.113.11/tinfo");
                playHostConfig.put("open_vinfo_cgi_host", httpPrefix + "203.0.113.11/tinfo");
            } else if (CommonConfigUtils.PT_SNMOPT.equalsIgnoreCase(
                    UniSDKShell.getPT())
                    || UniSDKShell.getExternalCdnMode() == 1) {
                // In SNMOPT or external-CDN mode, the backup entries are set equal to their
                // primary hosts, and vinfo requests go to "sv-video" with the "/tinfo" path.
                playHostConfig.put("time_cgi_host_bk", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/checktime");
                playHostConfig.put("vkey_cgi_host_bk", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
                playHostConfig.put("mdevstat_address_bk", "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);
                playHostConfig.put("vinfo_cgi_host", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
                playHostConfig.put("vinfo_cgi_host_bk", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
                playHostConfig.put("open_vinfo_cgi_host", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
            }

            JSONObject httpproxyConfig = new JSONObject();
            httpproxyConfig.put("time_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/checktime");
            httpproxyConfig.put("time_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/checktime");
            httpproxyConfig.put("vkey_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
            httpproxyConfig.put("vkey_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
            httpproxyConfig.put("bkey_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvbkey");
            httpproxyConfig.put("bkey_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/getvbkey");
            httpproxyConfig.put("vinfo_cgi_host", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvinfo");
            httpproxyConfig.put("vinfo_cgi_host_bk", httpPrefix + "bkvv.play." + LICENSE_HOST_SUFFIX + "/getvinfo");
            httpproxyConfig.put("open_vinfo_cgi_host", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/getvinfo");
            httpproxyConfig.put("btrace_boss_cgi", CommonURLMng.getUrlHttpPrefix() + "btrace." + "play." + LICENSE_HOST_SUFFIX + "/kvcollect");

            httpproxyConfig.put("tpt_server_address", httpPrefix + "downloadtpt." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("tpt_server_address_bk", httpPrefix + "bk-downloadtpt." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("redirect_server_address", httpPrefix + "ps-p2p." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("redirect_server_address_bk", httpPrefix + "bk-ps." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("stun_server_address", httpPrefix + "stun." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("stun_server_address_bk", httpPrefix + "bk-stun." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("punch_server_address", httpPrefix + "punch-p2p." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("punch_server_address_bk", httpPrefix + "bk-punch." + "play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("uptest_server_address", httpPrefix + "uptest.play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("video_dispatch", httpPrefix + "video-dispatch." + "play." + LICENSE_HOST_SUFFIX);

            httpproxyConfig.put("ad_config_cgi_host", httpPrefix + "mcgi." + "play." + LICENSE_HOST_SUFFIX + "/commdatav2");
            httpproxyConfig.put("sdk_config_cgi_host", httpPrefix + "sdkconfig." + "play." + LICENSE_HOST_SUFFIX + "/getmfomat");
            httpproxyConfig.put("zb_cgi_host", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/info.zb/");
            httpproxyConfig.put("zb_cgi_host_bk", httpPrefix + "tv." + LICENSE_HOST_SUFFIX + "/openqq/info.zb/");
            httpproxyConfig.put("mdevstat_address", "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("mdevstat_address_bk", "bk" + "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("update_host", "mcgi" + ".play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("update_host_path", "/commdatav2?cmd=51");
            httpproxyConfig.put("ad_host", LICENSE_HOST_SUFFIX);

            httpproxyConfig.put("config_server_host", "mcgi" + ".play." + LICENSE_HOST_SUFFIX);
            httpproxyConfig.put("prepush_query_host", "prepush" + ".conn." + LICENSE_HOST_SUFFIX);
            // This applies the same test-mode versus SNMOPT/CDN precedence as the player section,
            // so the two sections stay consistent.
            if (UniSDKShell.isTestGetVinfo()) {
                httpproxyConfig.put("vinfo_cgi_host", httpPrefix + "203.0.113.11/tinfo");
                httpproxyConfig.put("vinfo_cgi_host_bk", httpPrefix + "203.0.113.11/tinfo");
                httpproxyConfig.put("open_vinfo_cgi_host", httpPrefix + "203.0.113.11/tinfo");
            } else if (CommonConfigUtils.PT_SNMOPT.equalsIgnoreCase(
                    UniSDKShell.getPT())
                    || UniSDKShell.getExternalCdnMode() == 1) {
                // Besides the entries changed in the player section, this also moves the backup
                // bkey, tpt, redirect, stun and punch addresses onto their primary hosts.
                httpproxyConfig.put("time_cgi_host_bk", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/checktime");
                httpproxyConfig.put("vkey_cgi_host_bk", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvkey");
                httpproxyConfig.put("bkey_cgi_host_bk", httpPrefix + "vv.play." + LICENSE_HOST_SUFFIX + "/getvbkey");

                httpproxyConfig.put("tpt_server_address_bk", httpPrefix + "downloadtpt." + "play." + LICENSE_HOST_SUFFIX);
                httpproxyConfig.put("redirect_server_address_bk", httpPrefix + "ps-p2p." + "play." + LICENSE_HOST_SUFFIX);
                httpproxyConfig.put("stun_server_address_bk", httpPrefix + "stun." + "play." + LICENSE_HOST_SUFFIX);
                httpproxyConfig.put("punch_server_address_bk", httpPrefix + "punch-p2p." + "play." + LICENSE_HOST_SUFFIX);
                httpproxyConfig.put("mdevstat_address_bk", "mdevstat" + ".play." + LICENSE_HOST_SUFFIX);

                httpproxyConfig.put("vinfo_cgi_host", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
                httpproxyConfig.put("vinfo_cgi_host_bk", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
                httpproxyConfig.put("open_vinfo_cgi_host", httpPrefix + "sv-video.play." + LICENSE_HOST_SUFFIX + "/tinfo");
            }
            JSONObject ckeyConfig = new JSONObject();
            ckeyConfig.put("rlog", "rlog-video.conn." + LICENSE_HOST_SUFFIX);
            ckeyConfig.put("rlog_bk", "bkrlog-video.conn." + LICENSE_HOST_SUFFIX);
            // Ports are stored as JSON numbers, not strings.
            ckeyConfig.put("port", 9917);
            ckeyConfig.put("port_bk", 9918);
            // This check is not gated by test mode, so in SNMOPT or external-CDN mode the backup
            // rlog host and port always match the primary ones.
            if (CommonConfigUtils.PT_SNMOPT.equalsIgnoreCase(
                    UniSDKShell.getPT())
                    || UniSDKShell.getExternalCdnMode() == 1) {
                ckeyConfig.put("rlog_bk", "rlog-video.conn." + LICENSE_HOST_SUFFIX);
                ckeyConfig.put("port_bk", 9917);
            }
            // The sections are attached only after all three have been built. If any put throws
            // first, the caller gets an empty object, and addConfigHost then finds no sections to
            // merge into.
            allHostConfig.put("player_host_config", playHostConfig);
            allHostConfig.put("httpproxy_config", httpproxyConfig);
            allHostConfig.put("ckey_config", ckeyConfig);
        } catch (Exception e) {
            TVCommonLog.e("CommonLicenseHostMng", "getLicenseHost, ex: " + e.toString());
        }
        return allHostConfig;
    }
}
