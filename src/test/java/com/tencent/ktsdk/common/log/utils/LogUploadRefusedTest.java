/*
 * Checks that a manual log upload refused by the StandInServer reaches the listener as FALSE. The
 * server is told to fail its next upload before the upload starts, and the test then expects
 * exactly one request on the manual upload path and nothing recorded as an upload.
 */
package com.tencent.ktsdk.common.log.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A server answer with ret not 0 reaches the listener as failure. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadRefusedTest {
    private StandInServer server;

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void serverRefusalReportsFailure() throws Exception {
        server = StandInServer.start();
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        // Set before uploadUniSdkLog so that the first upload request is the one answered with
        // failure.
        server.failNextUploads(1);
        BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(2);
        TvTencentSdk.OnLogUploadListener listener = results::add;
        CommonShellAPI.uploadUniSdkLog(listener);
        // poll waits up to 20 s and returns null on timeout, which also fails the assertion, so a
        // listener that is never called is caught as well.
        assertEquals(Boolean.FALSE, results.poll(20, TimeUnit.SECONDS));
        assertEquals(1, server.requests("/client_log/client_log_upload").size());
        assertTrue(server.uploads().isEmpty());
    }
}
