package com.tencent.ktsdk.common.localconfig;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static com.tencent.ktsdk.report.ReportTestEnv.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.report.IRSIVTDataReport;
import com.tencent.ktsdk.report.ReportTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Offline: stored config and functions are used; IRS off queues nothing. */
@RunWith(RobolectricTestRunner.class)
public class StoredConfigOfflineTest {
    @Test
    public void storedValuesServeWhenFetchFails() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeded in commoncfgmanager before init, so the start-up load finds these values when the
        // fetch fails.
        app.getSharedPreferences("commoncfgmanager", 0).edit().putString("is_open_playspeed", "2")
                .putString("irs_report_cfg", "{\"open_flg\":0}").commit();
        CommonSharedPreferences.setIntForKey(app, "login_check_period", 30);
        CommonSharedPreferences.setIntForKey(app, "is_support_play_speed", 1);
        // Starting and then shutting the server gives parameters naming a server that no longer
        // listens, so every fetch fails.
        StandInServer server = StandInServer.start();
        server.shutdown();
        UniSDKShell.init(app, server.sdkParams());

        // Waits for both failure log lines, so the checks below run after the fetch attempts
        // rather than before them.
        await("failures", () -> !lines("AllLocalConfigMng", "loadingCommonCfg fail").isEmpty()
                && !lines("DeviceFunctionManager", "loadingCommonCfg fail").isEmpty());
        assertEquals("2", AllLocalConfigMng.getCommonCfg("is_open_playspeed", ""));
        assertEquals(30, CommonSharedPreferences.getIntForKey(null, "login_check_period", -1));
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());
        IRSIVTDataReport.getInstance().reportIRSStartPlayer("v1", "c1", 1, 2);
        // The 500 ms pause gives any queued report time to be kept before irsKept is read.
        ReportTestEnv.sleep(500);
        assertEquals("", ReportTestEnv.irsKept());
    }
}
