/*
 * Shared logic for layers that hold a TvGuidInfoPrivate. Unlike the common layer, parsing hands
 * the layer itself to TvGuidUtils, and there is no saveMode entry point.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

public abstract class TvGuidCacheLayerPrivate extends TvGuidCacheLayer<TvGuidInfoPrivate> {
    /**
     * 判断info和缓存中的info是否为同样的设备码
     */
    @Override
    protected boolean isCacheLayerStoreSameGuid(TvGuidInfoPrivate info) {
        // A stored guid matches only if it is non-empty, not the 32-zero string, and equal to
        // info.mGuid ignoring case. A null info.mGuid never matches.
        TvGuidInfoPrivate cacheGuidInfo = getDataFromLayer();
        if ((null != cacheGuidInfo) && (!TextUtils.isEmpty(cacheGuidInfo.mGuid)) && (!("00000000000000000000000000000000"
                .equalsIgnoreCase(cacheGuidInfo.mGuid))) && (cacheGuidInfo.mGuid.equalsIgnoreCase(info.mGuid))) {
            TVCommonLog.d(getLayerName(), "### isCacheLayerStoreSameGuid:" + cacheGuidInfo);
            return true;
        }
        return false;
    }

    /**
     * Empty, so saving an unchanged guid writes nothing.
     */
    @Override
    protected void refreshLayer(TvGuidInfoPrivate info) {

    }

    @Override
    protected TvGuidInfoPrivate parseLayerData(String data,
            TvGuidCacheLayer<TvGuidInfoPrivate> cacheLayer) {
        return TvGuidUtils.serializeStringToPrivateInfo(data, cacheLayer);
    }
}
