/*
 * Starts the SDK once against a StandInServer with server_env set to prerelease and checks the
 * effects of init: what is set on the caller's thread before init returns, then what the two pool
 * branches finish later, and last that TvTencentSdk and its module getters return the same objects
 * on every call. The synchronous checks come first and need no waiting; the later ones poll with
 * waitFor.
 */
package com.tencent.ktsdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.ktsdk.crashreport.CrashReport;
import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonNetworkSetting;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.ExceptionHandler;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start runs every init step and hands out the module objects.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void initRunsEveryStepAndHandsOutTheSameModules() {
        server = StandInServer.start();
        Map<String, String> params = server.sdkParams();
        // prerelease chooses the license domain prefix checked below.
        params.put("server_env", "prerelease");
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);

        // Caller's thread: proxy, config domain, crash handler.
        assertTrue(CommonNetworkSetting.isProxyMode());
        assertEquals("SARFT", CommonLicenseHostMng.getInstance().getGrant());
        // Prerelease takes "2.", a switch to test rebuilds with "1.", release keeps the cache.
        assertEquals("2.tv.licensehost-d.example", CommonShellAPI.getLicenseDomain());
        // mSverEnv is a static field set directly, so every later call in this test sees the new
        // environment.
        UniSDKShell.mSverEnv = UniSDKShell.SERVER_ENV.SERVER_ENV_TEST;
        assertEquals("1.tv.licensehost-d.example", CommonShellAPI.getLicenseDomain());
        UniSDKShell.mSverEnv = UniSDKShell.SERVER_ENV.SERVER_ENV_RELEASE;
        assertEquals("1.tv.licensehost-d.example", CommonShellAPI.getLicenseDomain());
        // init installs ExceptionHandler as the default uncaught exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);

        // Both pool branches: the guid came over the TLS proxy, the config over the plain one,
        // and the crash report step ran at the end of the Beacon branch.
        assertTrue(waitFor(() -> !CommonShellAPI.getGuid().isEmpty()));
        assertFalse(server.requests("/pivos-tvbin/auth/get_guid").isEmpty());
        assertTrue(waitFor(() -> !server.requests("/i-tvbin/cfg/get_cfg").isEmpty()));
        assertTrue(waitFor(CrashReport::isInited));

        // Each getter is called twice and must return the same object both times.
        TvTencentSdk sdk = TvTencentSdk.getInstance();
        assertSame(sdk, TvTencentSdk.getInstance());
        assertSame(sdk.getVipchargeObj(), sdk.getVipchargeObj());
        assertSame(sdk.getQueryInfoObj(), sdk.getQueryInfoObj());
        assertSame(sdk.getPreloadObj(), sdk.getPreloadObj());
        assertSame(sdk.getReportObj(), sdk.getReportObj());
    }

    /**
     * Polls with 50 ms sleeps for up to 15 s and does not idle the main looper, so it waits on
     * work done on other threads; it returns false on timeout or interrupt and leaves the caller
     * to assert.
     */
    private static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
