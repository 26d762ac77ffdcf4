/*
 * Checks the speed-test path from start to finish. setUp starts a StandInServer and initialises
 * UniSDKShell with its parameters. The test asks CommonShellAPI to start the speed check, follows
 * the started intent into NetworkSpeedActivity, then polls the activity's first content view until
 * it reports a speed. tearDown shuts the server down, so each test gets a new one.
 */
package com.tencent.ktsdk.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network speed screen measures a download from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkSpeedActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    @Test
    public void showsMeasuredSpeed() throws Exception {
        CommonShellAPI.startCheckSpeed(null);
        // The launch is read back from the application's shadow, so the activity must be started
        // through the application context.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NetworkSpeedActivity.class.getName(), intent.getComponent().getClassName());
        NetworkSpeedActivity activity = Robolectric.buildActivity(NetworkSpeedActivity.class, intent).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Polls up to 100 times, 100 ms apart (about 10 s), idling the main looper each time so
        // results posted to the main thread can reach the view; it stops as soon as the text
        // starts with Speed.
        for (int i = 0; i < 100 && !text.getText().toString().startsWith("Speed"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String shown = text.getText().toString();
        // Only the shape of the rate and time is checked, with one decimal place for the rate, but
        // the byte count must be exactly 262144.
        assertTrue(shown, shown.matches("Speed: \\d+\\.\\d KB/s \\(262144 bytes in \\d+ ms\\)"));
        assertEquals("tv.licensehost-d.example", server.requests("/speedtest.bin").get(0).host);
    }
}
