/*
 * Forces every ticket attempt of one getSKeyAsync chain to be refused. It checks that the chain
 * stops after exactly MAX_REPEAT_COUNT attempts and reports code 101. warmAndSettle runs first so
 * no earlier chain adds attempts to the list sliced from `before`.
 */
package com.LanmeVan;

import static com.LanmeVan.TvsKeyTestEnv.query;
import static org.junit.Assert.assertEquals;

import com.LanmeVan.TvsKeyTestEnv.KeyListener;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.standin.StandInServer.TicketAttempt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The retry chain: every server refusal uses up one of MAX_REPEAT_COUNT attempts. */
@RunWith(RobolectricTestRunner.class)
public class LanmeVanRetryTest {

    @Test
    public void refusalsUseUpTheAttemptsAndGive101() {
        StandInServer server = TvsKeyTestEnv.startWithGuid();
        try {
            TvsKeyTestEnv.warmAndSettle(server);
            int before = server.ticketAttempts().size();
            // Refusing exactly MAX_REPEAT_COUNT attempts leaves none that could succeed; any extra
            // retry would show up below as a size above MAX_REPEAT_COUNT.
            server.refuseNextTickets(LanmeVan.MAX_REPEAT_COUNT);

            KeyListener listener = new KeyListener();
            query().getSKeyAsync(RuntimeEnvironment.getApplication(), listener);

            assertEquals(101, listener.await().code);
            List<TicketAttempt> mine = server.ticketAttempts().subList(before, server.ticketAttempts().size());
            assertEquals(LanmeVan.MAX_REPEAT_COUNT, mine.size());
            for (TicketAttempt attempt : mine) {
                assertEquals(TicketAttempt.REFUSED, attempt.outcome);
            }
        } finally {
            server.shutdown();
        }
    }
}
