/*
 * Shared base for the device identity tests: start sets a fixed android_id, starts a StandInServer
 * and initialises the SDK; await polls a condition while running main looper tasks; stop shuts the
 * server down after each test. server is static so the static helpers and the subclasses share it;
 * each test calls start once, and stop closes whatever was last started.
 */
package com.tencent.ktsdk.common.tvid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.LanmeVan.LanmeVan;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** Start, polling and server shutdown shared by the device identity tests. */
public abstract class TvIdTestEnv {
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    public static final String GET_GUID = "/pivos-tvbin/auth/get_guid";
    /**
     * Upper bound in milliseconds, 30 s, for every await and awaitRequests in these tests.
     */
    public static final long WAIT_MS = 30000;
    public static StandInServer server;

    /**
     * Gives the device an android_id, starts the stand-in server and the SDK. With refuseTunnel
     * the https proxy is the plain one, which refuses CONNECT, so get_guid (the one https
     * request) fails.
     */
    public static StandInServer start(boolean refuseTunnel) {
        Application app = RuntimeEnvironment.getApplication();
        // Written before the SDK starts so the SDK sees this value at start; the device id tests
        // look up their issued ids on the server with ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        server = StandInServer.start();
        Map<String, String> params = server.sdkParams();
        if (refuseTunnel) {
            // Only the https proxy port is changed; the rest of sdkParams is kept as the server
            // gave it.
            params.put("proxy_port_https", String.valueOf(server.plainProxyPort()));
        }
        UniSDKShell.init(app, params);
        return server;
    }

    /**
     * The limit is wall-clock time, WAIT_MS from the call; the condition is checked before each
     * round, so a condition that is already true returns without idling.
     */
    public static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs tasks the SDK has posted to the main looper, so conditions that depend on them
            // can become true.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    public static void awaitTvsKey() {
        await("tvskey", () -> !LanmeVan.getTVSKey().isEmpty());
    }

    /**
     * Reads a string from the SDK's shared preferences with a null context, giving empty when the
     * key is absent.
     */
    public static String sp(String key) {
        return CommonSharedPreferences.getStringForKey(null, key, "");
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, so await keeps polling and still
            // ends at its deadline.
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void stop() {
        // Guards a test that failed before start ran, when no server exists.
        if (server != null) {
            server.shutdown();
        }
    }
}
