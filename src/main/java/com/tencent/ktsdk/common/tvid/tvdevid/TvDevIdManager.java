/*
 * Keeps an app-level device id and a shared id with its sequence in several ordered storage
 * layers, and keeps them in step with a server. checkTvDevId is called from outside and re-posted
 * on a handler timer; it compares the current time with the persisted and in-memory check times to
 * decide whether to act. If no layer holds an app id it sends a GET request, otherwise a CHECK
 * heartbeat. Replies are handled on an executor thread: new ids are written to every layer, or
 * without new ids the first valid layer's copy is backed up into the rest. The requesting flag
 * keeps to one outstanding request.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.log.TVCommonLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single instance reached through getInstance; the constructor is private and the layer lists are
 * filled once by the holder class.
 */
public class TvDevIdManager {
    private static final String TAG = "TvDevIdManager";
    /**
     * These three preference keys back the private preferences layer and are also read directly by
     * the three cached getters below.
     */
    private static final String SP_KEY_APP_DEVID = "tv_devid_sp";
    private static final String SP_KEY_COMM_DEVID = "tv_comm_devid_sp";
    private static final String SP_KEY_COMM_DEVID_SEQ = "tv_comm_devid_seq_sp";
    /**
     * Persisted copy of lastCheckTime, so that a freshly started process still honours the start
     * check interval.
     */
    private static final String SP_KEY_LAST_CHECK_TIME = "tv_devid_last_check_time";
    private static final String TVDEVID_FILE_NAME = "tv_devid";
    /**
     * Filled with the package name and getPt(), so each package and pt pair gets its own system
     * setting key.
     */
    private static final String APPDEVID_SYSTEM_SETTING_KEY_FORMAT = "%s_%s_appdevid";
    /**
     * One fixed system setting key with no package part, unlike the app-level key.
     */
    private static final String COMMDEVID_SYSTEM_SETTING_KEY = "comm_devid";
    /**
     * Joined to two different root directories by two layers, so the same relative name points at
     * two separate files.
     */
    private static final String COMMDEVID_SDCARD_LEGACY_RELATIVE_FILE_PATH = "tvdevid" + File.separator + "comm_devid_with_seq";
    private static final String COMMDEVID_SDCARD_LEGACY_OLD_RELATIVE_FILE_PATH = "tvdevid" + File.separator + "devid_comm_prefix";

    /**
     * List order is priority: reads take the first layer with usable data, and backups copy from
     * that layer into the others.
     */
    private List<ICacheLayer<AppDevId>> appCacheLayers;
    private List<ICacheLayer<CommDevId>> commCacheLayers;
    /**
     * Volatile because setCheckMinInterval runs on the executor thread while checkTvDevId reads it
     * under the lock; kept between 2 and 48 hours.
     */
    private volatile long checkMinInterval = 2 * 60 * 60 * 1000L;
    /**
     * Delay after a persisted check before a new process may check again, kept between 10 minutes
     * and 24 hours.
     */
    private long startCheckInterval = 10 * 60 * 1000;
    /**
     * Set only by sendCheckRequest; zero means this process has not sent a heartbeat yet, which
     * makes checkTvDevId use the persisted time instead.
     */
    private long lastCheckTime;
    /**
     * Set before a request task is posted and cleared at the end of that task after all retries,
     * so overlapping GET or CHECK calls are dropped.
     */
    private volatile boolean requesting = false;
    /**
     * In-memory copies of the preference values, filled lazily by the getters.
     */
    private String cachedAppDevId = "";
    private String cachedCommDevId = "";
    private String cachedCommDevIdSeq = "";

    private static class InstanceHolder {
        /**
         * The static block runs after this constructor has finished, so the constructor must not
         * touch the layer lists.
         */
        private static final TvDevIdManager instance = new TvDevIdManager();
        static {
            // 通过静态内部类的形式，在类初始化的时机提前完成缓存层构造
            instance.initCacheLayers();
        }
    }

    private TvDevIdManager() {
        // Both intervals come from configuration and fall back to their defaults when unset or out
        // of range.
        checkMinInterval = getCheckInterval();
        startCheckInterval = getStartCheckInterval();
    }

