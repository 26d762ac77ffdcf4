/*
 * Checks that token_refresh_cfg's wx_retry_num and wx_retry_interval govern retries after a failed
 * wx token refresh. With the server shut down, the first refresh fails, two retries follow one
 * minute apart, and no more come after them. The wx login is kept throughout.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A refresh without an answer (ret -1) is retried as token_refresh_cfg says; the account stays. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshRetryTest {

    /**
     * Each log line under LoginTokenRefresher starting with that text counts as one failed refresh
     * attempt.
     */
    private static long failures() {
        return ShadowLog.getLogsForTag("LoginTokenRefresher").stream()
                .filter(l -> l.msg.startsWith("### refreshToken network err")).count();
    }

    @Test
    public void refreshIsRetriedByConfiguredCountAndInterval() throws Exception {
        AccountTestKit kit = new AccountTestKit()
                .start("token_refresh_cfg", "{\"wx_retry_num\":2,\"wx_retry_interval\":1}");
        assertTrue(AccountTestKit.vip().setAccountInfo(kit.account("wx")));
        // With the server down, every refresh attempt gets no answer.
        kit.server.shutdown();
        AccountTestKit.advance(Duration.ofSeconds(3));
        // The first attempt fails about three seconds after the account is set.
        assertTrue(AccountTestKit.await(() -> failures() == 1));
        // one minute apart (the default is two), and only two retries (the default is five)
        for (int n = 2; n <= 3; n++) {
            AccountTestKit.advance(Duration.ofMinutes(1));
            final int count = n;
            assertTrue(AccountTestKit.await(() -> failures() == count));
        }
        // Five more minutes would leave room for a fourth attempt; the sleep gives any such work
        // time to run before counting.
        AccountTestKit.advance(Duration.ofMinutes(5));
        Thread.sleep(1000);
        // One first attempt plus wx_retry_num 2 retries makes 3.
        assertEquals(3, failures());
        assertEquals("wx", CommonShellAPI.getKtLogin());
    }
}
