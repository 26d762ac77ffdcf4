package com.tencent.ktsdk.common.devicefunction;

import static com.tencent.ktsdk.report.ReportTestEnv.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonFunctionCfg;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.report.ReportTestEnv;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the device functions fetched at start reach their readers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionJobTest {
    @After
    public void tearDown() {
        ReportTestEnv.stop();
    }

    @Test
    public void storedFunctionsReachPlaySpeedAndPreloadHdcp() {
        StandInServer server = ReportTestEnv.start();
        await("functions", () -> "1".equals(CommonShellAPI.getStringForKey("is_support_hdcp", ""))
                && CommonShellAPI.getIntForKey("is_support_4k", -1) == 1);
        assertEquals("json", server.requests("/i-tvbin/user_info/get_apk_functions").get(0).param("format"));
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());

        StandInServer.Account qq = server.account("qq");
        PreloadInterface.VideoInfo video = new PreloadInterface.VideoInfo();
        video.vid = server.item(false).vid;
        PreloadInterface.AccountInfo account = new PreloadInterface.AccountInfo();
        account.ktLogin = "qq";
        account.openId = qq.openid;
        account.accessToken = qq.accessToken;
        int id = TvTencentSdk.getInstance().getPreloadObj().addPreloadTask(video, account,
                PreloadInterface.PRELOAD_TASK_TPYE.PRELOAD_TYPE_DEFAULT);
        assertEquals("1", TVKFactoryManager.getPlayManager().getPreloadTask(id).getVideoInfo()
                .getExtraRequestParamsMap().get("hdcp"));
    }
}
