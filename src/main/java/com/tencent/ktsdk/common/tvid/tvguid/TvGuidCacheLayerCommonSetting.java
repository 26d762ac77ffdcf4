/*
 * Common guid layer that keeps the encrypted common record as text in Settings.System, overriding
 * the raw save and read steps of TvGuidCacheLayerCommon. The key is the same for every app, so a
 * record saved by one app is read by the others.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Common layer in Settings.System under one key shared by every app ("comm_tvguid"). Failures
 * (no write-settings permission) are logged and the layer is skipped.
 */
public class TvGuidCacheLayerCommonSetting extends TvGuidCacheLayerCommon {
    static final String SETTING_KEY = "comm_tvguid";

    @Override
    protected void saveNewGuidLayer(TvGuidInfoCommon info) {
        String saveString = TvGuidUtils.serializeCommonInfoToString(info);
        // Writing "" would replace a record another app stored, so an empty serialization stops
        // here.
        if (TextUtils.isEmpty(saveString)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo empty.");
            return;
        }
        try {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + info);
            // putString throws a SecurityException without the write-settings permission; the
            // catch keeps that from reaching the caller.
            Settings.System.putString(TvGuidUtils.getAppContext().getContentResolver(), SETTING_KEY, saveString);
        } catch (Exception e) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase ex:" + e.getMessage());
        }
    }

    @Override
    protected String readStringFromLayer() {
        try {
            // An absent key gives null, which decryptToJson treats like "" and so yields no
            // record.
            return Settings.System.getString(TvGuidUtils.getAppContext().getContentResolver(), SETTING_KEY);
        } catch (Exception e) {
            TVCommonLog.e(getLayerName(), "### readStringFromLayer ex:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerCommonSetting";
    }
}
