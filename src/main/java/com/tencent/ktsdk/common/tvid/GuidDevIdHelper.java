/*
 * Each of the three entry points asks BeaconHelper, with its own check type, whether to wait for a
 * QIMEI. If the answer is no, it delegates straight to TvGuidManager or TvDevIdManager on the
 * current thread. The type tells BeaconHelper which of the three to call again once the wait ends.
 */
package com.tencent.ktsdk.common.tvid;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.tvdevid.TvDevIdManager;
import com.tencent.ktsdk.common.tvid.tvguid.TvGuidManager;
import com.tencent.ktsdk.common.tvid.tvqimei.BeaconHelper;

/**
 * Entry points of the guid check and the two heartbeats. Each first asks BeaconHelper whether it
 * must wait for a QIMEI (Android Q and later with none stored yet); if so it returns, and
 * BeaconHelper calls it again once the QIMEI exists.
 */
public class GuidDevIdHelper {
    private static final String TAG = "GuidDevIdHelper";

    /**
     * Finds or fetches the guid.
     */
    public static void checkGUID() {
        if (BeaconHelper.getInstance().checkNeedGetBeaconQIMEI(BeaconHelper.QIMEI_CHECK_TYPE_GUID_CHECK)) {
            TVCommonLog.i(TAG, "### checkGUID waits for QIMEI");
            return;
        }
        TvGuidManager.getInstance().checkGuid();
    }

    /**
     * Fetches or checks the TV device ids; the manager then reschedules itself.
     */
    public static void checkTvDevId() {
        // The same gate as checkGUID, with the device-id heartbeat type, so a later call resumes
        // this heartbeat.
        if (BeaconHelper.getInstance().checkNeedGetBeaconQIMEI(BeaconHelper.QIMEI_CHECK_TYPE_DEVID_HEARTBEAT)) {
            TVCommonLog.i(TAG, "### checkTvDevId waits for QIMEI");
            return;
        }
        TvDevIdManager.getInstance().checkTvDevId();
    }

    /**
     * Guid heartbeat; the manager then reschedules itself.
     */
    public static void checkTvGuid() {
        // The same gate, with the guid heartbeat type, which keeps this heartbeat separate from
        // the one-off guid check above.
        if (BeaconHelper.getInstance().checkNeedGetBeaconQIMEI(BeaconHelper.QIMEI_CHECK_TYPE_GUID_HEARTBEAT)) {
            TVCommonLog.i(TAG, "### checkTvGuid waits for QIMEI");
            return;
        }
        TvGuidManager.getInstance().checkTvGuid();
    }
}
