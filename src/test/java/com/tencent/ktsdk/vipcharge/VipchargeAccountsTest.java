/*
 * Exercises the held account through VipchargeInterface. It sets a wx account and then a qq
 * account, reading each back through getAccountInfo and CommonShellAPI. It checks that a direct
 * state notification reaches the kit's observer, and that Logout clears the account. Finally it
 * re-initialises with pt TVMORE and confirms that setAccountInfo is refused.
 */
package com.tencent.ktsdk.vipcharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface.AccountInfo;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accounts set, read, refused under TVMORE, logged out; observers get states. */
@RunWith(RobolectricTestRunner.class)
public class VipchargeAccountsTest {
    private final AccountTestKit kit = new AccountTestKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    @Test
    public void accountsAreStoredReadRefusedAndLoggedOut() {
        kit.start();
        VipchargeInterface vip = AccountTestKit.vip();
        AccountInfo wx = kit.account("wx");
        assertTrue(vip.setAccountInfo(wx));
        assertEquals("wx", vip.getAccountInfo().kt_login);
        // Setting an account also publishes its vusession through CommonShellAPI.
        assertEquals(wx.vusession, CommonShellAPI.getVuSession());

        AccountInfo qq = kit.account("qq");
        // The second account replaces the first instead of sitting beside it.
        assertTrue(vip.setAccountInfo(qq));
        AccountInfo held = vip.getAccountInfo();
        assertEquals("qq", held.kt_login);
        assertEquals(qq.open_id, held.open_id);
        assertEquals(qq.access_token, CommonShellAPI.getAccessToken());

        // Notified directly rather than through a login, so exactly one recorded state is
        // expected.
        VipchargeHelper.notifyVipchargeState(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, held, "v", null);
        assertEquals(1, kit.states.size());
        assertSame(VipchargeInterface.VipchargeState.ON_LOGIN_SUCCESS, kit.states.get(0)[0]);
        // assertSame requires the very AccountInfo object passed in, not an equal copy.
        assertSame(held, kit.states.get(0)[1]);

        vip.Logout();
        assertNull(vip.getAccountInfo());
        // After logout, kt_login reads as an empty string, not null.
        assertEquals("", CommonShellAPI.getKtLogin());

        // PT TVMORE closes setAccountInfo to the app (LOGIN_COOKIE_SETTING 1)
        Map<String, String> params = kit.server.sdkParams();
        // Only pt changes; init is called again with otherwise the same parameters, so the
        // platform switches for the rest of the test.
        params.put("pt", "TVMORE");
        UniSDKShell.init(RuntimeEnvironment.getApplication(), params);
        // The same wx account accepted earlier is now refused, and nothing is held.
        assertFalse(vip.setAccountInfo(wx));
        assertNull(vip.getAccountInfo());
    }
}
