/*
 * Starts the SDK through ReportTestEnv with force_request_guid set to 1 and waits for the global
 * config fetch to finish. It then checks both sides of the result: the raw values cached in
 * AllLocalConfigMng and the typed settings written to CommonSharedPreferences.
 */
package com.tencent.ktsdk.common.localconfig;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.report.ReportTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The global config fetched at start is cached and its typed settings stored. */
@RunWith(RobolectricTestRunner.class)
public class AllLocalConfigJobTest {
    @Test
    public void serverConfigIsCachedAndTypedSettingsStored() {
        StandInServer server = ReportTestEnv.start("force_request_guid", "1");
        // guid_app_start_check_interval reaching 600 shows that the typed settings have been
        // written, and the reads below depend on that.
        await("config", () -> CommonSharedPreferences.getIntForKey(null, "guid_app_start_check_interval", -1) == 600);
        for (String name : new String[]{"p2p_max_memory", "vip_pay_config"}) {
            // The cached text must equal what the server served, even for p2p_max_memory, which is
            // also stored in a derived form.
            assertEquals(name, server.configValue(name), AllLocalConfigMng.getCommonCfg(name, ""));
        }
        assertEquals(1440, CommonSharedPreferences.getIntForKey(null, "login_check_period", -1));
        assertEquals(5, CommonSharedPreferences.getIntForKey(null, "msg_report_span_cfg", -1));
        int mem = CommonDeviceUtils.getTotalMemory();
        // The stored p2p limit is chosen from total memory, not from the raw config value: below
        // 512000 gives 30, below 716800 gives 60, below 1048576 gives 100, otherwise 200. For
        // example, 800000 gives 100.
        int p2p = mem < 512000 ? 30 : mem < 716800 ? 60 : mem < 1048576 ? 100 : 200;
        assertEquals(p2p, CommonSharedPreferences.getIntForKey(null, "p2p_max_memory", -1));
        assertTrue(CommonSharedPreferences.getBoolForKey(null, "use_httpdns", false));
        // Only checks that some value was stored.
        assertTrue(CommonSharedPreferences.getStringForKey(null, "force_request_guid", null) != null);
    }
}
