/*
 * Checks how the SDK treats bad config values and its report limits. A non-numeric interval is not
 * stored, a flag value that is not JSON is kept as text but read through the default, an
 * out-of-range report span falls back to 5, and a false switch stops the foreground-app report. Of
 * 1200 IRS reports kept from before start only the oldest 1000 are taken.
 */
package com.tencent.ktsdk.report;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules: bad config values, report span bounds and switch, IRS 1000-entry cap. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {
    @Test
    public void badConfigSpanBoundsAndIrsCap() throws Exception {
        // Seeds 1200 kept IRS urls, n=0 to n=1199, before the SDK starts, so they are already kept
        // when it starts.
        StringBuilder old = new StringBuilder("http://irs01.com/hvt?n=0");
        for (int i = 1; i < 1200; i++) {
            old.append(",http://irs01.com/hvt?n=").append(i);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("mta_sdk_pref", 0).edit().putString("isr_cache_data", new JSONObject().put("irs_data", old).toString()).commit();
        StandInServer server = ReportTestEnv.start("devid_app_start_check_interval", "abc", "login_check_flag",
                "{bad", "msg_report_span_cfg", "{\"time_span_min\":40,\"is_can_report\":false}");
        // guid_app_start_check_interval reaching 600 shows the config has been stored; the
        // non-numeric devid interval stays unset at -1.
        await("config", () -> CommonSharedPreferences.getIntForKey(null, "guid_app_start_check_interval", -1) == 600);
        assertEquals(-1, CommonSharedPreferences.getIntForKey(null, "devid_app_start_check_interval", -1));
        assertEquals(7200, CommonSharedPreferences.getIntForKey(null, "devid_check_interval", -1));
        assertEquals("{bad", AllLocalConfigMng.getCommonCfg("login_check_flag", ""));
        // The flag value cannot be parsed, so the lookup by flag qq returns the given default 7.
        assertEquals(7, AllLocalConfigMng.getIntCommonCfgWithFlag("login_check_flag", "qq", 7));
        // 40 is outside 4..39: 5 is used.
        assertEquals(40, CommonSharedPreferences.getIntForKey(null, "msg_report_span_cfg", -1));
        assertEquals(5, ServerTimeHelper.getInstance().getMsgReportSpan());
        // With is_can_report false the manager logs "not allowed" and no foreground event is sent.
        await("refused", () -> !ReportTestEnv.lines("AppReportManager", "not allowed").isEmpty());
        assertTrue(ReportTestEnv.stat(AppReportManager.EVENT_FOREGROUND_APP).isEmpty());

        // Of 1200 kept IRS reports the oldest 1000 are taken; one sent leaves 999.
        await("IRS", () -> server.irsReports().size() == 1);
        // Splitting the kept JSON text on commas counts the urls, since only the commas between
        // urls split it.
        await("snapshot", () -> ReportTestEnv.irsKept().split(",").length == 999);
        String[] left = new JSONObject(ReportTestEnv.irsKept()).getString("irs_data").split(",");
        // The report sent was n=0, so the rest run from n=1 to n=999; n=1000 to n=1199 are not in
        // the kept list.
        assertTrue(left[0].endsWith("?n=1") && left[998].endsWith("?n=999"));
    }
}