    /**
     * 获取APP 维度的TVDEVID
     */
    public String getTvDevIdAppDevId() {
        // Once non-empty, the value is returned for the rest of the process without reading
        // preferences again, even if a later update writes a new id there.
        if (!TextUtils.isEmpty(cachedAppDevId)) {
            return cachedAppDevId;
        }
        // A missing key yields an empty string, so the next call reads preferences again.
        cachedAppDevId = TvDevIdUtils.getStringForKey(SP_KEY_APP_DEVID, "");
        return cachedAppDevId;
    }

    /**
     * 获取公共维度的TVDEVID
     */
    public String getTvDevIdComDevId() {
        if (!TextUtils.isEmpty(cachedCommDevId)) {
            return cachedCommDevId;
        }
        // Same lazy read as the app id, from the shared id key.
        cachedCommDevId = TvDevIdUtils.getStringForKey(SP_KEY_COMM_DEVID, "");
        return cachedCommDevId;
    }

    /**
     * 获取公共维度的 TVDEVID_SEQ
     */
    public String getTvDevIdComDevIdSeq() {
        if (!TextUtils.isEmpty(cachedCommDevIdSeq)) {
            return cachedCommDevIdSeq;
        }
        // Same lazy read, from the sequence key; the sequence is stored by the private layer
        // alongside the shared id.
        cachedCommDevIdSeq = TvDevIdUtils.getStringForKey(SP_KEY_COMM_DEVID_SEQ, "");
        return cachedCommDevIdSeq;
    }

    /**
     * Config is in seconds: 10800 gives 10,800,000 ms (3 hours) and is kept, while 3600 gives 1
     * hour, falls under the 2 hour floor and is reset to 2 hours.
     */
    private static long getCheckInterval() {
        long checkInterval = 2 * 60 * 60 * 1000L;
        // Zero or a negative value means no config and leaves the 2 hour default.
        long intervalConfig = CommonSharedPreferences.getIntForKey(null, "devid_check_interval", 0);
        if (intervalConfig > 0) {
            checkInterval = intervalConfig * 1000L;
        }
        if (checkInterval < 2 * 60 * 60 * 1000L || checkInterval > 48 * 60 * 60 * 1000L) {
            checkInterval = 2 * 60 * 60 * 1000L;
        }
        TVCommonLog.i(TAG, "###getCheckInterval cfg:" + intervalConfig + ", current:" + checkInterval);
        return checkInterval;
    }

    private static long getStartCheckInterval() {
        // Config in seconds: 1800 gives 30 minutes and is kept; 300 gives 5 minutes, falls under
        // the 10 minute floor and becomes 10 minutes.
        long intervalConfig = CommonSharedPreferences.getIntForKey(null, "devid_app_start_check_interval", 0);
        long checkInterval = 10 * 60 * 1000L;
        if (intervalConfig > 0) {
            checkInterval = intervalConfig * 1000L;
        }
        if (checkInterval < 10 * 60 * 1000L || checkInterval > 24 * 60 * 60 * 1000L) {
            checkInterval = 10 * 60 * 1000L;
        }
        TVCommonLog.i(TAG, "###getStartCheckInterval cfg:" + intervalConfig + ", current:" + checkInterval);
        return checkInterval;
    }

    /**
     * Removing before posting leaves at most one pending check runnable on the handler, so each
     * call replaces the earlier timer.
     */
    private void scheduleCheckDelay(long delayMs) {
        TVCommonLog.i(TAG, "checkTvDevidDelay delayMillis:" + delayMs);
        if (checkRunnable != null) {
            TvDevIdUtils.getTvDevIdHandler().removeCallbacks(checkRunnable);
            TvDevIdUtils.getTvDevIdHandler().postDelayed(checkRunnable, delayMs);
        }
    }

    /**
     * Each run calls checkTvDevId, which posts this runnable again at its start, so the checks
     * repeat for as long as the process lives.
     */
    private Runnable checkRunnable = new TvDevidCheckRunnable();

    private class TvDevidCheckRunnable implements Runnable {

        @Override
        public void run() {
            checkTvDevId();
        }
    }

