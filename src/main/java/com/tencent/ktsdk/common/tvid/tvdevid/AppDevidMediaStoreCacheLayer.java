/*
 * Stores the app's AppDevId as one serialized line in a MediaStore image entry whose name carries
 * the package and pt. saveToLayer first reads the entry back through isEqualsBefore and writes
 * only ids that are complete and changed. getDataFromLayer reads the line and parses it with
 * AppDevId.deserialize. Every MediaStore failure is caught and logged, so a save does nothing and
 * a read returns null.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * App devid layer in MediaStore (Android Q and later), one entry per package and pt. Unlike the
 * guid MediaStore layers it overwrites its entry when the ids change. Where the ContentResolver
 * holds no MediaStore it reads nothing and the other layers carry the ids.
 */
public class AppDevidMediaStoreCacheLayer implements ICacheLayer<AppDevId> {
    private static final String TAG = "AppDevidMediaStoreCacheLayer";

    private static String getDisplayName() {
        // The pt is lower-cased, so "TV" and "tv" share one entry; e.g. package p with pt "TV"
        // gives "ktsdk_app_devid_p_tv.png".
        return "ktsdk_app_devid_" + TvDevIdUtils.getPackageName() + "_" + TvDevIdUtils.getPt().toLowerCase() + ".png";
    }

    @Override
    public void saveToLayer(AppDevId data) {
        // Both ids must be present, which is stricter than deserialize, where either id alone is
        // accepted; the equality check costs one MediaStore read before each write.
        if (data != null && !TextUtils.isEmpty(data.appDevId) && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data);
            try {
                TvDevIdUtils.saveMediaStoreLine(data.serialize(), getDisplayName());
            } catch (Exception e) {
                TVCommonLog.e(TAG, "failed to write app_devid to MediaStore, exception: " + e.getMessage());
            }
        }
    }

    @Override
    public AppDevId getDataFromLayer() {
        try {
            String data = TvDevIdUtils.readMediaStoreLine(getDisplayName());
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
            // A missing entry reads as "", which deserialize turns into null.
            return AppDevId.deserialize(data);
        } catch (Exception e) {
            TVCommonLog.e(TAG, "failed to get app_devid from MediaStore, exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isEqualsBefore(AppDevId data) {
        // A null read, whether from no entry or a failed query, never equals data, so a missing
        // entry always leads to a write.
        return data != null && data.equals(getDataFromLayer());
    }

    @Override
    public String getLayerName() {
        return "AppPrivateMediaStore";
    }
}
