/*
 * Private guid layer in the SDK's shared preferences: the encrypted private record sits under one
 * key, and this class only overrides the raw save and read steps of TvGuidCacheLayerPrivate.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

/**
 * Private layer in the SDK's preferences: read first, so it is what a normal start uses.
 */
public class TvGuidCacheLayerPrivateSP extends TvGuidCacheLayerPrivate {
    static final String SP_KEY_PRIVATE_INFO = "tv_guid_private_info";

    @Override
    protected void saveNewGuidLayer(TvGuidInfoPrivate info) {
        String saveString = TvGuidUtils.serializePrivateInfoToString(info, this);
        // When encryption fails nothing is written, so the previous record stays.
        if (TextUtils.isEmpty(saveString)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo empty.");
            return;
        }
        TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + info);
        TvGuidUtils.setStringForKey(SP_KEY_PRIVATE_INFO, saveString);
    }

    @Override
    protected String readStringFromLayer() {
        // The "" default makes an absent key read as no record.
        return TvGuidUtils.getStringForKey(SP_KEY_PRIVATE_INFO, "");
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerPrivateSP";
    }
}
