/*
 * Checks that a login_check_flag of {"vu":0,"ph":1} turns the login-state check off for vu
 * accounts only. A vu account whose session the server has forgotten survives six seconds of
 * advanced time with no loginstate request. The same account held as ph is checked once, and its
 * login is cleared.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface.AccountInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** login_check_flag 0 for a login type keeps the expiry check off for that type only. */
@RunWith(RobolectricTestRunner.class)
public class LoginCheckFlagTest {
    /**
     * A new kit for each test; its server is shut down in tearDown.
     */
    private final AccountTestKit kit = new AccountTestKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void flagZeroTurnsCheckOffForThatLoginType() {
        // The config value is passed as JSON text keyed by login type.
        kit.start("login_check_flag", "{\"vu\":0,\"ph\":1}");
        AccountInfo vu = kit.account("qq");
        vu.kt_login = "vu";
        // The server forgets the session, so a check would fail; only the absence of loginstate
        // requests below shows that the check was skipped.
        kit.server.forgetSession(vu.vusession);
        assertTrue(AccountTestKit.vip().setAccountInfo(vu));
        AccountTestKit.advance(Duration.ofSeconds(6));
        // An empty result after waiting up to 1500 ms means no loginstate request reached the
        // server.
        assertTrue(kit.server.awaitRequests("/i-tvbin/login/loginstate", 1, 1500).isEmpty());
        assertEquals("vu", CommonShellAPI.getKtLogin());

        // the same forgotten session held as ph (no token refresh) is checked and dropped
        vu.kt_login = "ph";
        // The same object is set again with only kt_login changed, so the session is still the
        // forgotten one.
        assertTrue(AccountTestKit.vip().setAccountInfo(vu));
        AccountTestKit.advance(Duration.ofSeconds(6));
        assertTrue(AccountTestKit.await(() -> CommonShellAPI.getKtLogin().isEmpty()));
        // Exactly one loginstate request in total, from the ph step, confirms that the vu period
        // sent none.
        assertEquals(1, kit.server.requests("/i-tvbin/login/loginstate").size());
    }
}
