/*
 * Shared setup for the account tests. Each kit starts its own StandInServer when it is built.
 * start() pushes config values to that server, inits the SDK, waits until that config and a guid
 * have arrived, and only then registers an observer that records every vipcharge state. account()
 * turns a server account into the SDK's AccountInfo, while await() and advance() keep the paused
 * looper and clock moving.
 */
package com.tencent.ktsdk.vipcharge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.standin.StandInServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Shared steps of the account tests: start the SDK against the stand-in server. */
public final class AccountTestKit {
    /** States the observer got: {state, param1, param2}. */
    public final List<Object[]> states = new CopyOnWriteArrayList<>();
    /**
     * Keeps the state and the first two params and drops the fourth; the list is copy-on-write so
     * the callbacks and the test's reads can run side by side.
     */
    public final VipchargeInterface.VipchargeObserver observer = (s, p1, p2, p3) -> states.add(new Object[]{s, p1, p2});
    /**
     * Started as the kit is built, so start() can set config values on it before the SDK is
     * initialised.
     */
    public final StandInServer server = StandInServer.start();

    /** Sets the given config values on the server, inits the SDK and waits for guid and config. */
    public AccountTestKit start(String... cfgNameValue) {
        // Arguments are name, value pairs; an odd count throws when the last name looks for its
        // value.
        for (int i = 0; i < cfgNameValue.length; i += 2) {
            server.setConfigValue(cfgNameValue[i], cfgNameValue[i + 1]);
        }
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        await(() -> {
            // A non-empty login_check_flag shows some config has arrived; each given value must
            // also match, so the wait ends only once the overrides are in.
            boolean cfg = !AllLocalConfigMng.getCommonCfg("login_check_flag", "").isEmpty();
            for (int i = 0; i < cfgNameValue.length; i += 2) {
                cfg &= cfgNameValue[i + 1].equals(AllLocalConfigMng.getCommonCfg(cfgNameValue[i], ""));
            }
            return cfg && !CommonShellAPI.getGuid().isEmpty();
        });
        // Registered after the wait, so states holds only changes that came after init.
        vip().getVipchargeObservable().registerObserver(observer);
        return this;
    }

    /**
     * Looks up the SDK's vipcharge object again on every call.
     */
    public static VipchargeInterface vip() {
        return TvTencentSdk.getInstance().getVipchargeObj();
    }

    /** The server's account of this login type as the SDK's AccountInfo. */
    public VipchargeInterface.AccountInfo account(String ktLogin) {
        // Copies field by field; AccountInfo fields not set here keep their defaults.
        StandInServer.Account a = server.account(ktLogin);
        VipchargeInterface.AccountInfo info = new VipchargeInterface.AccountInfo();
        info.kt_login = a.ktLogin;
        info.main_login = a.mainLogin;
        info.vuserid = a.vuserid;
        info.vusession = a.vusession;
        info.open_id = a.openid;
        info.access_token = a.accessToken;
        info.nick = a.nick;
        return info;
    }

    /** Polls cond for up to 10 s of real time. */
    public static boolean await(BooleanSupplier cond) {
        // Checks before each round, up to 200 rounds 50 ms apart, then once more at the end; it
        // returns false instead of failing, so the caller decides.
        for (int i = 0; i < 200; i++) {
            if (cond.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return cond.getAsBoolean();
    }

    /** Moves the paused clock, so the SDK's delayed handler tasks become due. */
    public static void advance(Duration d) {
        ShadowSystemClock.advanceBy(d);
    }
}
