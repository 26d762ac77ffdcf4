/*
 * Seeds the private shared preferences layer with a serialized guid record before start, then
 * checks that the SDK uses it with no get_guid request and copies it into the private and common
 * settings layers. Writing force_request_guid with the kept guid and calling checkGUID must then
 * send get_guid with flag 5 and that guid, after which the SDK holds a new guid with the token the
 * server issued for it.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A kept guid is used with no request and backfilled; a forced update sends it with flag 5 and takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class TvGuidKeptTest extends TvIdTestEnv {
    private static final String GUID = "0123456789abcdef0123456789abcdef";

    @Test
    public void keptGuidIsUsedWithoutRequestUntilForcedToUpdate() {
        TvGuidInfoPrivate kept = new TvGuidInfoPrivate();
        kept.mGuid = GUID;
        kept.mSecret = "keptsecret";
        kept.mPt = "VIDEO";
        CommonSharedPreferences.setStringForKey(RuntimeEnvironment.getApplication(),
                TvGuidCacheLayerPrivateSP.SP_KEY_PRIVATE_INFO, TvGuidUtils.serializePrivateInfoToString(kept, null));
        StandInServer server = start(false);
        await("kept guid", () -> GUID.equals(CommonShellAPI.getGuid()));
        // The token is the kept secret, not one from the server.
        assertEquals("keptsecret", CommonShellAPI.getGuidToken());
        // No get_guid request at all shows the kept guid was not fetched again at start.
        assertTrue(server.requests(GET_GUID).isEmpty());
        assertEquals(GUID, new TvGuidCacheLayerPrivateSetting().getDataFromLayer().mGuid);
        assertEquals(GUID, new TvGuidCacheLayerCommonSetting().getDataFromLayer().mGuid);

        // The config centre asks for this guid to be replaced.
        CommonSharedPreferences.setStringForKey(null, "force_request_guid", GUID);
        GuidDevIdHelper.checkGUID();
        // awaitRequests waits up to WAIT_MS for the forced get_guid; its first request is checked.
        StandInServer.SeenRequest request = server.awaitRequests(GET_GUID, 1, WAIT_MS).get(0);
        assertEquals("5", request.param("flag"));
        assertEquals(GUID, request.param("guid"));
        // Waits until the guid differs from the kept one and the token is the one the server
        // issued for that new guid; both must hold together.
        await("new guid", () -> !GUID.equals(CommonShellAPI.getGuid())
                && CommonShellAPI.getGuidToken().equals(server.issuedGuids().get(CommonShellAPI.getGuid())));
    }
}