    /**
     * Runs once from the holder's static block; the order of the add calls sets read priority and
     * which layer a backup is copied from.
     */
    private void initCacheLayers() {
        appCacheLayers = new ArrayList<>();
        commCacheLayers = new ArrayList<>();

        final boolean sdcardAvailable = TvDevIdUtils.isSDCardExist();
        // The app's own preferences always come first, so a value there wins over every file or
        // system setting copy.
        appCacheLayers.add(new AppDevidPrivateCacheLayer());
        // On Android Q and above the MediaStore layers replace the sdcard file layers; below Q the
        // file layers are used only when the sdcard exists.
        if (TvDevIdUtils.isAndroidQAbove()) {
            appCacheLayers.add(new AppDevidMediaStoreCacheLayer());
        } else if (sdcardAvailable) {
            appCacheLayers.add(new AppDevidSdCardCacheLayer());
        }
        appCacheLayers.add(new AppDevidSystemDbCacheLayer());
        if (TvDevIdUtils.isAndroidQAbove()) {
            commCacheLayers.add(new CommDevidMediaStoreCacheLayer());
        } else if (sdcardAvailable) {
            commCacheLayers.add(new CommDevidSdCardCacheLayer());
            commCacheLayers.add(new CommDevidSdCardOldCacheLayer());
        }
        commCacheLayers.add(new CommDevidSystemDbCacheLayer());
        // Added after the system setting layer, so this bare-id file is read only when every other
        // shared-id layer returns null.
        if (sdcardAvailable && !TvDevIdUtils.isAndroidQAbove()) {
            commCacheLayers.add(new CommDevidSdCardOlderCacheLayer());
        }
    }


    public static TvDevIdManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 对外提供检查调用TVDEVID
     * 本地未存储TVDEVID需要重新获取
     */
    synchronized public void checkTvDevId() {
        // 每次调用都取消定时器重新设置下一次定时器
        scheduleCheckDelay(checkMinInterval);

        // The timer was already re-armed with checkMinInterval above; the early-return paths below
        // may re-arm it again with a shorter delay.
        long currentTime;

        // 本进程尚未发起过校验时，以持久化的上次校验时间为准
        if (lastCheckTime <= 0) {
            // Example: last persisted check 4 minutes ago with a 10 minute start interval gives a
            // new delay of 10 - 4 minutes plus 1 second, that is 6 minutes 1 second.
            final long persistLastCheckTime = TvDevIdUtils.getLongForKey(SP_KEY_LAST_CHECK_TIME, 0L);
            currentTime = System.currentTimeMillis();
            TVCommonLog.i(TAG, "### checkTvDevId start current:" + currentTime + ", lastCheckTime:" + persistLastCheckTime + ", StartCheckInterval:" + startCheckInterval);
            // 距上次校验未超过启动校验间隔时，延后到间隔结束再检查
            if (persistLastCheckTime > 0 && !(currentTime - persistLastCheckTime > startCheckInterval)) {
                // A negative difference means the clock went back; no shorter delay is set, and
                // the default timer from the top stays in place.
                if (currentTime - persistLastCheckTime >= 0) {
                    scheduleCheckDelay(startCheckInterval - (currentTime - persistLastCheckTime) + 1 * 1000L);
                }
                return;
            }
        }

        currentTime = System.currentTimeMillis();
        // 最后调用重检时间在服务端控制的间隔内不请求
        if (lastCheckTime > 0 && !(currentTime - lastCheckTime > checkMinInterval)) {
            TVCommonLog.i(TAG, "### checkTvDevId check current:" + currentTime + ", lastCheckTime:" + lastCheckTime
                    + ", mCheckMinInterval:" + checkMinInterval);
            // Same rule inside one process: a heartbeat 30 minutes ago with a 2 hour interval
            // re-arms the timer for 1 hour 30 minutes and 1 second.
            if (currentTime - lastCheckTime >= 0) {
                scheduleCheckDelay(checkMinInterval - (currentTime - lastCheckTime) + 1 * 1000L);
            }
            return;
        }

        // 本地没有获取到则需要发送getTvdevid
        if (TextUtils.isEmpty(getAppDevId())) {
            // With no app id in any layer a GET is sent instead of a heartbeat; the GET path does
            // not set lastCheckTime.
            requestGetDevId();
            return;
        }

        // 本地已经存在则检查，更新获取到的新TVDEVID
        this.startCheck();
    }

    /**
     * Walks the app layers in priority order and returns the first non-empty app id, or null when
     * no layer has one.
     */
    synchronized public String getAppDevId() {
        for (ICacheLayer<AppDevId> layer: appCacheLayers) {
            AppDevId devIdBean = layer.getDataFromLayer();
            if (devIdBean != null && !TextUtils.isEmpty(devIdBean.appDevId)) {
                return devIdBean.appDevId;
            }
        }
        return null;
    }

