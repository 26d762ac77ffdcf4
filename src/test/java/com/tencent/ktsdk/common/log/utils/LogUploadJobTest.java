/*
 * Drives three log uploads through the SDK against a StandInServer and checks what arrives: a
 * manual upload from CommonShellAPI.uploadUniSdkLog, an automatic one from uploadUniSdkLogAuto,
 * and one made by the login page's JavaScript bridge. setUp starts the server, initialises the SDK
 * with the server's parameters and waits for a guid, because the manual upload's guid parameter is
 * compared with it; tearDown shuts the server down. Uploads are read back by position through
 * awaitUpload, so the test triggers them one at a time and waits for each before the next.
 * Listener results go into a copy-on-write list, which can be read while callbacks append to it
 * from any thread.
 */
package com.tencent.ktsdk.common.log.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.TvTencentSdk;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;
import com.tencent.ktsdk.vipcharge.H5JsAPITVPAIBase;
import com.tencent.ktsdk.vipcharge.LoginActivity;
import com.tencent.ktsdk.vipcharge.WebBaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Log uploads from the shell API and the login page reach the stand-in server. (One test per
 * class: the SDK keeps its start state in statics.)
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadJobTest {
    private static final String MANUAL = "/client_log/client_log_upload";
    private static final String AUTO = "/client_log/client_log_upload_auto";
    private StandInServer server;
    private Application app;
    /**
     * Every result the listener has reported, in order of arrival; only the manual upload takes
     * this listener, so the test expects exactly one entry.
     */
    private final List<Boolean> results = new CopyOnWriteArrayList<>();
    private final TvTencentSdk.OnLogUploadListener listener = results::add;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        UniSDKShell.init(app, server.sdkParams());
        // Runs before every test so that the guid the uploads carry already exists when an upload
        // starts.
        await(() -> !CommonShellAPI.getGuid().isEmpty());
    }

    @After
    public void tearDown() {
        server.shutdown();
    }

    /**
     * Checks done up to 200 times, idling the main looper each round so tasks posted to it run,
     * with 50 ms sleeps between rounds: about 10 s before the final check fails with timed out. A
     * condition that is already true returns at once.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Returns the count-th upload the server recorded, counting from 1: awaitUpload(2) waits until
     * at least two uploads exist and returns index 1. This relies on uploads arriving in the order
     * the test triggers them.
     */
    private StandInServer.Upload awaitUpload(int count) throws Exception {
        await(() -> server.uploads().size() >= count);
        return server.uploads().get(count - 1);
    }

    @Test
    public void manualAutoAndLoginPageUploadsReachServer() throws Exception {
        // Writes a marker line so the packed text can show that buffered log lines went into the
        // pack.
        TVCommonLog.i("LogUploadJobTest", "marker-upload");
        CommonShellAPI.uploadUniSdkLog(listener);
        StandInServer.Upload manual = awaitUpload(1);
        // The listener result is awaited on its own, apart from the server's record of the upload,
        // because the two need not appear at the same moment.
        await(() -> results.size() == 1);
        assertEquals(Boolean.TRUE, results.get(0));
        assertEquals(MANUAL, manual.path);
        assertEquals("102", manual.param("type"));
        assertEquals("0", manual.param("sub_type"));
        assertEquals(CommonShellAPI.getGuid(), manual.param("guid"));
        assertFalse(manual.param("Q-UA").isEmpty());
        assertTrue(manual.fileName.endsWith(".gz"));
        // The buffered line was flushed into the pack before upload.
        assertTrue(manual.text().contains("I/LogUploadJobTest: marker-upload"));
        assertTrue(manual.text().contains("===== daily_"));

        Map<String, String> partInfo = new HashMap<>();
        // A value with a space and an ampersand checks that part info arrives unchanged as the
        // scene parameter, whatever encoding the upload applies.
        partInfo.put("scene", "a b&c");
        CommonShellAPI.uploadUniSdkLogAuto(partInfo);
        StandInServer.Upload auto = awaitUpload(2);
        assertEquals(AUTO, auto.path);
        assertEquals("100", auto.param("type"));
        assertEquals("a b&c", auto.param("scene"));
        // Leaves time for any stray listener call; results must still hold only the manual
        // upload's TRUE, since the auto upload takes no listener.
        Thread.sleep(300);
        assertEquals(1, results.size());

        // The login page's JS bridge uploads too.
        TvTencentSdk.getInstance().getVipchargeObj().startLogin(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The page's WebView is found by walking the decor view tree; its registered JavaScript
        // interface is then taken from the shadow and called the way page script would call it.
        WebView web = findWebView(page.getWindow().getDecorView());
        assertNotNull(web);
        H5JsAPITVPAIBase js = (H5JsAPITVPAIBase) shadowOf(web)
                .getJavascriptInterface(WebBaseActivity.JS_INTERFACE_NAME);
        // An empty JSON object is enough to make the bridge upload; this third upload goes to the
        // auto path with type 103 and sub_type 19.
        js.uploadLog("{}");
        StandInServer.Upload upload = awaitUpload(3);
        assertEquals(AUTO, upload.path);
        assertEquals("103", upload.param("type"));
        assertEquals("19", upload.param("sub_type"));
    }

    /**
     * Depth-first search for the first WebView in the tree rooted at view, checking the view
     * itself before its children in index order; returns null when the tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
