/*
 * Runs as a Robolectric JUnit test that starts a StandInServer and passes its sdkParams, with the
 * Robolectric application, to UniSDKShell.init. It then waits in three steps: first for a guid,
 * then for a server time together with the guid_check_interval config, then for an app devid. Each
 * value it gets is printed, followed by the distinct request paths the server saw. Each wait has
 * its own timeout (15 s, 10 s, 10 s). A wait that times out just returns, so the printing always
 * runs, possibly with empty values. The server is shut down in finally even when init or a wait
 * throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.report.ServerTimeHelper;
import com.tencent.ktsdk.standin.StandInServer;

import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host of the README's start command ({@code mvn -q test -Dtest=HostExample}): starts
 * the stand-in server, hands its proxy settings to UniSDKShell.init and prints what the SDK
 * obtained once its background start has run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void startAndPrint() {
        StandInServer server = StandInServer.start();
        try {
            UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
            // The later waits read state that the SDK's background start fills in, so they are
            // ordered after the guid wait and each gets its own timeout instead of sharing one
            // budget.
            waitFor(() -> !CommonShellAPI.getGuid().isEmpty(), 15000);
            waitFor(() -> ServerTimeHelper.getInstance().getServerTime() > 0
                    && !AllLocalConfigMng.getCommonCfg("guid_check_interval", "").isEmpty(), 10000);
            waitFor(() -> !TextUtils.isEmpty(TvDevIdManager.getInstance().getAppDevId()), 10000);

            System.out.println("guid:           " + CommonShellAPI.getGuid());
            System.out.println("QUA:            " + CommonShellAPI.getQua(UniSDKShell.getPR()));
            System.out.println("license domain: " + CommonShellAPI.getLicenseDomain());
            System.out.println("config:         guid_check_interval="
                    + AllLocalConfigMng.getCommonCfg("guid_check_interval", "")
                    + ", login_check_period=" + AllLocalConfigMng.getCommonCfg("login_check_period", ""));
            System.out.println("server time:    " + ServerTimeHelper.getInstance().getServerTime());
            System.out.println("app devid:      " + TvDevIdManager.getInstance().getAppDevId());
            // distinct keeps the first occurrence of each path, so paths print in the order the
            // server first received them.
            System.out.println("server paths:   " + server.allRequests().stream()
                    .map(r -> r.path).distinct().collect(Collectors.joining(" ")));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Polls done about every 100 ms, idling the main looper on each pass, until it is true or
     * timeoutMs has passed. It returns silently on timeout, so callers must read the state again
     * themselves.
     */
    private static void waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // done is checked before any idling, so a condition that already holds returns at once
        // without running queued main-looper work.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // the host's main loop: Robolectric runs main-looper work only when idled
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes every later waitFor stop after one pass,
                // because sleep then throws at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
