package com.tencent.ktsdk.common.localconfig;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static com.tencent.ktsdk.report.ReportTestEnv.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J9/J10: when the server cannot be reached, the config and device functions stored earlier are used. */
@RunWith(RobolectricTestRunner.class)
public class StoredConfigOfflineTest {
    @Test
    public void storedValuesServeWhenFetchFails() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("commoncfgmanager", Context.MODE_PRIVATE).edit()
                .putString("is_open_playspeed", "2").putString("irs_report_cfg", "{\"open_flg\":0}").commit();
        CommonSharedPreferences.setIntForKey(app, "login_check_period", 30);
        CommonSharedPreferences.setIntForKey(app, "is_support_play_speed", 1);
        StandInServer server = StandInServer.start();
        Map<String, String> params = server.sdkParams();
        server.shutdown();
        UniSDKShell.init(app, params);

        await("failed fetches", () -> logged("AllLocalConfigMng", "loadingCommonCfg fail")
                && logged("DeviceFunctionManager", "loadingCommonCfg fail"));
        assertEquals("2", AllLocalConfigMng.getCommonCfg("is_open_playspeed", ""));
        assertEquals(0, AllLocalConfigMng.getIntCommonCfgWithFlag("irs_report_cfg", "open_flg", 1));
        assertEquals(30, CommonSharedPreferences.getIntForKey(null, "login_check_period", -1));
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());
    }
}
