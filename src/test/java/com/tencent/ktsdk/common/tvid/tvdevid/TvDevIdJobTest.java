/*
 * Follows the device ids from the first GET through the storage layers, a later CHECK and the
 * player report. The test waits for comm_devid in system settings, compares every layer with what
 * the StandInServer holds for ANDROID_ID, removes the app settings entry and checks that a CHECK
 * restores it. The steps run in order: the CHECK is tried only once the tvskey exists, and a
 * second CHECK inside the check interval must not be sent.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.report.KtcpMtaSdk;
import com.tencent.ktsdk.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GET stores the ids in every layer; a later CHECK keeps them and backfills a lost layer. */
@RunWith(RobolectricTestRunner.class)
public class TvDevIdJobTest extends TvIdTestEnv {
    static final String CHECK = "/i-tvbin/tv_devid/check_tv_devid";

    @Test
    public void devIdsAreStoredCheckedAndReported() throws Exception {
        StandInServer server = start(false);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        String appKey = RuntimeEnvironment.getApplication().getPackageName() + "_VIDEO_appdevid";
        // The system settings comm_devid entry is the sign used here that the GET result has been
        // stored; the other layers are read straight after it.
        await("devids in every layer", () -> Settings.System.getString(cr, "comm_devid") != null);
        StandInServer.DevIds ids = server.devIds(ANDROID_ID);
        assertEquals(ids.appDevId, sp("tv_devid_sp"));
        assertEquals(ids.commDevId, sp("tv_comm_devid_sp"));
        assertEquals(ids.commDevIdSeq, sp("tv_comm_devid_seq_sp"));
        // System settings hold serialized records; deserialize recovers the id fields from them.
        assertEquals(ids.appDevId, AppDevId.deserialize(Settings.System.getString(cr, appKey)).appDevId);
        assertEquals(ids.commDevIdSeq, CommDevId.deserialize(Settings.System.getString(cr, "comm_devid")).commDevIdSeq);

        // Removes only the app settings entry, the lost layer the CHECK is expected to backfill.
        Settings.System.putString(cr, appKey, null);
        // The CHECK is attempted only after the tvskey is present.
        awaitTvsKey();
        // A check made while the GET is still finishing is dropped, so repeat until one is sent.
        await("check", () -> {
            GuidDevIdHelper.checkTvDevId();
            return !server.requests(CHECK).isEmpty();
        });
        // The CHECK sends the comm devid the GET stored.
        assertEquals(ids.commDevId, server.requests(CHECK).get(0).param("comm_devid"));
        await("backfill", () -> Settings.System.getString(cr, appKey) != null);
        // The backfilled app record carries the comm devid as well as the app devid.
        assertEquals(ids.commDevId, AppDevId.deserialize(Settings.System.getString(cr, appKey)).commDevId);

        // Inside the check interval no second CHECK is sent.
        GuidDevIdHelper.checkTvDevId();
        sleep(500);
        assertEquals(1, server.requests(CHECK).size());

        // The player report is built with every argument null and must carry the three ids under
        // tv_app_devid, tv_devid and tv_devid_seq.
        JSONObject report = new JSONObject(KtcpMtaSdk.getPlayerReportString(null, null, null, null));
        assertEquals(ids.appDevId, report.getString("tv_app_devid"));
        assertEquals(ids.commDevId, report.getString("tv_devid"));
        assertEquals(ids.commDevIdSeq, report.getString("tv_devid_seq"));
    }
}
