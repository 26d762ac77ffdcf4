/*
 * Common contract of the devid storage places, generic over AppDevId or CommDevId, so callers can
 * read, compare and save through any layer the same way.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

/**
 * One place the TV device ids are kept. Layers save only non-empty ids that differ from what
 * they hold (isEqualsBefore), and read null when they hold nothing.
 */
public interface ICacheLayer<T> {

    void saveToLayer(T data);

    /**
     * The ids kept in this layer, or null.
     */
    T getDataFromLayer();

    /**
     * True when data equals what the layer holds now.
     */
    boolean isEqualsBefore(T data);

    /**
     * Used in log lines to tell the layers apart.
     */
    String getLayerName();
}
