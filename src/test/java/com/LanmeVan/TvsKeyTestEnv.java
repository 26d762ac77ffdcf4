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
import com.tencent.ktsdk.standin.StandInServer.TicketAttempt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
        await(() -> !CommonShellAPI.getGuid().isEmpty() && !CommonShellAPI.getGuidToken().isEmpty());
        return server;
    }

    /**
     * Fetches one key so the SDK's own callers find it cached, then waits until every ticket chain
     * already started (its attempts share a random) has ended, so later attempts are the test's.
     */
    public static void warmAndSettle(StandInServer server) {
        KeyListener warm = new KeyListener();
        query().getSKeyAsync(RuntimeEnvironment.getApplication(), warm);
        assertTrue(warm.await().key != null);
        await(() -> {
            Map<String, List<TicketAttempt>> chains = new HashMap<>();
            for (TicketAttempt a : server.ticketAttempts()) {
                chains.computeIfAbsent(a.random, k -> new ArrayList<>()).add(a);
            }
            for (List<TicketAttempt> chain : chains.values()) {
                TicketAttempt last = chain.get(chain.size() - 1);
                if (!TicketAttempt.ISSUED.equals(last.outcome) && chain.size() < LanmeVan.MAX_REPEAT_COUNT) {
                    return false;
                }
            }
            return true;
        });
    }

    public static QueryInfoInterface query() {
        return TvTencentSdk.getInstance().getQueryInfoObj();
    }

    /** Polls (idling the main looper) for up to 20 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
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
            Thread.currentThread().interrupt();
        }
    }

    /** Records the one callback a request brings. */
    public static final class KeyListener implements QueryInfoInterface.OnTVSKeyListener {
        private final CountDownLatch done = new CountDownLatch(1);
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
                assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                fail("interrupted");
            }
            return this;
        }
    }
}
