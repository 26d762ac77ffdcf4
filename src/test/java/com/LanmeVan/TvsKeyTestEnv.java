/*
 * Shared setup for the TVSKey tests: it starts StandInServer and the SDK, polls a condition while
 * pumping the main looper, and provides a listener that blocks until its single callback. Tests
 * call startWithGuid, then warmAndSettle. They then slice server.ticketAttempts() from the size
 * taken after settling, so only their own attempts are counted.
 */
package com.LanmeVan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.QueryInfoInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Start, polling and a recording key listener shared by the TVSKey and query tests. */
public final class TvsKeyTestEnv {

    /** Starts the stand-in server and the SDK, and waits for the guid and its token. */
    public static StandInServer startWithGuid() {
        StandInServer server = StandInServer.start();
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        // Both values are read through CommonShellAPI and must be non-empty before the server is
        // returned; the 20 s limit in await fails the test otherwise.
        await(() -> !CommonShellAPI.getGuid().isEmpty() && !CommonShellAPI.getGuidToken().isEmpty());
        return server;
    }

    /**
     * Fetches one key so the SDK's own callers find it cached, then waits until no ticket request
     * came for 1 s, so chains started before have ended and later attempts are the test's.
     */
    public static void warmAndSettle(StandInServer server) {
        KeyListener warm = new KeyListener();
        query().getSKeyAsync(RuntimeEnvironment.getApplication(), warm);
        assertTrue(warm.await().key != null);
        // Single-element arrays let the lambda update state across polls. seen starts at -1, which
        // no size equals, so the first poll stamps quietSince, and each change of the count
        // restarts the 1 s window. Example: counts 3, 4, 4, … at 50 ms polls return true only once
        // 4 has held for over a second.
        int[] seen = {-1};
        long[] quietSince = {0};
        await(() -> {
            int now = server.ticketAttempts().size();
            if (now != seen[0]) {
                seen[0] = now;
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 1000;
        });
    }

    public static QueryInfoInterface query() {
        return TvTencentSdk.getInstance().getQueryInfoObj();
    }

    /** Polls (idling the main looper) for up to 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Each round idles the main looper so callbacks posted there run, then sleeps 50 ms; on
        // timeout, fail throws AssertionError and ends the loop.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(50);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so a caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Records the one callback a request brings. */
    public static final class KeyListener implements QueryInfoInterface.OnTVSKeyListener {
        /**
         * A count of one: whichever callback comes first releases await, and a second callback
         * does not block.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The fields are volatile because callbacks run on SDK threads while the test thread reads
         * them after await. On failure key stays null; on success code stays 0.
         */
        public volatile String key;
        public volatile int expires;
        public volatile int code;

        @Override
        public void OnTVSKeySuccess(String key, int expires) {
            this.key = key;
            this.expires = expires;
            done.countDown();
        }

        @Override
        public void OnTVSKeyFaile(int code, String msg) {
            this.code = code;
            done.countDown();
        }

        public KeyListener await() {
            try {
                // Fails the test if neither callback arrives within 20 s.
                assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                fail("interrupted");
            }
            return this;
        }
    }
}
