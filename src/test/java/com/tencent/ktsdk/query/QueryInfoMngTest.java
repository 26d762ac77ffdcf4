/*
 * Drives the SDK's query object against a StandInServer and checks what comes back: the virtual
 * key for an account, and the cid VIP and playable queries, both their success data and the
 * failure code each bad input yields. Every query answers through a callback, so result() passes
 * in a QueryResult listener and blocks on its latch until one of the two callbacks fires. setUp
 * re-inits the SDK before every test but reuses the one static server. networkOff() is always the
 * last step of a test, because every later query in that test would also fail with 102.
 */
package com.tencent.ktsdk.query;

import static com.LanmeVan.TvsKeyTestEnv.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.LanmeVan.TvsKeyTestEnv.KeyListener;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.QueryInfoInterface.OnQueryInfoListener;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.standin.StandInServer.Account;
import com.tencent.ktsdk.standin.StandInServer.Item;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Virtual TVSKey and the video-right queries through getQueryInfoObj(). */
@RunWith(RobolectricTestRunner.class)
public class QueryInfoMngTest {
    // one server per JVM: the SDK keeps its http clients, bound to the first proxy ports
    private static StandInServer server;
    /**
     * The Robolectric application, fetched again in each setUp and passed to every query call.
     */
    private Context app;
    /**
     * Account of login type qq from the server; its vuid, openid and access token feed every query
     * below.
     */
    private Account qq;
    /**
     * Item from server.item(true); the tests expect need_vip 1 and playable 0 for it.
     */
    private Item vipItem;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The null check makes only the first setUp start the server; later ones re-init the SDK
        // against the same params.
        if (server == null) {
            server = StandInServer.start();
        }
        UniSDKShell.init(app, server.sdkParams());
        qq = server.account("qq");
        vipItem = server.item(true);
    }

    @AfterClass
    public static void tearDown() {
        // Guards the case where no test ran setUp, so no server was ever started.
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void virtualTvsKeyOfAccountAndItsInputChecks() {
        KeyListener listener = new KeyListener();
        query().getVirtualTVSKey(app, qq.vuid, qq.openid, qq.accessToken, listener);
        listener.await();
        // The newest issued key is the one to match, since earlier tests on the shared server may
        // already have issued keys.
        List<String> issued = server.issuedSessKeys();
        assertEquals(issued.get(issued.size() - 1), listener.key);
        assertEquals(StandInServer.KEY_LIFETIME_SEC, listener.expires);

        // Input checks: a negative vuid gives code 103 and an empty access token gives 104;
        // await() returns the object whose code is read.
        KeyListener negative = new KeyListener();
        query().getVirtualTVSKey(app, -1, qq.openid, qq.accessToken, negative);
        assertEquals(103, negative.await().code);
        KeyListener noToken = new KeyListener();
        query().getVirtualTVSKey(app, qq.vuid, qq.openid, "", noToken);
        assertEquals(104, noToken.await().code);
    }

    @Test
    public void cidVipInfoBringsTheServersData() throws Exception {
        // data is the raw JSON string from OnQuerySuccess; with third argument 0 and a known cid
        // the server's record for that cid comes back.
        JSONObject data = new JSONObject(result(l -> query().QueryCidVipInfo(app, qq.accessToken, 0,
                map("cid", vipItem.cid), l)).data);
        assertEquals(vipItem.cid, data.getString("cid"));
        assertEquals(1, data.getInt("need_vip"));
    }

    @Test
    public void cidVipInfoCodes() {
        String t = qq.accessToken;
        // Each line changes one input of the good call (third argument 0, known cid, valid token):
        // third argument 2 gives 103, an empty token 104, an empty map 105, third argument 1 106,
        // an unknown cid 107.
        assertEquals(103, result(l -> query().QueryCidVipInfo(app, t, 2, map("cid", vipItem.cid), l)).code);
        assertEquals(104, result(l -> query().QueryCidVipInfo(app, "", 0, map("cid", vipItem.cid), l)).code);
        assertEquals(105, result(l -> query().QueryCidVipInfo(app, t, 0, new HashMap<>(), l)).code);
        assertEquals(106, result(l -> query().QueryCidVipInfo(app, t, 1, map("cid", vipItem.cid), l)).code);
        assertEquals(107, result(l -> query().QueryCidVipInfo(app, t, 0, map("cid", "no_such_cid"), l)).code);
        // garbleNext makes the next reply on this path unreadable, and such a reply reports 107,
        // the same code as an unknown cid.
        server.garbleNext("/i-tvbin/open/cid_vip");
        assertEquals(107, result(l -> query().QueryCidVipInfo(app, t, 0, map("cid", vipItem.cid), l)).code);
        networkOff();
        assertEquals(102, result(l -> query().QueryCidVipInfo(app, t, 0, map("cid", vipItem.cid), l)).code);
    }

    @Test
    public void playableInfoIsUnpaidForVipItem() throws Exception {
        // Two request forms: fourth argument 0 takes cid and vuid, fourth argument 1 takes vid
        // with open_accesstoken and open_openid; the second still returns the item's cid though
        // only vid was sent.
        JSONObject byVuid = new JSONObject(result(l -> query().QueryPlayableInfo(app, qq.accessToken, 0, 0,
                map("cid", vipItem.cid, "vuid", String.valueOf(qq.vuid)), l)).data);
        assertEquals(0, byVuid.getInt("playable"));
        JSONObject byOpenId = new JSONObject(result(l -> query().QueryPlayableInfo(app, qq.accessToken, 0, 1,
                map("vid", vipItem.vid, "open_accesstoken", qq.accessToken, "open_openid", qq.openid), l)).data);
        assertEquals(vipItem.cid, byOpenId.getString("cid"));
        assertEquals(0, byOpenId.getInt("playable"));
    }

    @Test
    public void playableInfoCodes() {
        String t = qq.accessToken;
        String vuid = String.valueOf(qq.vuid);
        // Third argument -1 gives 103 and 1 gives 107, fourth argument 2 gives 101, an empty token
        // 104, an empty map 105, and form 1 without open_accesstoken 106.
        assertEquals(103, result(l -> query().QueryPlayableInfo(app, t, -1, 0, map("cid", vipItem.cid, "vuid", vuid), l)).code);
        assertEquals(101, result(l -> query().QueryPlayableInfo(app, t, 0, 2, map("cid", vipItem.cid, "vuid", vuid), l)).code);
        assertEquals(104, result(l -> query().QueryPlayableInfo(app, "", 0, 0, map("cid", vipItem.cid, "vuid", vuid), l)).code);
        assertEquals(105, result(l -> query().QueryPlayableInfo(app, t, 0, 0, new HashMap<>(), l)).code);
        assertEquals(107, result(l -> query().QueryPlayableInfo(app, t, 1, 0, map("cid", vipItem.cid, "vuid", vuid), l)).code);
        assertEquals(106, result(l -> query().QueryPlayableInfo(app, t, 0, 1, map("cid", vipItem.cid, "open_openid", qq.openid), l)).code);
        assertEquals(107, result(l -> query().QueryPlayableInfo(app, t, 0, 0, map("cid", "no_such_cid", "vuid", vuid), l)).code);
        server.garbleNext("/i-tvbin/open/playable");
        assertEquals(107, result(l -> query().QueryPlayableInfo(app, t, 0, 0, map("cid", vipItem.cid, "vuid", vuid), l)).code);
        networkOff();
        assertEquals(102, result(l -> query().QueryPlayableInfo(app, t, 0, 0, map("cid", vipItem.cid, "vuid", vuid), l)).code);
    }

    /**
     * Clears the shadow ConnectivityManager's active network, so the SDK sees no connection.
     */
    private void networkOff() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException when the
     * last key looks for its value.
     */
    private static HashMap<String, String> map(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Runs the call with a fresh listener and waits up to 20 s; a missing callback fails the test.
     * On failure data stays null, and on success code stays 0.
     */
    private static QueryResult result(Consumer<QueryResult> call) {
        QueryResult result = new QueryResult();
        call.accept(result);
        try {
            assertTrue("no callback", result.done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail("interrupted");
        }
        return result;
    }

    /**
     * Records one outcome, data on success or code on failure; the fields are volatile because the
     * callback may run on another thread than the waiting test.
     */
    private static final class QueryResult implements OnQueryInfoListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String data;
        volatile int code;

        @Override
        public void OnQuerySuccess(String data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void OnQueryFailed(int code, String msg) {
            this.code = code;
            done.countDown();
        }
    }
}
