/*
 * Drives the SDK's login page end to end under Robolectric. setUp starts a StandInServer,
 * initialises UniSDKShell with its parameters, waits for a guid, and registers an observer that
 * records every VipchargeState. The single test opens LoginActivity through startLogin and checks
 * the URL it loads. It then calls the page's JavaScript bridge (onlogin, setInfo, getInfo) with
 * crafted JSON and checks the recorded states, the stored account and whether the activity is
 * finishing. The steps depend on each other, because each assertion reads the state recorded last.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login page and its bridge. Static SDK state: one test per class. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * A fresh server is started for each test in setUp and shut down in tearDown.
     */
    private StandInServer server;
    private Application app;
    /**
     * Every notification in arrival order, kept as {state, first extra argument}; for failures
     * that argument is the error code.
     */
    private final List<Object[]> states = new ArrayList<>();
    /**
     * p2 and p3 are ignored; only the state and its first argument are kept.
     */
    private final VipchargeInterface.VipchargeObserver observer = (s, p1, p2, p3) -> states.add(new Object[]{s, p1});

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // The loop below waits for the guid that becomes available after this call; the login URL
        // later embeds that guid as tvid.
        UniSDKShell.init(app, server.sdkParams());
        // Runs at most 300 rounds of draining the main looper and sleeping 100 ms, about 30
        // seconds. If no guid arrives, the loop simply ends, and the assertFalse on the guid in
        // the test fails instead of hanging.
        for (int i = 0; i < 300 && CommonShellAPI.getGuid().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        TvTencentSdk.getInstance().getVipchargeObj().getVipchargeObservable().registerObserver(observer);
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /** Starts the login page the way the SDK does and returns the created activity. */
    private LoginActivity startLogin() {
        TvTencentSdk.getInstance().getVipchargeObj().startLogin(app);
        // Robolectric records a started Intent instead of launching it, so the test takes the
        // Intent from the shadow application and builds the activity itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its web view has already
        // loaded the page when this returns.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static H5JsAPITVPAIBase bridge(LoginActivity activity) {
        // Returns the object the activity registered on its web view under JS_INTERFACE_NAME; the
        // cast fails if that object is not an H5JsAPITVPAIBase.
        return (H5JsAPITVPAIBase) shadowOf(activity.mWebView).getJavascriptInterface(WebBaseActivity.JS_INTERFACE_NAME);
    }

    private Object[] lastState() {
        // Throws IndexOutOfBoundsException if no state has been recorded yet.
        return states.get(states.size() - 1);
    }

    @Test
    public void loginPageLoadsUrlAndBridgeSavesAccounts() throws Exception {
        LoginActivity activity = startLogin();
        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        // The page must come over plain http from the license domain plus the login path, with
        // from=100 directly after that path.
        assertTrue(url, url.startsWith("http://" + VipchargeUrls.getLicenseDomain() + LoginPageConfig.getLoginPath() + "&from=100"));
        assertTrue(url.contains("licensehost-d.example"));
        // The '&' on both sides keeps a guid that is only a prefix of the sent value from
        // matching.
        assertTrue(url, url.contains("&tvid=" + CommonShellAPI.getGuid() + "&"));
        // Checked separately because an empty guid would still pass the check above as "&tvid=&".
        assertFalse(CommonShellAPI.getGuid().isEmpty());
        assertTrue(url.contains("&appid=" + UniSDKShell.getAppid()));
        // width > 0 keeps a 0x0 page from passing trivially.
        assertTrue(activity.width > 0 && url.contains("&width=" + activity.width + "&height=" + activity.height));
        H5JsAPITVPAIBase js = bridge(activity);

        // A JSON missing a field (loginMode) fails with 132 and saves nothing.
        js.onlogin("{\"face\":\"f\",\"nick\":\"n\",\"openid\":\"o1\",\"token\":\"t\",\"thdAccountName\":\"a\",\"thdAccountId\":\"i\"}");
        assertEquals(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, lastState()[0]);
        assertEquals(132, lastState()[1]);
        // An empty nick fails with 131 and is not also reported as a login.
        int failed = states.size();
        js.onlogin("{\"face\":\"f\",\"nick\":\"\",\"openid\":\"o0\",\"token\":\"t\",\"loginMode\":0,\"thdAccountName\":\"a\",\"thdAccountId\":\"i\"}");
        assertEquals(131, lastState()[1]);
        assertEquals(failed + 1, states.size());
        // A failed login leaves the page open for another attempt.
        assertFalse(activity.isFinishing());

        // Same fields as the 132 case plus loginMode, so that field alone separates failure from
        // success.
        js.onlogin("{\"face\":\"f\",\"nick\":\"n\",\"openid\":\"o1\",\"token\":\"t\",\"loginMode\":0,\"thdAccountName\":\"a\",\"thdAccountId\":\"i\"}");
        assertEquals(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, lastState()[0]);
        assertEquals("o1", AccountDBHelper.getInstance().getAccountInfoByDB().openId);
        // A successful login closes the page.
        assertTrue(activity.isFinishing());

        // A wx account for another wx appid is refused with -1.
        int before = states.size();
        // Prefixing "other" guarantees this appid differs from the SDK's wx appid.
        String bad = js.setInfo("{\"key\":\"login\",\"value\":{\"kt_login\":\"wx\",\"openid\":\"w2\",\"appid\":\"other" + UniSDKShell.getWxAppId() + "\"}}");
        assertEquals(-1, new JSONObject(bad).getInt("ret"));
        assertEquals(131, lastState()[1]);
        // The refused account yields exactly one state, the 131 failure.
        assertEquals(before + 1, states.size());

        js.setInfo("{\"key\":\"login\",\"value\":{\"kt_login\":\"wx\",\"openid\":\"w1\",\"nick\":\"nw\",\"appid\":\"" + UniSDKShell.getWxAppId() + "\"}}");
        assertEquals(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, lastState()[0]);
        // getInfo reads back what setInfo stored under the login key; openid is written but read
        // back as open_id.
        JSONObject value = new JSONObject(js.getInfo("{\"key\":\"login\"}")).getJSONObject("data").getJSONObject("value");
        assertEquals("wx", value.getString("kt_login"));
        assertEquals("w1", value.getString("open_id"));
        assertTrue(value.getBoolean("is_login"));

        // Leaving a fresh login page before any login reports 133.
        LoginActivity second = startLogin();
        second.onBackPressed();
        assertEquals(VipchargeInterface.VipchargeState.ON_LOGIN_FAIL, lastState()[0]);
        assertEquals(133, lastState()[1]);
        assertTrue(second.isFinishing());
    }
}
