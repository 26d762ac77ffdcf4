/*
 * Checks that getSKeyAsync's retry chain treats an answer with an empty key like a refusal. The
 * server is warmed and settled first, so counting ticket attempts from `before` isolates this
 * request's chain. The first attempt is expected to be refused and the rest to answer empty. The
 * chain then runs out and reports 101 with no key.
 */
package com.LanmeVan;

import static com.LanmeVan.TvsKeyTestEnv.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.LanmeVan.TvsKeyTestEnv.KeyListener;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.standin.StandInServer.TicketAttempt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The retry chain: a ret 0 answer whose key decrypts to "" is retried, not reported. */
@RunWith(RobolectricTestRunner.class)
public class LanmeVanEmptyKeyTest {

    @Test
    public void emptyDecryptedKeyCountsAsFailedAttempt() {
        StandInServer server = TvsKeyTestEnv.startWithGuid();
        try {
            TvsKeyTestEnv.warmAndSettle(server);
            int before = server.ticketAttempts().size();
            // Only MAX_REPEAT_COUNT - 1 attempts are emptied, because the chain's first attempt is
            // expected to be REFUSED; together they use up every attempt.
            server.emptyNextTickets(LanmeVan.MAX_REPEAT_COUNT - 1);

            KeyListener listener = new KeyListener();
            query().getSKeyAsync(RuntimeEnvironment.getApplication(), listener);

            // A success callback would have set key; failure leaves key null and sets code.
            assertEquals(101, listener.await().code);
            assertNull(listener.key);
            List<TicketAttempt> mine = server.ticketAttempts().subList(before, server.ticketAttempts().size());
            assertEquals(LanmeVan.MAX_REPEAT_COUNT, mine.size());
            assertEquals(TicketAttempt.REFUSED, mine.get(0).outcome);
            assertEquals(TicketAttempt.EMPTY, mine.get(1).outcome);
            assertEquals(TicketAttempt.EMPTY, mine.get(2).outcome);
        } finally {
            server.shutdown();
        }
    }
}
