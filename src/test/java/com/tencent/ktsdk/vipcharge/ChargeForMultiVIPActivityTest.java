/*
 * Checks the SDK's pay and web pages under Robolectric. startVipCharge and startWebActivity must
 * start ChargeForMultiVIPActivity, which is then built from the started intent, and its WebView's
 * last loaded url is checked. For the pay page the JS bridge is also called directly for user
 * info, QUA and closing. Each test starts its own server and shuts it down afterwards.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pay and web pages. */
@RunWith(RobolectricTestRunner.class)
public class ChargeForMultiVIPActivityTest {
    private StandInServer server;
    private Application app;
    private VipchargeInterface vip;

    @Before
    public void setUp() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        UniSDKShell.init(app, server.sdkParams());
        vip = TvTencentSdk.getInstance().getVipchargeObj();
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    private ChargeForMultiVIPActivity open() {
        // Takes the next intent the app started, so each start call is matched by one open(); it
        // fails if that intent targets another activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargeForMultiVIPActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChargeForMultiVIPActivity.class, intent).setup().get();
    }

    private static String loaded(ChargeForMultiVIPActivity activity) {
        // The shadow remembers the last url loaded into the activity's mWebView.
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void payPageLoadsUrlFromExtrasAndBridgeAnswers() throws Exception {
        // Arguments map into the query: 7 to from, 3 to vipbid, cid "c 1" form-encoded as c+1,
        // null to an empty pid, m1 to mid, and the map's pay option to pay_option; month=1 is not
        // among the arguments.
        vip.startVipCharge(app, 7, 3, "c 1", "v1", null, "m1",
                Collections.singletonMap(VipchargeInstance.PAY_PARAM_PAY_OPTION, "opt"));
        ChargeForMultiVIPActivity activity = open();
        String url = loaded(activity);
        // Only the prefix is checked, so the url may carry more parameters after these.
        assertTrue(url, url.startsWith("http://" + VipchargeUrls.getLicenseDomain()
                + "/i-tvbin/tpl?proj=ktsdk&page=pay&from=7&vipbid=3&month=1&cid=c+1&vid=v1&pid=&mid=m1&pay_option=opt&"));

        // The object registered under JS_INTERFACE_NAME; each method takes a JSON string and
        // returns a JSON reply holding data or ret.
        H5JsAPITVPAIBase js = (H5JsAPITVPAIBase) shadowOf(activity.mWebView)
                .getJavascriptInterface(WebBaseActivity.JS_INTERFACE_NAME);
        JSONObject user = new JSONObject(js.getUserInfo("{}")).getJSONObject("data");
        assertEquals(1, user.getInt("state"));
        JSONObject qua = new JSONObject(js.getQUA("{}")).getJSONObject("data");
        assertEquals(CommonShellAPI.getEncodeQua(UniSDKShell.getPR()), qua.getString("qua"));
        // closePage answers ret 0 and finishes the activity.
        assertEquals(0, new JSONObject(js.closePage("{}")).getInt("ret"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webPageLoadsGivenUrlAndEmptyUrlStartsNothing() {
        String page = "http://" + VipchargeUrls.getLicenseDomain() + "/i-tvbin/tpl?proj=ktsdk&page=act";
        vip.startWebActivity(app, page, null);
        assertEquals(page, loaded(open()));

        // An empty url starts no activity, so no intent is queued.
        vip.startWebActivity(app, "", null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
