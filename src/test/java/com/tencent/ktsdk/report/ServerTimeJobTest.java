package com.tencent.ktsdk.report;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static com.tencent.ktsdk.report.ReportTestEnv.stat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.standin.StandInServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** J11: server time, client ip, ip detail, and the foreground-app report that follows. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeJobTest {
    @After
    public void tearDown() {
        ReportTestEnv.stop();
    }

    @Test
    public void serverTimeIpAndForegroundReport() {
        StandInServer server = ReportTestEnv.start();
        ServerTimeHelper helper = ServerTimeHelper.getInstance();
        await("server time", () -> helper.getServerTime() != 0);
        assertTrue(Math.abs(server.serverTimeSec() - helper.getServerTime()) <= 5);
        assertEquals("203.0.113.7", CommonSharedPreferences.getStringForKey(null, "client_ip", ""));

        await("foreground report", () -> !stat(AppReportManager.EVENT_FOREGROUND_APP).isEmpty());
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(helper.getServerTime() * 1000));
        String line = stat(AppReportManager.EVENT_FOREGROUND_APP).get(0);
        assertTrue(line, line.contains("live_time=0,") && line.contains("date=" + day));
        // One report span (5 min) later the app has 5 minutes in front.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        await("second report", () -> stat(AppReportManager.EVENT_FOREGROUND_APP).size() == 2);
        assertTrue(stat(AppReportManager.EVENT_FOREGROUND_APP).get(1).contains("live_time=5,"));

        helper.fetchServerTime("198.51.100.9");
        await("ip detail", () -> CommonSharedPreferences.getStringForKey(null, "wan_ip_info", "").contains("198.51.100.9"));
        assertEquals("[203.0.113.7-stand-in netCNGuangdongShenzhen],[198.51.100.9-stand-in netCNGuangdongShenzhen]",
                CommonSharedPreferences.getStringForKey(null, "wan_ip_info", ""));
    }
}
