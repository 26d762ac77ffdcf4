package com.tencent.ktsdk.common.tvid.tvguid;

/**
 * One place a guid record is kept. Unlike the tvdevid layer it has no isEqualsBefore: the guid
 * layers compare through TvGuidCacheLayer.isCacheLayerStoreSameGuid.
 */
public interface ICacheLayer<T> {

    /**
     * Writes info unless the layer already holds the same guid; a null info is ignored.
     */
    void saveToLayer(T info);

    /**
     * The record kept in this layer, or null when there is none or it cannot be read.
     */
    T getDataFromLayer();

    /**
     * Used as the log tag of the layer.
     */
    String getLayerName();
}
