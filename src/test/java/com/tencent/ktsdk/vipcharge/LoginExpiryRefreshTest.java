/*
 * Covers two timed behaviours of a login held after setAccountInfo. A vu login whose session the
 * server has forgotten is checked about six seconds later and dropped, with ON_LOGIN_INVALID and
 * 1001. A wx login has its access_token and vusession renewed about three seconds after being set,
 * with no further state notification. Time is moved with AccountTestKit.advance, and outcomes are
 * polled with await.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface.AccountInfo;
import com.tencent.ktsdk.standin.StandInServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The expiry check drops a session the server no longer knows; authrefresh renews tokens. */
@RunWith(RobolectricTestRunner.class)
public class LoginExpiryRefreshTest {
    private final AccountTestKit kit = new AccountTestKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void expiredLoginIsDroppedAndTokensAreRefreshed() {
        kit.start();
        VipchargeInterface vip = AccountTestKit.vip();
        AccountInfo vu = kit.account("qq");
        vu.kt_login = "vu";
        vu.main_login = "vu";
        // The session is forgotten before the account is set, so the very first check fails.
        kit.server.forgetSession(vu.vusession);
        assertTrue(vip.setAccountInfo(vu));
        AccountTestKit.advance(Duration.ofSeconds(6));
        assertTrue(AccountTestKit.await(() -> !kit.states.isEmpty()));
        assertEquals("", CommonShellAPI.getKtLogin());
        assertSame(VipchargeInterface.VipchargeState.ON_LOGIN_INVALID, kit.states.get(0)[0]);
        // 1001 is the not-logged-in code that the loginstate route returns for a session it no
        // longer holds.
        assertEquals(1001, kit.states.get(0)[1]);
        // The check sends the held session as the vusession cookie, which is how the server looks
        // up the account.
        assertEquals(vu.vusession, kit.server.requests("/i-tvbin/login/loginstate").get(0).cookie("vusession"));

        AccountInfo wx = kit.account("wx");
        assertTrue(vip.setAccountInfo(wx));
        AccountTestKit.advance(Duration.ofSeconds(3));
        // The server's record of the wx account; after authrefresh it holds the new token and
        // session, while wx keeps the ones it was set with.
        StandInServer.Account issued = kit.server.account("wx");
        // Waits until the server has replaced the session and the SDK holds the replacement.
        assertTrue(AccountTestKit.await(() -> !wx.vusession.equals(issued.vusession)
                && issued.vusession.equals(CommonShellAPI.getVuSession())));
        assertNotEquals(wx.access_token, issued.accessToken);
        assertEquals(issued.accessToken, vip.getAccountInfo().access_token);
        assertEquals("wx", vip.getAccountInfo().kt_login);
        // Still only the single ON_LOGIN_INVALID from the vu step; the token refresh reported no
        // state.
        assertEquals(1, kit.states.size());
    }
}
