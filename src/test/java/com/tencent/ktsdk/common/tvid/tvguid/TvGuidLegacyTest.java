/*
 * Puts an encoded guid record under settings_guid_key in system settings before start, with every
 * SDK layer empty, and checks that the SDK sends that guid to get_guid with flag 7, keeps it,
 * takes the token the server issued for it, and stores it in the private shared preferences layer.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.report.GuidDesCoder;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With empty layers, a guid an older version left in system settings is sent and kept. */
@RunWith(RobolectricTestRunner.class)
public class TvGuidLegacyTest extends TvIdTestEnv {
    private static final String LEGACY = "fedcba9876543210fedcba9876543210";

    @Test
    public void legacySettingsGuidIsSentAndKept() {
        // The record is encoded with GuidDesCoder.encryptData; its '|'-separated fields begin with
        // the guid.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "settings_guid_key",
                GuidDesCoder.encryptData(LEGACY + "|oldsecret|0|VIDEO|0"));
        StandInServer server = start(false);
        await("legacy guid", () -> LEGACY.equals(CommonShellAPI.getGuid()));
        StandInServer.SeenRequest request = server.requests(GET_GUID).get(0);
        assertEquals("7", request.param("flag"));
        assertEquals(LEGACY, request.param("guid"));
        // The token must be the one the server issued for the legacy guid.
        assertEquals(server.issuedGuids().get(LEGACY), CommonShellAPI.getGuidToken());
        assertEquals(LEGACY, new TvGuidCacheLayerPrivateSP().getDataFromLayer().mGuid);
    }
}
