/*
 * Exercises the preload object from TvTencentSdk against the player's play manager from
 * TVKFactoryManager: building preload tasks from video and account info, stopping earlier tasks,
 * matching a task when the player opens, app front and back notices, clearing charge info, and
 * player init. The StandInServer is started once for the class and the SDK is initialised before
 * each test; setUp then waits until the is_support_hdcp setting is 1, which the hdcp request
 * parameter is expected to match. Tests read task state through pm, and setCreateTime shifts the
 * last task's createTime by reflection to test the freshness window.
 */
package com.tencent.ktsdk.preload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.AccountInfo;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.PRELOAD_TASK_TPYE;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface.VideoInfo;
import com.tencent.ktsdk.mediaplayer.PlayerVersion;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.TVKSDKMgr;

import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Preload tasks, player notices and player init. */
@RunWith(RobolectricTestRunner.class)
public class PreloadInstanceTest {
    /** One server per class: the SDK builds its http clients once, with the first proxy settings. */
    private static StandInServer server;
    private PreloadInterface preload;
    /**
     * The player's play manager; tasks are looked up in it by the ids addPreloadTask returns.
     */
    private final TVKFactoryManager.PlayManager pm = TVKFactoryManager.getPlayManager();

    @Before
    public void setUp() throws Exception {
        // Starts the server only for the first test; later tests reuse it, and init runs again
        // before each test with the same parameters.
        if (server == null) {
            server = StandInServer.start();
        }
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        // Up to 300 rounds of 100 ms, about 30 s, idling the main looper; unlike the other waits
        // it does not fail on timeout, so a missing setting shows up later as a failed hdcp
        // assertion.
        for (int i = 0; i < 300 && !"1".equals(CommonShellAPI.getStringForKey("is_support_hdcp", "")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        preload = TvTencentSdk.getInstance().getPreloadObj();
    }

    @AfterClass
    public static void tearDown() {
        server.shutdown();
    }

    /**
     * Every video spans positions 10 to 20, so a task built from it has endPos 20.
     */
    private static VideoInfo video(String vid, String def) {
        VideoInfo v = new VideoInfo();
        v.vid = vid;
        v.vidDef = def;
        v.startPos = 10;
        v.endPos = 20;
        return v;
    }

    /**
     * Builds a vu login; an empty session makes addPreloadTask return -1, as badInputGivesMinusOne
     * shows.
     */
    private static AccountInfo vu(String user, String session) {
        AccountInfo a = new AccountInfo();
        a.ktLogin = "vu";
        a.vuserid = user;
        a.vuSession = session;
        return a;
    }

    private boolean active(int id) {
        return pm.getPreloadTask(id).isActive();
    }

    @Test
    public void preloadNoticesAndPlayerInitReachThePlayer() throws Exception {
        // A default task with a vu account: the cookie joins vuserid, vusession and main_login, in
        // that order.
        int id = preload.addPreloadTask(video("vid1", "shd"), vu("u1", "s1"), PRELOAD_TASK_TPYE.PRELOAD_TYPE_DEFAULT);
        assertTrue(id > 0);
        TVKFactoryManager.PreloadTask task = pm.getPreloadTask(id);
        assertEquals("vuserid=u1;vusession=s1;main_login=vu", task.getCookie());
        // The open API array holds two empty entries, then the SDK appid, then qzone.
        assertArrayEquals(new String[]{"", "", UniSDKShell.getAppid(), "qzone"}, task.getOpenApi());
        assertEquals("vuserid=u1;vusession=s1;main_login=vu", task.getUserInfo().getLoginCookie());
        assertEquals("shd", task.getDefinition());
        assertEquals(20, task.getEndPos());
        // This default task with definition shd gets play_task_type 4 and defnsrc 3; the next-vid
        // task with auto below gets 5 and 1.
        assertEquals("4", task.getVideoInfo().getConfigMap().get("play_task_type"));
        Map<String, String> params = task.getVideoInfo().getExtraRequestParamsMap();
        assertEquals("3", params.get("defnsrc"));
        assertEquals("" + PlayerVersion.getIncVer(), params.get("incver"));
        assertEquals("1", params.get("hdcp"));
        assertEquals(CommonShellAPI.getQua(""), params.get("Q-UA"));

        // Adding a task with no account gives it an empty cookie and stops the earlier task.
        int next = preload.addPreloadTask(video("vid2", "auto"), null, PRELOAD_TASK_TPYE.PRELOAD_TYPE_NEXTVID_PREPARE);
        assertTrue(next > id);
        assertFalse(active(id));
        assertEquals("5", pm.getPreloadTask(next).getVideoInfo().getConfigMap().get("play_task_type"));
        assertEquals("1", pm.getPreloadTask(next).getVideoInfo().getExtraRequestParamsMap().get("defnsrc"));
        assertEquals("", pm.getPreloadTask(next).getCookie());

        CommonShellAPI.notifyAppToBack();
        assertFalse(pm.isAppInFront());
        CommonShellAPI.notifyAppToFront();
        assertTrue(pm.isAppInFront());
        // Compared with the count taken just before the call, not with a fixed number.
        int cleared = pm.getClearChargeCount();
        preload.clearPleloadChargeVideoInfo();
        assertEquals(cleared + 1, pm.getClearChargeCount());

        // After initPlayerSdk the player's host config must equal the one built for the SARFT
        // grant, and its vinfo cgi host must be the play address checked here.
        assertTrue(CommonShellAPI.initPlayerSdk());
        JSONObject hosts = new JSONObject(TVKSDKMgr.getHostConfig());
        assertEquals("http://vv.play.licensehost-d.example/getvinfo",
                hosts.getJSONObject("player_host_config").getString("vinfo_cgi_host"));
        assertEquals(CommonLicenseHostMng.getPlayerHostConfig("SARFT"), TVKSDKMgr.getHostConfig());
    }

    /** Bad input gives -1, but an incomplete account comes after the earlier tasks were stopped. */
    @Test
    public void badInputGivesMinusOne() {
        // A task with no account and an empty definition is accepted and stays active.
        int id = preload.addPreloadTask(video("vid1", ""), null, null);
        // An empty vid returns -1 and leaves the earlier task running.
        assertEquals(-1, preload.addPreloadTask(video("", "shd"), vu("u1", "s1"), null));
        assertTrue(active(id));
        // An empty vuSession also returns -1, but by then the earlier task has already been
        // stopped.
        assertEquals(-1, preload.addPreloadTask(video("vid2", "shd"), vu("u1", ""), null));
        assertFalse(active(id));
    }

    @Test
    public void openPlayerKeepsOnlyTheSameFreshTask() throws Exception {
        // The task's createTime is set to one second ago; opening with the vid and definition in
        // other letter case and the same account keeps it, while a different session stops it.
        int id = preload.addPreloadTask(video("vidA", "fhd"), vu("u1", "s1"), null);
        setCreateTime(System.currentTimeMillis() - 1000L);
        preload.checkPreloadOpenPlayer(video("VIDA", "FHD"), vu("u1", "s1"));
        assertTrue(active(id));
        preload.checkPreloadOpenPlayer(video("vidA", "fhd"), vu("u1", "s2"));
        assertFalse(active(id));

        id = preload.addPreloadTask(video("vidB", "fhd"), vu("u1", "s1"), null);
        // The same vid with another definition stops the task.
        preload.checkPreloadOpenPlayer(video("vidB", "shd"), vu("u1", "s1"));
        assertFalse(active(id));

        // A task with no account and no definition, opened with a null definition, is kept at
        // 1,190,000 ms old and stopped at 1,200,000 ms (20 minutes), so the freshness limit lies
        // between those two ages.
        id = preload.addPreloadTask(video("vidC", ""), null, null);
        setCreateTime(System.currentTimeMillis() - 1_190_000L);
        preload.checkPreloadOpenPlayer(video("vidC", null), null);
        assertTrue(active(id));
        setCreateTime(System.currentTimeMillis() - 20 * 60 * 1000L);
        preload.checkPreloadOpenPlayer(video("vidC", null), null);
        assertFalse(active(id));
    }

    /**
     * Reaches the task through the PreloadInstance field mLastTask, so only the most recently
     * added task is changed.
     */
    private void setCreateTime(long time) throws Exception {
        Object task = ((PreloadInstance) preload).mLastTask;
        java.lang.reflect.Field f = task.getClass().getField("createTime");
        f.setAccessible(true);
        f.setLong(task, time);
    }

    @Test
    public void updatePreloadTaskKeepsThePlayingTask() {
        // updatePreloadTask marks a vid as playing, matched without regard to letter case: after
        // VIDA is marked, adding vidB leaves vidA running; after vidB is marked, adding vidC stops
        // vidA but keeps vidB.
        int a = preload.addPreloadTask(video("vidA", ""), null, null);
        preload.updatePreloadTask("VIDA");
        int b = preload.addPreloadTask(video("vidB", ""), null, null);
        assertTrue(active(a));
        preload.updatePreloadTask("vidB");
        preload.addPreloadTask(video("vidC", ""), null, null);
        assertFalse(active(a));
        assertTrue(active(b));
    }
}
