/*
 * Private guid layer that keeps the encrypted record in Settings.System under a key made from the
 * package and pt, overriding the raw save and read steps of TvGuidCacheLayerPrivate. Save and read
 * both rebuild the key, so after a pt change they address a different entry and the old one is
 * left alone.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Private layer in Settings.System under a per package and pt key ("&lt;pkg&gt;_&lt;pt&gt;_tvguid"), so
 * it outlives the app's data. Writes need the write-settings permission; a failure is logged
 * and the layer is skipped.
 */
public class TvGuidCacheLayerPrivateSetting extends TvGuidCacheLayerPrivate {
    private static final String SETTING_KEY_FORMAT = "%s_%s_tvguid";

    static String getSettingKey() {
        // The pt is lower-cased, so "TV" and "tv" share one key; e.g. package p with pt "TV" gives
        // "p_tv_tvguid".
        return String.format(SETTING_KEY_FORMAT, TvGuidUtils.getPackageName(), TvGuidUtils.getPt().toLowerCase());
    }

    @Override
    protected void saveNewGuidLayer(TvGuidInfoPrivate info) {
        String saveString = TvGuidUtils.serializePrivateInfoToString(info, this);
        if (TextUtils.isEmpty(saveString)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo empty.");
            return;
        }
        try {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + info);
            // A denied write is caught and logged, so the record then lives only in the other
            // layers.
            Settings.System.putString(TvGuidUtils.getAppContext().getContentResolver(), getSettingKey(), saveString);
        } catch (Exception e) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase ex:" + e.getMessage());
        }
    }

    @Override
    protected String readStringFromLayer() {
        try {
            // The null returned for an absent key is parsed the same as "": no record.
            return Settings.System.getString(TvGuidUtils.getAppContext().getContentResolver(), getSettingKey());
        } catch (Exception e) {
            TVCommonLog.e(getLayerName(), "### readStringFromLayer ex:" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerPrivateSetting";
    }
}
