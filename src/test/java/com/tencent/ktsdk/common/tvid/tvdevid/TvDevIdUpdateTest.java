/*
 * Seeds the shared preferences with ids before the SDK starts, then checks that a CHECK sends them
 * and that the server's answer replaces them. The values are written before start so the SDK finds
 * them when it starts; the final asserts compare the layers with what the StandInServer holds for
 * ANDROID_ID, not with the seeded values.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ids the server no longer issues are sent by CHECK and replaced in every layer. */
@RunWith(RobolectricTestRunner.class)
public class TvDevIdUpdateTest extends TvIdTestEnv {

    @Test
    public void staleIdsAreReplacedByCheck() {
        Application app = RuntimeEnvironment.getApplication();
        CommonSharedPreferences.setStringForKey(app, "tv_devid_sp", "oldapp");
        CommonSharedPreferences.setStringForKey(app, "tv_comm_devid_sp", "oldcomm");
        // The seeded seq of 0 must come back unchanged as the CHECK's comm_devid_seq.
        CommonSharedPreferences.setStringForKey(app, "tv_comm_devid_seq_sp", "0");
        StandInServer server = start(false);
        awaitTvsKey();
        GuidDevIdHelper.checkTvDevId();
        // awaitRequests waits up to WAIT_MS for one CHECK; the first request seen is the one read
        // here.
        StandInServer.SeenRequest check = server.awaitRequests(TvDevIdJobTest.CHECK, 1, WAIT_MS).get(0);
        assertEquals("oldcomm", check.param("comm_devid"));
        assertEquals("0", check.param("comm_devid_seq"));
        // comm_devid appearing in system settings is the sign that the server's answer has been
        // stored.
        await("ids replaced", () -> Settings.System.getString(app.getContentResolver(), "comm_devid") != null);
        StandInServer.DevIds ids = server.devIds(ANDROID_ID);
        assertEquals(ids.appDevId, sp("tv_devid_sp"));
        assertEquals(ids.commDevIdSeq, sp("tv_comm_devid_seq_sp"));
        assertEquals(ids.commDevId, CommDevId.deserialize(Settings.System.getString(app.getContentResolver(), "comm_devid")).commDevId);
    }
}
