/*
 * Tests HWDecUtils.checkIsSupport4KHw against codec lists built with ShadowMediaCodecList, and
 * CommonFunctionCfg.isSupportPlaySpeed against the device function and the server's
 * is_open_playspeed switch. Each test calls init, which sets the switch on the shared server,
 * starts the SDK, waits for both values to arrive and then clears the cached play-speed answer.
 * isSupportPlaySpeed keeps its result in the static playSpeedState, so resetPlaySpeed must run
 * before any call that is meant to see new inputs.
 */
package com.tencent.ktsdk.common.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The 4K hardware check and the play-speed check. */
@RunWith(RobolectricTestRunner.class)
public class PlayerChecksTest {
    /** One server per class: the SDK builds its http clients once, with the first proxy settings. */
    private static StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The server is created on the first test and kept for the rest; it is closed only after
        // the class.
        if (server == null) {
            server = StandInServer.start();
        }
    }

    @AfterClass
    public static void tearDown() {
        server.shutdown();
    }

    /** Starts the SDK and waits for the device functions and the server's is_open_playspeed. */
    private void init(String openPlaySpeed) throws Exception {
        // The switch is set before init so that the config fetched at start returns it.
        server.setConfigValue("is_open_playspeed", openPlaySpeed);
        UniSDKShell.init(RuntimeEnvironment.getApplication(), server.sdkParams());
        // Waits for is_support_play_speed to leave its -1 default and for the fetched switch to
        // match, since both arrive asynchronously after init.
        await(() -> CommonShellAPI.getIntForKey("is_support_play_speed", -1) != -1
                && openPlaySpeed.equals(AllLocalConfigMng.getCommonCfg("is_open_playspeed", "")));
        // Done after the waits, so an answer cached during start-up cannot leak into the test.
        resetPlaySpeed();
    }

    /** Forgets the cached play-speed answer, as a new process would. */
    private static void resetPlaySpeed() throws Exception {
        // Reflection reaches the private static playSpeedState; setting it to -1 makes the next
        // call work out its answer again.
        Field state = CommonFunctionCfg.class.getDeclaredField("playSpeedState");
        state.setAccessible(true);
        state.setInt(null, -1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s, idling the main looper each round; a timeout
        // returns quietly, so the caller's assertions report it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Registers one codec whose only capability is HEVC Main at 3840x2160 with a single
     * profile-level entry at the given level.
     */
    private static void addHevcDecoder(String name, boolean encoder, int level) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        CodecProfileLevel pl = new CodecProfileLevel();
        pl.profile = CodecProfileLevel.HEVCProfileMain;
        pl.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).setColorFormats(new int[]{21})
                        .setProfileLevels(new CodecProfileLevel[]{pl}).build())
                .build());
    }

    private static boolean check4K() throws InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        // The check answers through a callback, so the result is passed back through an
        // AtomicBoolean and released by the latch.
        HWDecUtils.checkIsSupport4KHw(r -> {
            result.set(r);
            done.countDown();
        });
        // Fails if no answer arrives within 10 s, instead of treating silence as false.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    /** Software decoders and encoders do not count; a hardware HEVC decoder needs level 5 for 4K. */
    @Test
    public void fourKCheckFollowsListedCodecs() throws Exception {
        init("1");
        // Before any codec is added, the check reports no 4K support.
        assertFalse(check4K());
        // reset empties the shadow list, so each case sees only the codecs added after it.
        ShadowMediaCodecList.reset();
        // None of these three passes: a software decoder, an encoder and a vendor decoder at level
        // 3.1. Together they still give false.
        addHevcDecoder("OMX.google.hevc.decoder", false, CodecProfileLevel.HEVCMainTierLevel6);
        addHevcDecoder("c2.vendor.hevc.encoder", true, CodecProfileLevel.HEVCMainTierLevel6);
        addHevcDecoder("c2.vendor.hevc.decoder", false, CodecProfileLevel.HEVCMainTierLevel31);
        assertFalse(check4K());
        ShadowMediaCodecList.reset();
        // Level 4.1 is still below the level-5 threshold.
        addHevcDecoder("c2.vendor.hevc.decoder", false, CodecProfileLevel.HEVCMainTierLevel41);
        assertFalse(check4K());
        ShadowMediaCodecList.reset();
        // Level 5 is the lowest level that passes, so this boundary case gives true.
        addHevcDecoder("c2.vendor.hevc.decoder", false, CodecProfileLevel.HEVCMainTierLevel5);
        assertTrue(check4K());
    }

    /** The first answer is kept for the process. */
    @Test
    public void playSpeedFollowsDeviceFunction() throws Exception {
        init("1");
        // With the switch on and the device function from the server, the first answer is true and
        // is cached.
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());
        CommonShellAPI.setIntForKey("is_support_play_speed", 0);
        // Changing the stored device function leaves the cached answer as it was.
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());
        resetPlaySpeed();
        // Once the cache is cleared the stored 0 is read, and the answer becomes false.
        assertFalse(CommonFunctionCfg.isSupportPlaySpeed());
    }

    /** A global "0" wins over the device; "2" lets an unadapted device on Android 6+ through. */
    @Test
    public void playSpeedGlobalSwitch() throws Exception {
        init("0");
        // The global switch 0 gives false whatever device function was fetched at start.
        assertFalse(CommonFunctionCfg.isSupportPlaySpeed());

        server.setConfigValue("is_open_playspeed", "2");
        // Reloads the global config so that the new value 2 is fetched without restarting the SDK.
        AllLocalConfigMng.loadingCommonCfg(RuntimeEnvironment.getApplication());
        await(() -> "2".equals(AllLocalConfigMng.getCommonCfg("is_open_playspeed", "")));
        resetPlaySpeed();
        // Marking the device function as -1 makes the device unadapted, so the switch-2 rule is
        // what gives true here.
        CommonShellAPI.setIntForKey("is_support_play_speed", -1);
        assertTrue(CommonFunctionCfg.isSupportPlaySpeed());
    }
}
