/*
 * Keeps a CommDevId as one line in a single MediaStore image entry for the whole device.
 * saveToLayer reads the entry through isEqualsBefore and writes only a non-empty id that differs
 * from it. getDataFromLayer parses the stored line with CommDevId.deserialize. Failures are caught
 * and logged, giving no write or a null read.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Device-wide devid layer in MediaStore (Android Q and later), one entry for the device,
 * overwritten when the ids change. Where the ContentResolver holds no MediaStore it reads
 * nothing and the other layers carry the ids.
 */
public class CommDevidMediaStoreCacheLayer implements ICacheLayer<CommDevId> {
    private static final String TAG = "CommDevidMediaStoreCacheLayer";
    /**
     * The name holds no package or pt, so every app using this layer reads and overwrites the same
     * entry.
     */
    private static final String DISPLAY_NAME = "ktsdk_comm_devid.png";

    @Override
    public void saveToLayer(CommDevId data) {
        // Only the id has to be set; an empty seq is still saved.
        if (data != null && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data);
            try {
                TvDevIdUtils.saveMediaStoreLine(data.serialize(), DISPLAY_NAME);
            } catch (Exception e) {
                TVCommonLog.e(TAG, "failed to write comm_devid to MediaStore, exception: " + e.getMessage());
            }
        }
    }

    @Override
    public CommDevId getDataFromLayer() {
        try {
            String data = TvDevIdUtils.readMediaStoreLine(DISPLAY_NAME);
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
            // A missing entry reads as "", which deserialize turns into null.
            return CommDevId.deserialize(data);
        } catch (Exception e) {
            TVCommonLog.e(TAG, "failed to get comm_devid from MediaStore, exception: " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean isEqualsBefore(CommDevId data) {
        // A null read never equals data, so a missing or unreadable entry always leads to a write.
        return data != null && data.equals(getDataFromLayer());
    }

    @Override
    public String getLayerName() {
        return "AppCommMediaStore";
    }
}
