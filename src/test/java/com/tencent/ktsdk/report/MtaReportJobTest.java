/*
 * Checks the stat events the SDK emits, read back from the StatService log tag. Once guid and
 * device id are known, every event line must carry guid, kt_login, tv_devid and the QUA, and must
 * never contain the access token. Events come from mtaReport JSON, from the area load and from a
 * plugin-upgrade report, and a JSON without event_id must produce no line.
 */
package com.tencent.ktsdk.report;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static com.tencent.ktsdk.report.ReportTestEnv.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.ReportInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Stat events carry account, guid, devid and QUA; no event_id, no event. */
@RunWith(RobolectricTestRunner.class)
public class MtaReportJobTest {
    @Test
    public void eventsCarryCommonProperties() {
        StandInServer.Account qq = ReportTestEnv.start().account("qq");
        TvDevIdManager devIds = TvDevIdManager.getInstance();
        await("ids", () -> !CommonShellAPI.getGuid().isEmpty() && !devIds.getTvDevIdComDevId().isEmpty());
        // Moving the clock a second on each poll makes the delayed device-info event due; exactly
        // one must be sent.
        await("device", () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return stat(GuidDataManager.EVENT_DEVICE_INFO).size() == 1;
        });
        assertTrue(stat(GuidDataManager.EVENT_DEVICE_INFO).get(0).contains("guid=" + CommonShellAPI.getGuid()));
        // Login and token are set before the events, so each line can carry kt_login=qq while the
        // token itself stays out.
        CommonShellAPI.setPlayKtLogin("qq");
        CommonShellAPI.setPlayAccessToken(qq.accessToken);

        ReportInterface report = TvTencentSdk.getInstance().getReportObj();
        // event_type 1 and 2 on ev_play yield a begin and an end line, type 3 a single ev_kv line,
        // and the last JSON has no event_id, so it yields none.
        report.mtaReport("{\"event_type\":1,\"event_id\":\"ev_play\",\"data\":{\"k\":\"v\"}}");
        report.mtaReport("{\"event_type\":2,\"event_id\":\"ev_play\"}");
        report.mtaReport("{\"event_type\":3,\"event_id\":\"ev_kv\"}");
        report.mtaReport("{\"event_type\":3,\"data\":{\"k\":\"v\"}}");
        CommonShellAPI.InitTxVideoArea();
        CommonShellAPI.reportPluginUpgrade(RuntimeEnvironment.getApplication(), "VIDEO", "tn1", new Properties());

        List<String> lines = new ArrayList<>();
        // The id order fixes the positions: 0 begin, 1 end, 2 ev_kv, 3 area load, 4 plugin upgrade
        // with tn=tn1, five lines in all.
        for (String id : new String[]{"ev_play", "ev_kv", "sdk_video_area_load_finished", "tv_unisdk_uastream"}) {
            lines.addAll(stat(id));
        }
        assertEquals(5, lines.size());
        // stat("") matches lines with an empty id, which catches the JSON without event_id if it
        // were sent anyway.
        assertTrue(stat("").isEmpty());
        assertTrue(lines.get(0).startsWith("begin") && lines.get(0).contains("k=v")
                && lines.get(1).startsWith("end") && lines.get(4).contains("tn=tn1"));
        for (String line : lines) {
            assertTrue(line, line.contains("guid=" + CommonShellAPI.getGuid()) && line.contains("kt_login=qq")
                    && line.contains("tv_devid=" + devIds.getTvDevIdComDevId()) && line.contains("qua=QV=1&PR=VIDEO") && !line.contains(qq.accessToken));
        }
    }
}
