/*
 * Template for one storage layer of a device guid cache: saveToLayer chooses between refreshing
 * and writing anew, and getDataFromLayer reads a raw string and then parses it. Both are
 * synchronized on the layer instance.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

public abstract class TvGuidCacheLayer<T> implements ICacheLayer<T> {

    @Override
    public synchronized void saveToLayer(T info) {
        // A null info is ignored, so nothing is written.
        if (info != null) {
            if (isCacheLayerStoreSameGuid(info)) {
                refreshLayer(info);
            } else {
                saveNewGuidLayer(info);
            }
        }
    }

    @Override
    public synchronized T getDataFromLayer() {
        String stringFromLayer = readStringFromLayer();
        // Passes this layer along, so the parser can call back into it.
        return parseLayerData(stringFromLayer, this);
    }

    /**
     * 拿到的字符串转在缓存保存格式
     */
    protected abstract T parseLayerData(String data, TvGuidCacheLayer<T> cacheLayer);

    /**
     * 刷新当前缓存
     */
    protected abstract void refreshLayer(T info);

    protected abstract String readStringFromLayer();

    /**
     * 缓存中设备码与内存一致
     */
    protected abstract boolean isCacheLayerStoreSameGuid(T info);

    /**
     * 把最新guidInfo保存到当前的层级
     */
    protected abstract void saveNewGuidLayer(T info);
}