    /**
     * Never returns null: app layers win only when both the shared id and its sequence are
     * present, then the shared-id layers, then an empty bean.
     */
    synchronized CommDevId getCommDevIdFromLayers() {
        // 优先使用APP维度缓存中的公共devid
        for (ICacheLayer<AppDevId> layer: appCacheLayers) {
            AppDevId devIdBean = layer.getDataFromLayer();
            if (devIdBean != null && !TextUtils.isEmpty(devIdBean.commDevId) &&
                    !TextUtils.isEmpty(devIdBean.commDevIdSeq)) {
                CommDevId data = new CommDevId();
                data.commDevId = devIdBean.commDevId;
                data.commDevIdSeq = devIdBean.commDevIdSeq;
                return data;
            }
        }

        // Any non-null bean from a shared-id layer is returned as is; its fields are not checked
        // for emptiness here.
        for (ICacheLayer<CommDevId> layer: commCacheLayers) {
            CommDevId devIdBean = layer.getDataFromLayer();
            if (devIdBean != null) {
                return devIdBean;
            }
        }
        
        // Callers get an empty bean rather than null when every layer is empty.
        return new CommDevId();
    }


    /**
     * Takes seconds from the server and only ever raises the interval within 2 to 48 hours: with a
     * current 2 hours, 14400 gives 4 hours and is taken, 3600 gives 1 hour and is ignored.
     */
    public void setCheckMinInterval(long lTime) {
        TVCommonLog.i(TAG, "### set min check interval to " + lTime);
        long checkMinInterval = lTime * 1000L;
        if (checkMinInterval >= 2 * 60 * 60 * 1000L && checkMinInterval <= 48 * 60 * 60 * 1000L) {
            // 新的间隔大于当前间隔才更新
            if (checkMinInterval > this.checkMinInterval) {
                this.checkMinInterval = checkMinInterval;
            }
        }
        TVCommonLog.i(TAG, "### current check interval:" + this.checkMinInterval);
    }

