/*
 * Starts the SDK and waits for the first get_tv_devid request; by then the QIMEI must already be
 * stored, equal to UserAction.getQIMEI(), and sent as tv_qimei in both that request and the first
 * get_guid request.
 */
package com.tencent.ktsdk.common.tvid.tvqimei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tencent.beacon.event.UserAction;
import com.tencent.ktsdk.common.tvid.TvIdTestEnv;
import com.tencent.ktsdk.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QIMEI is stored first; the guid and devid requests are made after it and carry it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconQimeiJobTest extends TvIdTestEnv {

    @Test
    public void guidAndDevidChecksRunAfterTheQimei() {
        StandInServer server = start(false);
        StandInServer.SeenRequest devid = server.awaitRequests("/i-tvbin/tv_devid/get_tv_devid", 1, WAIT_MS).get(0);
        String qimei = BeaconHelper.getTvQIMEI();
        assertFalse(qimei.isEmpty());
        assertEquals(UserAction.getQIMEI(), qimei);
        // get_guid is read without waiting, so it must already have been sent by the time the
        // devid request arrived.
        assertEquals(qimei, server.requests(GET_GUID).get(0).param("tv_qimei"));
        assertEquals(qimei, devid.param("tv_qimei"));
    }
}
