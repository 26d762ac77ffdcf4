/*
 * Checks values read through CommonShellAPI after UniSDKShell.init. These are the QUA strings
 * built from the shell parameters and SMARKET, the platform id, case-insensitive SDK values, typed
 * preferences, play user info, the wx app id fallbacks and the player host config from
 * CommonLicenseHostMng. setUp starts a StandInServer and keeps its parameter map, which a test may
 * edit before it calls init itself. tearDown shuts the server down.
 */
package com.tencent.ktsdk.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.vipcharge.VipchargeUrls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Map;

/**
 * The CommonShellAPI facade over the shell's values.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonShellAPITest {
    private StandInServer server;
    private Map<String, String> params;

    @Before
    public void setUp() {
        server = StandInServer.start();
        params = server.sdkParams();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void quaFollowsTheShellValues() throws Exception {
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);

        // The argument is placed as PR right after QV=1; the other asserted fields stay the same
        // for any argument.
        String qua = CommonShellAPI.getQua("KIDS");
        assertTrue(qua, qua.startsWith("QV=1&PR=KIDS&PT=VIDEO&CHID=10009&"));
        assertTrue(qua, qua.contains("&PluginInfo=5.0.1.1_3011"));
        // An empty product name gives the same QUA as VIDEO, so VIDEO acts as the default PR
        // value.
        assertEquals(CommonShellAPI.getQua(""), CommonShellAPI.getQua("VIDEO"));
        // getEncodeQua returns the QUA URL-encoded, so decoding it must give back the same prefix.
        String encoded = URLDecoder.decode(CommonShellAPI.getEncodeQua("KIDS"), "UTF-8");
        assertTrue(encoded, encoded.startsWith("QV=1&PR=KIDS&PT=VIDEO&CHID=10009&"));
        String plugin = URLDecoder.decode(CommonShellAPI.getPluginUpgradeQua(), "UTF-8");
        assertTrue(plugin, plugin.contains("&VN=5.0.1&VN_CODE=3011&") && plugin.contains("&VN_BUILD=1&"));

        // SMARKET is added to the QUA once set, and replaced when it changes.
        CommonShellAPI.setValue2Sdk("smarket", "m1");
        assertTrue(CommonShellAPI.getQua("KIDS").endsWith("&SMARKET=m1"));
        CommonShellAPI.setValue2Sdk("SMARKET", "m2");
        String merged = CommonShellAPI.getQua("KIDS");
        assertTrue(merged.endsWith("&SMARKET=m2") && !merged.contains("m1"));
    }

    @Test
    public void platformValuesAndPlayUserInfo() {
        // No key is verified, so the platform stored by an earlier run stays in use.
        RuntimeEnvironment.getApplication().getSharedPreferences("ktsdk_common_sp", Context.MODE_PRIVATE)
                .edit().putString("box_platform_id", "stored_pf").commit();
        // The preference has to be written before init, which reads it during start-up.
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);
        assertEquals("stored_pf", CommonShellAPI.getPlatformId());
        CommonShellAPI.setPlatform("pf_7");
        // An empty platform is ignored, so pf_7 stays, and it is also what box_platform_id and the
        // SDK info map report.
        CommonShellAPI.setPlatform("");
        assertEquals("pf_7", CommonShellAPI.getPlatformId());
        assertEquals("pf_7", CommonShellAPI.getStringForKey("box_platform_id", ""));
        assertEquals("pf_7", CommonShellAPI.getSDKInfo().get("platform"));
        assertEquals("2", CommonShellAPI.getSDKInfo().get("pay_level"));

        CommonShellAPI.setValue2Sdk("Some_Key", "v1");
        // Keys are compared without regard to case, and an absent key reads as the empty string,
        // not null.
        assertEquals("v1", CommonShellAPI.getValueFromSdk("SOME_KEY"));
        assertEquals("", CommonShellAPI.getValueFromSdk("absent"));

        CommonShellAPI.setIntForKey("k_int", 7);
        CommonShellAPI.setBoolForKey("k_bool", true);
        // Reading through CommonSharedPreferences with the shell's context shows that setIntForKey
        // writes to the same store.
        assertEquals(7, CommonSharedPreferences.getIntForKey(UniSDKShell.getContext(), "k_int", 0));
        assertTrue(CommonShellAPI.getBoolForKey("k_bool", false));
        // An absent key gives back the supplied default.
        assertEquals(3, CommonShellAPI.getIntForKey("absent", 3));

        CommonShellAPI.setPlayKtLogin("wx");
        // A null open id is stored as the empty string.
        CommonShellAPI.setPlayOpenId(null);
        assertEquals("wx", CommonShellAPI.getPlayKtLogin());
        assertEquals("", CommonShellAPI.getPlayOpenId());
        // clearPlayUserInfo resets the play login to the empty string.
        CommonShellAPI.clearPlayUserInfo();
        assertEquals("", CommonShellAPI.getPlayKtLogin());

        // The shell's wx app id comes before the stored one.
        CommonShellAPI.setStringForKey("wxappid", "wx_stored");
        assertEquals("wx00000000standin", CommonShellAPI.getWXAppid());
    }

    @Test
    public void wxAppidFallbacksAndPlayerHostConfig() throws Exception {
        // Without wx_appid in the parameters, getWXAppid uses a stored wxappid if there is one,
        // and otherwise VipchargeUrls.wxAppId.
        params.remove("wx_appid");
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);
        assertEquals(VipchargeUrls.wxAppId, CommonShellAPI.getWXAppid());
        CommonShellAPI.setStringForKey("wxappid", "wx_stored");
        assertEquals("wx_stored", CommonShellAPI.getWXAppid());

        // The current grant's config points at the licensehost-d hosts and carries ckey port 9917.
        String grant = CommonLicenseHostMng.getInstance().getGrant();
        JSONObject plain = new JSONObject(CommonLicenseHostMng.getPlayerHostConfig(grant));
        assertEquals("http://vv.play.licensehost-d.example/getvinfo",
                plain.getJSONObject("player_host_config").getString("vinfo_cgi_host"));
        assertEquals(9917, plain.getJSONObject("ckey_config").getInt("port"));
        // Another grant's config names that grant's hosts only.
        JSONObject cibn = new JSONObject(CommonLicenseHostMng.getPlayerHostConfig("CIBN"));
        // For CIBN, both sections carry the same licensehost-b vinfo host.
        for (String section : new String[]{"player_host_config", "httpproxy_config"}) {
            assertEquals("http://vv.play.licensehost-b.example/getvinfo",
                    cibn.getJSONObject(section).getString("vinfo_cgi_host"));
        }

        // A local player_sdk_config overrides keys of its sections and adds new ones.
        RuntimeEnvironment.getApplication().getSharedPreferences("commoncfgmanager", Context.MODE_PRIVATE)
                .edit().putString("player_sdk_config", "{\"player_host_config\":{\"vinfo_cgi_host\":"
                        + "\"http://v.local.example/getvinfo\",\"extra_host\":\"x.local.example\"}}").commit();
        // The local override is picked up without another init. Only player_host_config holds it,
        // so httpproxy_config gets no local value.
        JSONObject merged = new JSONObject(CommonLicenseHostMng.getPlayerHostConfig(grant));
        JSONObject host = merged.getJSONObject("player_host_config");
        assertEquals("http://v.local.example/getvinfo", host.getString("vinfo_cgi_host"));
        assertEquals("x.local.example", host.getString("extra_host"));
        assertFalse(merged.getJSONObject("httpproxy_config").toString().contains("local"));
    }
}
