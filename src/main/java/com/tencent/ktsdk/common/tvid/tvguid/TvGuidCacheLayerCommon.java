/*
 * Shared logic for layers that hold a TvGuidInfoCommon. Parsing goes through TvGuidUtils, and a
 * stored guid only counts as present when it is non-empty and not the 32-zero string.
 * saveToCommonLayer adds modes that skip the same-guid check.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

public abstract class TvGuidCacheLayerCommon extends TvGuidCacheLayer<TvGuidInfoCommon> {
    /**
     * 保存的模式 1:缓存中已有有效设备码时不保存 2:不用缓存直接保存 其他:按saveToLayer保存
     */
    int saveMode = 0;

    /**
     * Example: with mode 1 and a stored guid of abc, the method logs and returns without writing.
     * Mode 2 calls saveNewGuidLayer directly. Any other mode, such as 0, falls back to
     * saveToLayer.
     */
    public void saveToCommonLayer(int mode, TvGuidInfoCommon info) {
        saveMode = mode;
        if (1 == saveMode) {
            TvGuidInfoCommon cacheGuidInfo = getDataFromLayer();
            if ((null == cacheGuidInfo) || (TextUtils.isEmpty(cacheGuidInfo.mGuid)) || ("00000000000000000000000000000000"
                    .equalsIgnoreCase(cacheGuidInfo.mGuid))) {
                saveNewGuidLayer(info);
            } else {
                TVCommonLog.d(getLayerName(), "### saveToCommonLayer exist guid return.");
            }
        } else if (2 == saveMode) {
            saveNewGuidLayer(info);
        } else {
            saveToLayer(info);
        }
    }

    /**
     * 判断info和缓存中的info是否为同样的设备码
     */
    @Override
    protected boolean isCacheLayerStoreSameGuid(TvGuidInfoCommon info) {
        // This runs while saveToLayer holds the monitor, and the nested synchronized
        // getDataFromLayer re-enters it, which Java allows. A null info.mGuid makes
        // equalsIgnoreCase return false.
        TvGuidInfoCommon cacheGuidInfo = getDataFromLayer();
        if ((null != cacheGuidInfo) && (!TextUtils.isEmpty(cacheGuidInfo.mGuid)) && (!("00000000000000000000000000000000"
                .equalsIgnoreCase(cacheGuidInfo.mGuid))) && (cacheGuidInfo.mGuid.equalsIgnoreCase(info.mGuid))) {
            TVCommonLog.d(getLayerName(), "### isCacheLayerStoreSameGuid:" + cacheGuidInfo);
            return true;
        }
        return false;
    }

    /**
     * Empty, so saving an unchanged guid through saveToLayer leaves the layer untouched.
     */
    @Override
    protected void refreshLayer(TvGuidInfoCommon info) {

    }

    @Override
    protected TvGuidInfoCommon parseLayerData(String data,
            TvGuidCacheLayer<TvGuidInfoCommon> cacheLayer) {
        return TvGuidUtils.serializeStringToCommonInfo(data);
    }
}
