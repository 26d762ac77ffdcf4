package com.tencent.ktsdk.common.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface.AccountBaseInfo;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface.AccountInfo;
import com.tencent.ktsdk.vipcharge.AccountTestKit;
import com.tencent.ktsdk.vipcharge.VipchargeInstance;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored account's rules: base record and account agree, cookie follows the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountDBHelperTest {
    private final AccountTestKit kit = new AccountTestKit();

    @After
    public void tearDown() {
        kit.server.shutdown();
    }

    /**
     * Builds a bare base record in place of a full AccountInfo: not expired, with an open id,
     * token and nick, but no login type or vuserid.
     */
    private static AccountBaseInfo base(String openId, String token) {
        AccountBaseInfo b = new AccountBaseInfo();
        b.isExpired = "0";
        b.openId = openId;
        b.accessToken = token;
        b.nick = "n";
        return b;
    }

    @Test
    public void baseRecordAccountAndCookieAgree() {
        // Starts the kit with extend_cookie set to a JSON object; its tv_ext entry shows up as the
        // cookie's last field below.
        kit.start("extend_cookie", "{\"tv_ext\":\"7\"}");
        AccountDBHelper db = AccountDBHelper.getInstance();
        AccountInfo wx = kit.account("wx");
        assertTrue(db.saveAccountInfo(wx));
        assertEquals("0", db.getAccountInfoByDB().isExpired);
        assertFalse(VipchargeInstance.isLoginExpired());
        // A wx login has no third-party account id, so the getter gives the empty string rather
        // than null.
        assertEquals("", db.getThdAccountId());
        String cookie = CommonCookie.getCommonCookie();
        assertTrue(cookie, cookie.contains(";appid=wx00000000standin;"));
        // Field order matters here: vuserid, then vusession, then main_login.
        assertTrue(cookie, cookie.startsWith("vuserid=" + wx.vuserid + ";vusession=" + wx.vusession + ";main_login=wx"));
        assertTrue(cookie, cookie.endsWith(";tv_ext=7"));

        // a base record of the same open id updates the account at once and keeps its login type
        assertTrue(db.saveAccountInfo(base(wx.open_id, "t2")));
        assertEquals("t2", db.getAccountInfo().access_token);
        assertEquals(wx.vusession, db.getVuSession());
        assertEquals("wx", db.getKtLogin());

        // another open id starts a new open-API account
        assertTrue(db.saveAccountInfo(base("other", "t3")));
        // With no stored account for this open id, the base record becomes a qq login with an
        // empty vuserid, and the cookie switches to appid and access_token fields.
        assertEquals("qq", db.getKtLogin());
        assertEquals("", db.getVuserId());
        assertTrue(CommonCookie.getCommonCookie().contains("appid=standin_appid_01;access_token=t3"));

        db.deleteAccount();
        assertEquals("", db.getKtLogin());
        assertNull(db.getAccountInfo());
        assertNull(db.getAccountInfoByDB());
        assertTrue(VipchargeInstance.isLoginExpired());
        // After deletion the cookie is the empty string, not null.
        assertEquals("", CommonCookie.getCommonCookie());
    }
}
