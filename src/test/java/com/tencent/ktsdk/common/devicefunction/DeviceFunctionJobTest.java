/*
 * Checks that the device functions fetched when ReportTestEnv starts the SDK are stored and then
 * read by two consumers. One is CommonFunctionCfg.isSupportPlaySpeed; the other is the preload
 * path, which passes is_support_hdcp on as the hdcp request parameter.
 */
package com.tencent.ktsdk.common.devicefunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.report.ReportTestEnv;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device functions fetched at start reach their readers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionJobTest {
    @Test
    public void storedFunctionsReachPlaySpeedAndPreloadHdcp() {
        StandInServer server = ReportTestEnv.start();
        // Both keys are awaited because the functions arrive asynchronously; is_support_hdcp is
        // stored as a string and is_support_4k as an int.
        ReportTestEnv.await("functions", () -> "1".equals(CommonShellAPI.getStringForKey("is_support_hdcp", ""))
                && CommonShellAPI.getIntForKey("is_support_4k", -1) == 1);
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());

        PreloadInterface.VideoInfo video = new PreloadInterface.VideoInfo();
        video.vid = "v1";
        PreloadInterface.AccountInfo account = new PreloadInterface.AccountInfo();
        account.ktLogin = "qq";
        account.openId = server.account("qq").openid;
        account.accessToken = server.account("qq").accessToken;
        // The returned id looks the task up in TVKFactoryManager's play manager, whose video info
        // must hold hdcp=1 among its extra request parameters.
        int id = TvTencentSdk.getInstance().getPreloadObj().addPreloadTask(video, account, null);
        assertEquals("1", TVKFactoryManager.getPlayManager().getPreloadTask(id).getVideoInfo()
                .getExtraRequestParamsMap().get("hdcp"));
    }
}
