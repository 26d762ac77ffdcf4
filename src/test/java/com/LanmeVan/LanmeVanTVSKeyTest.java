/*
 * Follows one guid-path TVSKey request from fetch, through caching and its timed refresh, to a
 * failing request after the secret is removed. The key arrives on the second attempt. The first
 * attempt goes out with sysTime 0 and is refused, and the retry carries the server time that
 * refusal returned. The refresh is driven by Robolectric's shadow clock and the common thread's
 * looper rather than by real waiting.
 */
package com.LanmeVan;

import static com.LanmeVan.TvsKeyTestEnv.await;
import static com.LanmeVan.TvsKeyTestEnv.query;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.LanmeVan.TvsKeyTestEnv.KeyListener;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.standin.StandInServer.TicketAttempt;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The guid-path TVSKey through getSKeyAsync. */
@RunWith(RobolectricTestRunner.class)
public class LanmeVanTVSKeyTest {

    @Test
    public void keyComesOnRetryWithServerTimeIsCachedAndRefreshed() {
        StandInServer server = TvsKeyTestEnv.startWithGuid();
        try {
            TvsKeyTestEnv.warmAndSettle(server);
            int before = server.ticketAttempts().size();
            Context app = RuntimeEnvironment.getApplication();
            KeyListener listener = new KeyListener();
            query().getSKeyAsync(app, listener);
            listener.await();

            List<TicketAttempt> chain = server.ticketAttempts().subList(before, server.ticketAttempts().size());
            // Exactly two attempts, one refusal and one success; the success's key is the one
            // handed to the listener.
            assertEquals(2, chain.size());
            assertEquals(chain.get(1).key, listener.key);
            assertEquals(StandInServer.KEY_LIFETIME_SEC, listener.expires);
            assertEquals(TicketAttempt.REFUSED, chain.get(0).outcome);
            assertEquals(0, chain.get(0).sysTime);
            assertEquals(chain.get(0).answeredSysTime, chain.get(1).sysTime);

            assertEquals(listener.key, LanmeVan.getTVSKey());
            int fetched = server.ticketAttempts().size();

            // the refresh is posted on the common handler for (expires - 600) s
            Looper looper = ThreadPoolMng.getInstance().getCommThreadHandler().getLooper();
            // With key lifetime L the refresh is due at L - 600 s. Advancing by L - 601 s leaves
            // it 1 s short, so idling the looper must not start a new chain. The 500 ms sleep
            // gives any wrongly started request time to reach the server.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(StandInServer.KEY_LIFETIME_SEC - 601));
            shadowOf(looper).idle();
            TvsKeyTestEnv.sleep(500);
            assertEquals(fetched, server.ticketAttempts().size());
            // The last second makes the refresh due; its chain again takes a refusal and a
            // success, hence fetched + 2.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(looper).idle();
            await(() -> server.ticketAttempts().size() >= fetched + 2);

            // Even with a key cached, a request made after box_guid_secret is emptied must fail
            // with 104.
            CommonSharedPreferences.setStringForKey(null, "box_guid_secret", "");
            KeyListener noToken = new KeyListener();
            query().getSKeyAsync(app, noToken);
            assertEquals(104, noToken.await().code);
        } finally {
            server.shutdown();
        }
    }
}
