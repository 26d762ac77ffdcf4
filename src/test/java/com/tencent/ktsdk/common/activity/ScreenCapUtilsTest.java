/*
 * Drives the login page's JavaScript bridge to take a screen capture. The test starts login
 * through the SDK, builds LoginActivity from the launched intent, takes the H5JsAPITVPAIBase
 * object registered on its WebView and calls screenCap. It then waits for
 * ScreenCapUtils.SCREEN_CAP_FILE_NAME to appear in the app's files directory and checks the file's
 * first four bytes. Each test gets a new StandInServer from setUp, which tearDown shuts down.
 */
package com.tencent.ktsdk.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.vipcharge.H5JsAPITVPAIBase;
import com.tencent.ktsdk.vipcharge.LoginActivity;
import com.tencent.ktsdk.vipcharge.WebBaseActivity;

import java.io.File;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login page's screenCap call leaves a PNG of the screen in the app's files. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCapUtilsTest {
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
    public void screenCapLeavesPngFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TvTencentSdk.getInstance().getVipchargeObj().startLogin(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The content view's first child is taken as the activity's root layout, and the WebView
        // as that layout's first child; both casts fail if the layout changes.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow records objects added with addJavascriptInterface, so this
        // is the same bridge object the page would call.
        H5JsAPITVPAIBase js = (H5JsAPITVPAIBase) shadowOf((WebView) root.getChildAt(0))
                .getJavascriptInterface(WebBaseActivity.JS_INTERFACE_NAME);

        File png = new File(app.getFilesDir(), ScreenCapUtils.SCREEN_CAP_FILE_NAME);
        // The file must be absent at first, or the wait below would pass at once without screenCap
        // having done anything.
        assertFalse(png.exists());
        js.screenCap("{}");
        // Waits up to 100 rounds of 50 ms, idling the main looper each round so work posted by the
        // capture can run.
        for (int i = 0; i < 100 && !png.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(png.exists());
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(png)) {
            assertTrue(in.read(head) == 4);
        }
        // A PNG file always begins with byte 0x89 and the ASCII letters PNG, so these four bytes
        // confirm the format without decoding the image.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }
}