    /**
     * Runs the whole exchange on the executor, so the caller, often checkTvDevId under the lock,
     * returns at once.
     */
    private void sendRequest(GetTvDevIdRequest.RequestType requestType) {
        TvDevIdUtils.getTvDevIdExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final GetTvDevIdRequest request = new GetTvDevIdRequest(requestType);
                // Up to three attempts; the loop stops at the first attempt that returns a
                // non-empty reply.
                int maxRequestCount = 3;
                boolean success = false;
                // The id list is read once and sent with every attempt.
                final String devIdList = TvDevIdUtils.getTvDevIdList();
                do {
                    String data = TvDevIdUtils.getTvDevIdConnectUrlPostRst(request.buildRequestUrl(), null, devIdList);
                    // Success here means only that a reply came back; a reply with a bad retCode
                    // still ends the retries.
                    success = parseDevIdResult(data, request.getRequestType());
                    try {
                        // The 200 ms pause also follows the last attempt, delaying the reset of
                        // requesting.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        TVCommonLog.e(TAG, "### sendGuidRequest, ex: " + e.toString());
                    }
                    // After the loop requesting is cleared, so a later checkTvDevId can send
                    // again.
                    --maxRequestCount;
                } while (!success && maxRequestCount > 0);

                // 请求结束，重置请求状态
                requesting = false;
            }
        });
    }

    /**
     * Returns true for any non-empty reply, even one that fails to parse; the parsed fields decide
     * only what gets stored and whether the interval changes.
     */
    private boolean parseDevIdResult(String resultData, GetTvDevIdRequest.RequestType requestType) {
        TVCommonLog.i(TAG, "### parseDevIdResult requestType: " + requestType + ", content:" + resultData);
        boolean success = false;

        if(TextUtils.isEmpty(resultData)) {
            return success;
        }

        // 有响应结果，认为一次上报消息完成
        success = true;

        // 解析result
        TvDevIdResp tvDevIdResp = GetTvDevIdRequest.parse(resultData);
        switch (requestType) {
            case GET:
                // A GET stores ids only when retCode is 0; any other reply leaves the layers as
                // they are.
                if (tvDevIdResp != null && tvDevIdResp.retCode == 0) {
                    updateDevId(tvDevIdResp);
                    setCheckMinInterval(tvDevIdResp.heartIntervalSec);
                }
                break;
            case CHECK:
                // With updateFlag 1 the reply is passed on, but updateDevId still needs retCode 0
                // to store it and otherwise falls back to the backup path.
                if (tvDevIdResp != null && tvDevIdResp.updateFlag == 1) {
                    updateDevId(tvDevIdResp);
                } else {
                    // 无更新时用已有缓存数据回填其他缓存层
                    updateDevId(null);
                }
                // 直到心跳成功再设置下一次有效心跳间隔
                if (tvDevIdResp != null && tvDevIdResp.retCode == 0) {
                    setCheckMinInterval(tvDevIdResp.heartIntervalSec);
                }
                break;
        }
        return success;
    }

    /**
     * Drops the call if any request, GET or CHECK, is still running.
     */
    private void requestGetDevId() {
        TVCommonLog.i(TAG, "make get tvdevid request...");
        if (requesting) {
            TVCommonLog.w(TAG, "waiting for get tvdevid request return...");
            return;
        }
        requesting = true;
        sendRequest(GetTvDevIdRequest.RequestType.GET);
    }

    /**
     * Kept separate from the GET path so that every heartbeat goes through sendCheckRequest's
     * guards.
     */
    private void startCheck() {
        // 每次都尝试发送check心跳请求
        sendCheckRequest();
    }

    private void sendCheckRequest() {
        TVCommonLog.i(TAG, "make check tvdevid request...");

        // Without the key the method returns before setting requesting or lastCheckTime, so the
        // next checkTvDevId call tries again.
        if (TextUtils.isEmpty(TvDevIdUtils.getTVSKey())) {
            TVCommonLog.w(TAG, "try to check tv devid but tvskey is empty");
            return;
        }

        if (requesting) {
            TVCommonLog.w(TAG, "waiting for check tvdevid request return...");
            return;
        }

        requesting = true;
        // Re-entrant when reached from checkTvDevId, which already holds this lock; it guards
        // lastCheckTime for direct callers.
        synchronized (this) {
            // The time is recorded when the heartbeat is sent, not when it succeeds, so a failed
            // heartbeat still delays the next one by checkMinInterval.
            lastCheckTime = System.currentTimeMillis();
            // 同步至SP缓存
            TvDevIdUtils.setLongForKey(SP_KEY_LAST_CHECK_TIME, lastCheckTime);
        }

        sendRequest(GetTvDevIdRequest.RequestType.CHECK);
    }


    /**
     * Does the storage work in a separate executor task; a null or failed reply means no new data,
     * only a backup of what is already stored.
     */
    private void updateDevId(TvDevIdResp tvDevIdResp) {
        TVCommonLog.i(TAG, "updateDevId: " + tvDevIdResp);

        TvDevIdUtils.getTvDevIdExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A successful reply is split into two beans: the app bean carries all three ids
                // for the app layers, and the shared bean carries the shared id and its sequence.
                if (tvDevIdResp != null && tvDevIdResp.retCode == 0) {
                    AppDevId appDevIdBean = new AppDevId();
                    appDevIdBean.appDevId = tvDevIdResp.appDevId;
                    appDevIdBean.commDevId = tvDevIdResp.commDevId;
                    appDevIdBean.commDevIdSeq = tvDevIdResp.commDevIdSeq;
                    updateToLayerOrBackup(appDevIdBean, appCacheLayers);
                    
                    CommDevId commDevIdBean = new CommDevId();
                    commDevIdBean.commDevId = tvDevIdResp.commDevId;
                    commDevIdBean.commDevIdSeq = tvDevIdResp.commDevIdSeq;
                    updateToLayerOrBackup(commDevIdBean, commCacheLayers);
                } else {
                    updateToLayerOrBackup(null, appCacheLayers);
                    updateToLayerOrBackup(null, commCacheLayers);
                }
            }
        });
        
    }

    /**
     * With data, every layer is offered it and each layer's own guard decides whether to write;
     * with null, the first layer holding valid data becomes the source copied into the others.
     */
    private <T> void updateToLayerOrBackup(T data, List<ICacheLayer<T>> layers) {
        if (data == null) {
            // 如果存在有数据的缓存就用这个数据需要一次性backup
            T existData = null;
            // Kept outside the loop because the backup step below skips this index, the layer the
            // data came from.
            int firstLayerIndex = 0;
            for (; firstLayerIndex < layers.size(); firstLayerIndex++) {
                ICacheLayer<T> layer = layers.get(firstLayerIndex);
                existData = layer.getDataFromLayer();
                if (existData != null) {
                    if (existData instanceof AppDevId) {
                        AppDevId devIdBean = (AppDevId) existData;
                        // An app bean counts only when all three ids are present; this also
                        // filters out the private preferences layer, which returns a bean of empty
                        // strings instead of null.
                        if (TextUtils.isEmpty(devIdBean.appDevId) || TextUtils.isEmpty(devIdBean.commDevId) ||
                                TextUtils.isEmpty(devIdBean.commDevIdSeq)) {
                            // 数据判空处理，杜绝脏数据
                            existData = null;
                            continue;
                        }
                        TVCommonLog.i(TAG, "find app devid in layer: " + layer.getLayerName());
                    } else {
                        TVCommonLog.i(TAG, "find comm devid in layer: " + layer.getLayerName());
                    }
                    break;
                }
            }

            // 存在已有的数据，以已经有的为基础，其他层的数据空档补充
            if (existData != null) {
                TVCommonLog.i(TAG, "backup devid data to other layers: " + existData);
                // Copies to every other layer, including earlier ones that were empty or held
                // partial data; layers already holding equal data skip the write.
                for (int i = 0; i< layers.size(); i++) {
                    if (i == firstLayerIndex) {
                        continue;
                    }
                    ICacheLayer<T> layer = layers.get(i);
                    TVCommonLog.i(TAG, "### backup to layer: " + layer.getLayerName());
                    layer.saveToLayer(existData);
                }
            }
            return;
        }

        // 新的有效数据需要更新去数据对应的缓存层
        TVCommonLog.i(TAG, "updateToLayerOrBackup: " + data);
        // Every layer is written in list order; there is no early stop when one layer's write has
        // no effect.
        for(ICacheLayer<T> layer: layers) {
            TVCommonLog.i(TAG, "### save to layer: " + layer.getLayerName());
            layer.saveToLayer(data);
        }
    }

    /**
     * SharedPreferences存储层
     */
    private static class AppDevidPrivateCacheLayer implements ICacheLayer<AppDevId> {
        @Override
        public void saveToLayer(AppDevId data) {
            // Writes only when the app id and the shared id are non-empty and differ from what is
            // stored; the sequence is written but not checked.
            if (data != null && !TextUtils.isEmpty(data.appDevId) && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                TvDevIdUtils.setStringForKey(SP_KEY_APP_DEVID, data.appDevId);
                TvDevIdUtils.setStringForKey(SP_KEY_COMM_DEVID, data.commDevId);
                TvDevIdUtils.setStringForKey(SP_KEY_COMM_DEVID_SEQ, data.commDevIdSeq);
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data.toString());
            }
        }

        @Override
        public AppDevId getDataFromLayer() {
            // Never returns null; missing keys come back as empty strings.
            AppDevId data = new AppDevId();
            data.appDevId = TvDevIdUtils.getStringForKey(SP_KEY_APP_DEVID, "");
            data.commDevId = TvDevIdUtils.getStringForKey(SP_KEY_COMM_DEVID, "");
            data.commDevIdSeq = TvDevIdUtils.getStringForKey(SP_KEY_COMM_DEVID_SEQ, "");
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data.toString());
            return data;
        }

        @Override
        public boolean isEqualsBefore(AppDevId data) {
            // Reads the stored copy again and compares it with the new bean.
            return data != null && data.equals(getDataFromLayer());
        }

        @Override
        public String getLayerName() {
            return "AppPrivateSp";
        }
    }

    /**
     * app私有目录存储层
     */
    private static class AppDevidSdCardCacheLayer implements ICacheLayer<AppDevId> {
        @Override
        public void saveToLayer(AppDevId data) {
            // Skipped when the cache root directory is empty, for example when no root directory
            // can be found.
            if (data != null && !TextUtils.isEmpty(data.appDevId) && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data.toString());
                String fixedRootDir = TvDevIdUtils.getCacheRootDir();
                if (!TextUtils.isEmpty(fixedRootDir)) {
                    String fileName = fixedRootDir + File.separator + TVDEVID_FILE_NAME;
                    File saveFile = new File(fileName);
                    // The file is written with a process lock, so another process doing the same
                    // locked write cannot interleave with it.
                    TvDevIdUtils.writeLineStringToFileWithProcessLock(saveFile, data.serialize());
                }
            }
        }
    
        @Override
        public AppDevId getDataFromLayer() {
            String fixedRootDir = TvDevIdUtils.getCacheRootDir();
            // No root directory means no file, so this layer reports null rather than an empty
            // bean.
            if (TextUtils.isEmpty(fixedRootDir)) {
                return null;
            }
            String fileName = fixedRootDir + File.separator + TVDEVID_FILE_NAME;
            File saveFile = new File(fileName);
            String savedData = TvDevIdUtils.readLineStringFromFileWithProcessLock(saveFile);
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + savedData);
            return AppDevId.deserialize(savedData);
        }
    
        @Override
        public boolean isEqualsBefore(AppDevId data) {
            return data != null && data.equals(getDataFromLayer());
        }
    
        @Override
        public String getLayerName() {
            return "AppPrivateSdcard";
        }
    }

    /**
     * 系统全局存储层
     */
    private static class AppDevidSystemDbCacheLayer implements ICacheLayer<AppDevId> {
        @Override
        public void saveToLayer(AppDevId data) {
            if (data != null && !TextUtils.isEmpty(data.appDevId) && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data.toString());
                try {
                    // The key is built the same way on read and write; a different package name or
                    // pt reads a different setting.
                    String key = String.format(APPDEVID_SYSTEM_SETTING_KEY_FORMAT, TvDevIdUtils.getPackageName(), TvDevIdUtils.getPt());
                    Settings.System.putString(TvDevIdUtils.getAppContext().getContentResolver(), key, data.serialize());
                } catch (Exception e) {
                    TVCommonLog.e(TAG, "failed to write app_devid to system setting, exception: " + e.getMessage());
                }
            }
        }

        @Override
        public AppDevId getDataFromLayer() {
            try {
                String key = String.format(APPDEVID_SYSTEM_SETTING_KEY_FORMAT, TvDevIdUtils.getPackageName(), TvDevIdUtils.getPt());
                String data = Settings.System.getString(TvDevIdUtils.getAppContext().getContentResolver(), key);
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
                // Whatever deserialize returns for a missing setting is passed back unchanged.
                return AppDevId.deserialize(data);
            } catch (Exception e) {
                TVCommonLog.e(TAG, "failed to get app_devid from system setting, exception: " + e.getMessage());
            }
            return null;
        }

        @Override
        public boolean isEqualsBefore(AppDevId data) {
            return data != null && data.equals(getDataFromLayer());
        }

        @Override
        public String getLayerName() {
            return "AppPrivateSetting";
        }
    }



    /**
     * comm_devid系统设置存储层
     */
    private static class CommDevidSystemDbCacheLayer implements ICacheLayer<CommDevId> {
        @Override
        public void saveToLayer(CommDevId data) {
            // Only the shared id has to be non-empty; the sequence is written with it but not
            // checked.
            if (data != null && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data.toString());
                try {
                    Settings.System.putString(TvDevIdUtils.getAppContext().getContentResolver(), COMMDEVID_SYSTEM_SETTING_KEY, data.serialize());
                } catch (Exception e) {
                    TVCommonLog.e(TAG, "failed to write comm_devid to system setting, exception: " + e.getMessage());
                }
            }
        }

        @Override
        public CommDevId getDataFromLayer() {
            try {
                String data = Settings.System.getString(TvDevIdUtils.getAppContext().getContentResolver(), COMMDEVID_SYSTEM_SETTING_KEY);
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
                return CommDevId.deserialize(data);
            } catch (Exception e) {
                TVCommonLog.e(TAG, "failed to get comm_devid from system setting, exception: " + e.getMessage());
            }
            return null;
        }

        @Override
        public boolean isEqualsBefore(CommDevId data) {
            return data != null && data.equals(getDataFromLayer());
        }

        @Override
        public String getLayerName() {
            return "AppCommSetting";
        }
    }

    /**
     * 默认sdcard存储层
     */
    private static class CommDevidSdCardCacheLayer implements ICacheLayer<CommDevId> {
        @Override
        public void saveToLayer(CommDevId data) {
            if (data != null && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                TVCommonLog.i(TAG, "layer: " + getLayerName() + ", saveToLayer: " + data.toString());
                // Uses a different root directory from the 4.2-4.4 layer below, though the
                // relative path is the same.
                String fixedRootDir = TvDevIdUtils.getGuidAndTvDevidRootDir();
                if (!TextUtils.isEmpty(fixedRootDir)) {
                    String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_RELATIVE_FILE_PATH;
                    File saveFile = new File(fileName);
                    TvDevIdUtils.writeLineStringToFileWithProcessLock(saveFile, data.serialize());
                }
            }
        }

        @Override
        public CommDevId getDataFromLayer() {
            String fixedRootDir = TvDevIdUtils.getGuidAndTvDevidRootDir();
            if (TextUtils.isEmpty(fixedRootDir)) {
                return null;
            }
            String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_RELATIVE_FILE_PATH;
            File readFile = new File(fileName);
            String data = TvDevIdUtils.readLineStringFromFileWithProcessLock(readFile);
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
            return CommDevId.deserialize(data);
        }

        @Override
        public boolean isEqualsBefore(CommDevId data) {
            return data != null && data.equals(getDataFromLayer());
        }

        @Override
        public String getLayerName() {
            return "AppCommSdcard";
        }
    }

    /**
     * 3.3-3.8版本sdcard存储层，只保存comm_devid
     */
    private static class CommDevidSdCardOlderCacheLayer implements ICacheLayer<CommDevId> {
        @Override
        public void saveToLayer(CommDevId data) {
            if (data != null && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                // Written only on pre-Q devices with an sdcard, per initCacheLayers.
                String fixedRootDir = TvDevIdUtils.getFixedFilesRootDir();
                if (!TextUtils.isEmpty(fixedRootDir)) {
                    String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_OLD_RELATIVE_FILE_PATH;
                    File saveFile = new File(fileName);
                    // Stores the bare shared id rather than the serialized bean, so this file
                    // never holds a sequence.
                    TvDevIdUtils.writeLineStringToFileWithProcessLock(saveFile, data.commDevId);
                }
            }
        }

        @Override
        public CommDevId getDataFromLayer() {
            String fixedRootDir = TvDevIdUtils.getFixedFilesRootDir();
            if (TextUtils.isEmpty(fixedRootDir)) {
                return null;
            }
            String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_OLD_RELATIVE_FILE_PATH;
            File readFile = new File(fileName);
            String data = TvDevIdUtils.readLineStringFromFileWithProcessLock(readFile);
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
            return CommDevId.deserialize(data);
        }

        @Override
        public boolean isEqualsBefore(CommDevId data) {
            final CommDevId localData = getDataFromLayer();
            // Compares only the shared id, since that is all this file holds; a different sequence
            // alone does not cause a rewrite.
            return data != null && localData != null && TextUtils.equals(data.commDevId, localData.commDevId);
        }

        @Override
        public String getLayerName() {
            return "AppCommSdcard3.3-3.8";
        }
    }

    /**
     * 4.2-4.4版本sdcard存储层
     */
    private static class CommDevidSdCardOldCacheLayer implements ICacheLayer<CommDevId> {
        @Override
        public void saveToLayer(CommDevId data) {
            if (data != null && !TextUtils.isEmpty(data.commDevId) && !isEqualsBefore(data)) {
                // Same relative path as the default sdcard layer, but under the fixed files root.
                String fixedRootDir = TvDevIdUtils.getFixedFilesRootDir();
                if (!TextUtils.isEmpty(fixedRootDir)) {
                    String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_RELATIVE_FILE_PATH;
                    File saveFile = new File(fileName);
                    TvDevIdUtils.writeLineStringToFileWithProcessLock(saveFile, data.serialize());
                }
            }
        }

        @Override
        public CommDevId getDataFromLayer() {
            String fixedRootDir = TvDevIdUtils.getFixedFilesRootDir();
            if (TextUtils.isEmpty(fixedRootDir)) {
                return null;
            }
            String fileName = fixedRootDir + File.separator + COMMDEVID_SDCARD_LEGACY_RELATIVE_FILE_PATH;
            File readFile = new File(fileName);
            String data = TvDevIdUtils.readLineStringFromFileWithProcessLock(readFile);
            TVCommonLog.i(TAG, "layer: " + getLayerName() + ", getDataFromLayer: " + data);
            return CommDevId.deserialize(data);
        }

        @Override
        public boolean isEqualsBefore(CommDevId data) {
            return data != null && data.equals(getDataFromLayer());
        }

        @Override
        public String getLayerName() {
            return "AppCommSdcard4.2-4.4";
        }
    }
}
