/*
 * Starts the SDK with empty layers and checks that one get_guid request with flag 1 fetches the
 * guid, that its token is the one the StandInServer issued, and that the guid sits in the private
 * shared preferences, private settings and common settings layers, the common one in state
 * FETCHED. It then runs the guid check once the tvskey exists and checks that the heartbeat stores
 * its flags and that a second check inside the interval sends nothing.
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

/** The guid comes from the server at start, is kept in the layers, and the heartbeat runs. */
@RunWith(RobolectricTestRunner.class)
public class TvGuidJobTest extends TvIdTestEnv {
    private static final String HEART_BEAT = "/pivos-tvbin/auth/heart_beat";

    @Test
    public void guidFromServerIsKeptAndHeartbeatStoresItsFlags() {
        StandInServer server = start(false);
        await("guid", () -> !CommonShellAPI.getGuid().isEmpty());
        String guid = CommonShellAPI.getGuid();
        // issuedGuids maps each guid the server gave out to the token it gave with it.
        assertEquals(server.issuedGuids().get(guid), CommonShellAPI.getGuidToken());
        assertEquals(1, server.requests(GET_GUID).size());
        assertEquals("1", server.requests(GET_GUID).get(0).param("flag"));
        assertEquals(guid, new TvGuidCacheLayerPrivateSP().getDataFromLayer().mGuid);
        assertEquals(guid, new TvGuidCacheLayerPrivateSetting().getDataFromLayer().mGuid);
        TvGuidInfoCommon common = new TvGuidCacheLayerCommonSetting().getDataFromLayer();
        assertEquals(guid, common.mGuid);
        assertEquals("FETCHED", common.mState);

        awaitTvsKey();
        // Runs only after the tvskey exists; the heartbeat must send one the server issued as
        // tv_skey.
        GuidDevIdHelper.checkTvGuid();
        // The flag is written after the guid it is about.
        await("heartbeat flags", () -> CommonSharedPreferences.getIntForKey(null, TvGuidManager.TV_GUID_CHECK_UPDATE_FLG, -1) == 0);
        assertEquals(guid, sp(TvGuidManager.TV_GUID_CHECK_GUID));
        assertTrue(server.issuedTvsKeys().contains(server.requests(HEART_BEAT).get(0).param("tv_skey")));

        // Inside the check interval a second heartbeat is not sent.
        GuidDevIdHelper.checkTvGuid();
        // Gives any second heartbeat time to arrive before the count is taken.
        sleep(500);
        assertEquals(1, server.requests(HEART_BEAT).size());
    }
}
