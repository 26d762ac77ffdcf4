/*
 * Obtains a device guid and secret, first from cache layers and otherwise from a server, then runs
 * a periodic heartbeat that asks the server whether that guid must be replaced. checkGuid reads
 * the private layers, then the shared common layers, then a compatible lookup, and either accepts
 * a cached guid or calls requestGuid with a flag type. The fetch runs on the TvGuidUtils executor;
 * parseGuidResult writes the result to every layer and hands it to processGuidResult.
 * processGuidResult either stores and announces the guid or posts another checkGuid after a delay
 * that grows with the failure count. checkTvGuid reposts itself on the TvGuidUtils handler and
 * limits heartbeats by timing checks; synchronized methods share the instance monitor with
 * parseGuidResult's lock block.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.log.TVCommonLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TvGuidManager {
	private static final String TAG = "TvGuidManager";
	private static volatile TvGuidManager instance = null;
	
	private static int shortRetryDelay = 60*1000;	//失败 小于五次时每分钟重试一次
	private static int midRetryDelay = 600*1000;	//失败 小于十次时每十分钟重试一次
	private static int longRetryDelay = 3600*1000;	//失败 超过十次时每小时重试一次
	/**
	 * Each threshold is an exclusive upper bound for getRetryDelay: 4 failures gives the 60 s
	 * delay, 5 to 9 give 10 minutes, and 10 or more give one hour.
	 */
	private static int shortRetryThreshold = 5;
	private static int midRetryThreshold = 10;
	
	public static final String TV_GUID_CHECK_GUID = "tv_guid_check_guid";
	public static final String TV_GUID_CHECK_UPDATE_FLG = "tv_guid_check_update_flg";
	
	public static final int GUID_CHECK_NOT_NEED_UPDATE = 0; // 不需要更换
	public static final int GUID_CHECK_NEED_UPDATE = 1;     // 需要更换
	
	/**
	 * Set just before the fetch task is submitted and cleared at the end of that task; while it is
	 * true, requestGuid returns at once, so only one fetch runs at a time.
	 */
	private volatile boolean isFetching = false;
	/**
	 * Replaced by loadCheckInterval in the constructor and afterwards only raised by
	 * setCheckMinInterval; serves as both the heartbeat period and the minimum gap between two
	 * heartbeats.
	 */
	private long checkMinInterval = (long)2 * 60 * 60 * 1000;           // 两个小时
	/**
	 * Stays 0 until this process sends its first heartbeat; while it is 0, checkTvGuid applies the
	 * persisted start interval instead.
	 */
	private long lastHeartbeatTime;
	
	private long startCheckInterval = (long)10 * 60 * 1000; // 跟上次检测间隔要大于10分钟
	
	/**
	 * Written only after a successful heartbeat parse; together with needUpdateFlag it stops
	 * further heartbeats once the current guid has been flagged for replacement.
	 */
	private volatile String checkedGuid = ""; // 上次检测的guid
	private volatile int needUpdateFlag = GUID_CHECK_NOT_NEED_UPDATE; // 是否需要更新guid
	/**
	 * Incremented when a fetch task fails both attempts and reset to 0 once processGuidResult
	 * receives a usable guid; it selects the retry delay.
	 */
	private int initReqFailNum = 0; //guid请求失败的次数
	
    private String guid = "";
    private String guidSecret = "";
    
    /**
     * Set from the common layers or the compatible lookup; parseGuidResult falls back to
     * commonGuidSecret only when neither the server nor guidSecret supplies a secret.
     */
    private String commonGuid = "";
    private String commonGuidSecret = "";
    
    /**
     * Layers are kept in priority order: reads stop at the first valid entry, and writes go to
     * every layer.
     */
    private List<TvGuidCacheLayerPrivate> privateLayers = new ArrayList<>();
    private List<TvGuidCacheLayerCommon> commonLayers = new ArrayList<>();
    
    private Runnable heartbeatRunnable;

	
    /**
     * The SharedPreferences layer is added first, then MediaStore on Android Q and above or the
     * sdcard layer when a card is present, then the Settings layer. The common list is built the
     * same way without an SP layer. The intervals are loaded last.
     */
    private TvGuidManager() {
    	boolean isSdCardExist = TvGuidUtils.isSDCardExist();
    	privateLayers.add(new TvGuidCacheLayerPrivateSP());
    	if (TvGuidUtils.isAndroidQAbove()){
			privateLayers.add(new TvGuidCacheLayerPrivateMediaStore());
    	} else if (isSdCardExist){
			privateLayers.add(new TvGuidCacheLayerPrivateSdcard());
    	}
    	privateLayers.add(new TvGuidCacheLayerPrivateSetting());
    	
    	if (TvGuidUtils.isAndroidQAbove()){
			commonLayers.add(new TvGuidCacheLayerCommonMediaStore());
    	} else if(isSdCardExist) {
    		commonLayers.add(new TvGuidCacheLayerCommonSdcard());
    	}
    	commonLayers.add(new TvGuidCacheLayerCommonSetting());

    	heartbeatRunnable = new TvGuidHeartbeatRunnable();
    	
    	checkMinInterval = loadCheckInterval();
    	startCheckInterval = loadStartCheckInterval(); 
    }

    /**
     * Double-checked locking; the volatile instance field keeps other threads from seeing a partly
     * constructed manager.
     */
    public static TvGuidManager getInstance() {
        if (instance == null) {
            synchronized (TvGuidManager.class) {
                if (instance == null) {
                    instance = new TvGuidManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * The config value is in seconds and is converted to milliseconds. A missing or non-positive
     * value keeps the default, and anything outside 2 to 48 hours falls back to the default. For
     * example, 3600 becomes 3,600,000 ms, which is below the minimum, so 7,200,000 is used.
     */
    private static long loadCheckInterval() {
        final long DEF_CHECK_INTERVAL = (long)2 * 60 * 60 * 1000;           // 两个小时
        final long MIN_CHECK_INTERVAL = (long)2 * 60 * 60 * 1000;           // 两个小时
        final long MAX_CHECK_INTERVAL = (long)48 * 60 * 60 * 1000;           // 两天(48小时)

        //当前检测频率设置
        long currentInterval = DEF_CHECK_INTERVAL;
        // keyValue is a long, so keyValue * 1000 is computed in long arithmetic and cannot
        // overflow an int.
        long keyValue = CommonSharedPreferences.getIntForKey(null, "guid_check_interval", 0);
        if (keyValue > 0) {
            currentInterval = keyValue * 1000;
        }
        if (currentInterval < MIN_CHECK_INTERVAL || currentInterval > MAX_CHECK_INTERVAL) {
            currentInterval = DEF_CHECK_INTERVAL;
        }
        TVCommonLog.i(TAG, "###getCheckInterval cfg:" + keyValue + ", current:" + currentInterval);
        return currentInterval;
    }
    
    /**
     * Uses the same seconds-to-milliseconds scheme with a 10 minute to 24 hour range; for example,
     * 1800 gives 1,800,000 ms and is kept.
     */
    private static long loadStartCheckInterval() {
    	final long DEF_START_CHECK_INTERVAL = (long)10 * 60 * 1000; // 跟上次检测间隔要大于10分钟
        final long MIN_START_CHECK_INTERVAL = (long)10 * 60 * 1000; // 跟上次检测间隔要大于10分钟
        final long MAX_START_CHECK_INTERVAL = (long)24 * 60 * 60 * 1000; // 最大1天
        
        long currentInterval = DEF_START_CHECK_INTERVAL;
        long keyValue = CommonSharedPreferences.getIntForKey(null, "guid_app_start_check_interval", 0);
        if (keyValue > 0) {
            currentInterval = keyValue * 1000;
        }
        if (currentInterval < MIN_START_CHECK_INTERVAL || currentInterval > MAX_START_CHECK_INTERVAL) {
            currentInterval = DEF_START_CHECK_INTERVAL;
        }
        TVCommonLog.i(TAG, "###getStartCheckInterval cfg:" + keyValue + ", current:" + currentInterval);
        return currentInterval;
    }
    
    /**
     * Any pending post of the heartbeat runnable is removed before the new one is posted, so
     * repeated calls move that single check to a new time instead of stacking copies.
     */
    private void scheduleCheck(long delayMillis) {
		TVCommonLog.i(TAG, "checkTvGuidDelay delayMillis:" + delayMillis);
		if (heartbeatRunnable != null){
			TvGuidUtils.getTvGuidHandler().removeCallbacks(heartbeatRunnable);
			TvGuidUtils.getTvGuidHandler().postDelayed(heartbeatRunnable, delayMillis);
		}
    }
    
    private class TvGuidHeartbeatRunnable implements Runnable {
		@Override
		public void run() {
			checkTvGuid();
		}
    }
    
    //读取各个缓存层
    private TvGuidInfoPrivate findPrivateInfo(){
    	TvGuidInfoPrivate privateInfo = null;
    	for (TvGuidCacheLayerPrivate layer: privateLayers){
    		if (layer != null){
    			privateInfo = layer.getDataFromLayer();
    		}
    		
    		if (TvGuidUtils.isValidGuid(privateInfo)){
    			break;
    		}
    	}
    	return privateInfo;
    }
    
    /**
     * forFetchingCheck selects the validity test: the fetching-state check used by
     * tryHandleFetchingStatus, or the plain guid check used by checkGuid.
     */
    private TvGuidInfoCommon findCommonInfo(boolean forFetchingCheck){
    	TvGuidInfoCommon commonInfo = null;
    	for (TvGuidCacheLayerCommon layer: commonLayers){
    		if (layer != null){
    			commonInfo = layer.getDataFromLayer();
    		}
    		
    		boolean isValid = forFetchingCheck ? TvGuidUtils.isValidFetchingGuidInfo(commonInfo) : 
    				TvGuidUtils.isValidGuid(commonInfo);
    		if (isValid){
    			break;
    		}
    	}
    	return commonInfo;
    }
    
    /**
     * Any exception from the compatible lookup is logged and turned into null, so checkGuid moves
     * on to a server request.
     */
    private TvGuidInfoCompatible findCompatibleGuid(){
    	TvGuidInfoCompatible compatibleInfo = null;
    	try{
			compatibleInfo = TvGuidCompatibleHandle.findGuid();
		} catch (Exception e) {
			TVCommonLog.e(TAG, "### findGuidInCompatibleHandle ex:" + e.toString());
		}
    	
    	return compatibleInfo;
    }
    
    //保存至各缓存层
    private void savePrivateInfo(TvGuidInfoPrivate guidInfo){
    	for (TvGuidCacheLayerPrivate layer: privateLayers){
    		if (layer != null){
    			layer.saveToLayer(guidInfo);
    		}
    	}
    }
    
    /**
     * Callers pass save type 0 after a server fetch, 1 when re-saving a valid private guid, and 2
     * when marking a fetch as started.
     */
    private void saveCommonInfo(TvGuidInfoCommon guidInfo, int saveType){
    	TVCommonLog.d(TAG, "### saveGuidInfoToCommonCacheLayer saveType:" + saveType);
    	for (TvGuidCacheLayerCommon layer: commonLayers){
    		if (layer != null){
    			layer.saveToCommonLayer(saveType, guidInfo);
    		}
    	}
    }
    
    /**
     * Returns true when the common layers show a fetch that is FETCHED, or FETCHING with a
     * timestamp TvGuidUtils still accepts. In that case it does not send its own request. Instead
     * it passes an empty guid to processGuidResult, which schedules a later checkGuid that can
     * then read the cached result.
     */
    private boolean tryHandleFetchingStatus(){
    	TvGuidInfoCommon commonInfo = findCommonInfo(true);
		if (commonInfo != null) {
			TVCommonLog.i(TAG, "### isGuidSyncFetchingCheckReturn status:" + commonInfo.mState);
			if ("FETCHED".equalsIgnoreCase(commonInfo.mState)) {
				processGuidResult("", "", false);
				return true;
			}
			if ("FETCHING".equalsIgnoreCase(commonInfo.mState) && TvGuidUtils.isFetchingTimeStampValid(commonInfo.mTimestamp)){
				processGuidResult("", "", false);
				return true;
			}
		}
		return false;
    }
    
    /**
     * The URL is built on the calling thread and the request runs on the executor. There are at
     * most two attempts, stopping after the first successful parse, and each attempt, including
     * the last, is followed by a 200 ms sleep.
     */
    private void requestGuidCheck(String currentGuid) {
		String requestUrl = TvGuidUtils.makeGuidCheckRequestUrl();
		
		TVCommonLog.i(TAG, "check guid requestUrl: " + requestUrl);
		
		TvGuidUtils.getTvGuidExecutor().execute(new Runnable() {
			@Override
			public void run() {
				int retryNum = 0;
				boolean result = false;
				do {
					retryNum++;
					final String response = TvGuidUtils.getTvGuidHeartbeatConnectUrlRst(requestUrl, null);
					result = parseGuidHeartbeatResult(response, currentGuid);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						TVCommonLog.e(TAG, "### sendGuidRequest, ex: " + e.toString());
					}
					
				} while (!result && retryNum < 2);
			}
		});
	}
	
	/**
	 * Returns true only when result.ret is 0. Missing data fields read as 0 through optInt, so the
	 * flag becomes "no update" and setCheckMinInterval(0) changes nothing. JSON errors return
	 * false, which lets the caller make its second attempt.
	 */
	private boolean parseGuidHeartbeatResult(String content, String currentGuid) {
		TVCommonLog.i(TAG, "### parseGuidHeartbeatResult content:" + content);
		try {
			JSONObject respObj = new JSONObject(content);
			JSONObject resultObj = respObj.getJSONObject("result");
			int retcode = resultObj.getInt("ret");
			if (retcode == 0) {
				JSONObject dataObj = respObj.getJSONObject("data");
                int isNeedToChangeGuid = dataObj.optInt("is_need_to_change_guid");
                int checkInterval = dataObj.optInt("time_interval");
                //保存服务器下发的检测间隔
                setCheckMinInterval(checkInterval);
                // 当前返回的是更换还是不更换
                int updateFlag = GUID_CHECK_NOT_NEED_UPDATE;
                if (isNeedToChangeGuid == 1) {
                	updateFlag = GUID_CHECK_NEED_UPDATE;
                }

                // 需要更新的标志或上次检测的guid和这次的不一样，就更新保存的值
                boolean isSameGuid = currentGuid.equalsIgnoreCase(checkedGuid);
                if (updateFlag != needUpdateFlag || !isSameGuid) {
                	TvGuidUtils.setStringForKey(TV_GUID_CHECK_GUID, currentGuid);
                	TvGuidUtils.setIntegerForKey(TV_GUID_CHECK_UPDATE_FLG, updateFlag);
                }

                // 设置最近一次检测guid和是否需要更换guid数据
                checkedGuid = currentGuid;
                needUpdateFlag = updateFlag;
                
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			TVCommonLog.i(TAG, "check guid onFailure");
			return false;
		}
	}
	
	/**
	 * Below Android Q, flag type 1 first consults the shared state in the common layers and then
	 * marks it FETCHING with save type 2, so other readers of those layers can see a request is
	 * already under way. When both attempts fail, the failure count rises and processGuidResult
	 * schedules a retry.
	 */
	private void requestGuid(final int flagType) {
		TVCommonLog.i(TAG, "### isFetchGuiding: " + isFetching + ", flagType: " + flagType);
		if (isFetching){
			return;
		}
		
		if ( 1 == flagType && !TvGuidUtils.isAndroidQAbove()){
			//先检测一下状态然后再发送
	    	boolean handleRet = tryHandleFetchingStatus();
	    	if (handleRet){
	    		return;
	    	}
	    	
	    	//把状态更新为fetching
	    	TvGuidInfoCommon info = TvGuidUtils.makeFetchingCommonInfoBySendReq();
	    	saveCommonInfo(info, 2);
		}
		
        //请求urlstring
		final String requestUrl = TvGuidUtils.makeGuidRequestUrl(flagType);
		final String extParam = TvGuidUtils.getExtGuidParam();
		// Set only after every early return, so paths that send nothing never leave the flag stuck
		// at true.
		isFetching = true;
		
		TvGuidUtils.getTvGuidExecutor().execute(new Runnable() {
			@Override
			public void run() {
				int retryNum = 0;
				boolean result = false;
				do {
					retryNum++;
					final String response = TvGuidUtils.getTvGuidConnectUrlPostRst(requestUrl, null, extParam);
					result = parseGuidResult(response, flagType);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						TVCommonLog.e(TAG, "### sendGuidRequest, ex: " + e.toString());
					}
				} while (!result && retryNum < 2);
				
				if (!result && retryNum >= 2){
					initReqFailNum++;
					//请求失败，按失败次数延时重试
					processGuidResult("", "", false);
				}
				isFetching = false;
			}
		});
	}

	/**
	 * Success needs ret 0 and a non-empty guid. A missing secret is filled from guidSecret, or
	 * else from commonGuidSecret. Any exception, including malformed JSON, returns false so the
	 * fetch loop can try again.
	 */
	private boolean parseGuidResult(String content, int type) {
		TVCommonLog.i(TAG, "### parseGuidResult type: " + type + ", content length:" + (content == null ? 0 : content.length()));
		try {
            String fetchedGuid = "";
            String fetchedSecret = "";
            
            JSONObject jsonObject = new JSONObject(content);
            JSONObject resultObj = jsonObject.getJSONObject("result");
            int retCode = resultObj.getInt("ret");
            if (retCode == 0) {
            	JSONObject dataObj = jsonObject.getJSONObject("data");
                if (dataObj.has("guid")) {
                	fetchedGuid = dataObj.optString("guid");
                }
                if (dataObj.has("guid_secret")) {
                	fetchedSecret = dataObj.optString("guid_secret");
                }
                
                int genera_time = 0;
                if (dataObj.has("genera_time")) {
                	genera_time = dataObj.optInt("genera_time");
                }

                if (TextUtils.isEmpty(fetchedGuid) || "00000000000000000000000000000000".equals(fetchedGuid)){
                    TVCommonLog.e(TAG, "### parseGuidResult fail: " + resultObj.optString("msg"));
                    return false;
                } else {
                	
                	boolean isNewlyGot = false;
                	//判断是否新获取
                	synchronized (this) {
                		isNewlyGot = !fetchedGuid.equalsIgnoreCase(guid);
                		if (TextUtils.isEmpty(fetchedSecret)) {
                			if (!TextUtils.isEmpty(guidSecret)){
                				fetchedSecret = guidSecret;
                			} else {
                				fetchedSecret = commonGuidSecret;
                			}
                		}
					}
                	//更新guid缓存
                	TvGuidInfoPrivate privateInfo = TvGuidUtils.makePrivateInfoFromResponse(fetchedGuid, fetchedSecret, genera_time);
                	TvGuidInfoCommon commonInfo = TvGuidUtils.makeFetchedCommonInfoFromPrivateInfo(privateInfo);
                	// Both layer lists are written before the notification, so anything reacting
                	// to it can already find the guid in the caches.
                	savePrivateInfo(privateInfo);
                	saveCommonInfo(commonInfo, 0);

                	//发消息通知
                	processGuidResult(fetchedGuid, fetchedSecret, isNewlyGot);
                    return true;
                }
            }
        } catch (Exception e) {
        	TVCommonLog.e(TAG, "parseGuidResult Exception: " + e.getMessage());
        	return false;
        }
        return false;
	}
	
	/**
	 * For example, 7 failures is not below 5 but is below 10, so the retry waits 600,000 ms.
	 */
	private static int getRetryDelay(int initReqFailNum){
		if (initReqFailNum < shortRetryThreshold) {
			return shortRetryDelay;
        } else if (initReqFailNum < midRetryThreshold) {
        	return midRetryDelay;
        } else {
        	return longRetryDelay;
        }
	}

	/**
	 * An empty guid means either failure or waiting for another fetch; both cases post a checkGuid
	 * after the delay for the current failure count. A real guid resets the counter, is stored as
	 * guid and is announced through TvGuidUtils.notifyGuidFetched.
	 */
	private synchronized void processGuidResult(String resultGuid, String resultSecret, boolean isNewlyGot) {
        TVCommonLog.i(TAG, "### processGuidResult, guid: " + resultGuid + ", guidSecret: " + (TextUtils.isEmpty(resultSecret) ? "" : "***") + ", isNewGuid: " + isNewlyGot + ", mGuidInitReqFailNum:" + initReqFailNum);
        
        // guid无效时，按失败次数延时后重新检测
		if (TextUtils.isEmpty(resultGuid) || "00000000000000000000000000000000".equals(resultGuid)) {
			int delayTime = getRetryDelay(initReqFailNum);
			TVCommonLog.i(TAG, "### processGuidResult delayTime:" + delayTime);
			TvGuidUtils.getTvGuidHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					checkGuid();
				}
			}, delayTime);
		} else {
			//顺利获取到正确的guid
			initReqFailNum = 0;
			guid = resultGuid;
			TvGuidUtils.notifyGuidFetched(resultGuid, resultSecret, isNewlyGot);
		}
	}

	public synchronized String getCommonGuid() {
        return commonGuid;
    }
    
    /**
     * When no guid has been set in memory yet, the value comes from TvGuidUtils.getSPBoxGuid.
     */
    public synchronized String getGuid() {
    	if (!TextUtils.isEmpty(guid)){
    		return guid;
    	}
		return TvGuidUtils.getSPBoxGuid();
    }
    
    /**
     * 检测guid是否可用
     * 所有的方式均失败，则发送请求至guidServer来获取guid
     */
    public synchronized void checkGuid(){
    	
    	// The force-update and change-pt branches keep the cached guid in memory, so getGuid can
    	// serve it while a replacement is requested with flag 5 or 4.
    	TvGuidInfoPrivate privateInfo = findPrivateInfo();
		//须强制更换
		if (TvGuidUtils.isValidGuidForceUpdate(privateInfo)){
			TVCommonLog.i(TAG, "### checkGuid the guid force to update is: " + privateInfo.mGuid);
			guid = privateInfo.mGuid;
			guidSecret = privateInfo.mSecret;
			requestGuid(5);
			return;
		} else if (TvGuidUtils.isValidGuidChangePt(privateInfo)){ //须判断是否预置位
			TVCommonLog.i(TAG, "### checkGuid the guid change pt: " + privateInfo.mGuid);
			guid = privateInfo.mGuid;
			guidSecret = privateInfo.mSecret;
			requestGuid(4);
			return;
		} else if (TvGuidUtils.isValidGuid(privateInfo)) {
			guid = privateInfo.mGuid;
			guidSecret = privateInfo.mSecret;
			//写入
			savePrivateInfo(privateInfo);
			TvGuidInfoCommon commonInfo = TvGuidUtils.makeFetchedCommonInfoFromPrivateInfo(privateInfo);
			saveCommonInfo(commonInfo, 1);
			processGuidResult(privateInfo.mGuid, privateInfo.mSecret, false);
			return;
		}
		
    	// A guid found only in the shared layers or through the compatible lookup is kept as
    	// commonGuid, and a request with flag 7 is sent instead of using that guid directly.
    	TvGuidInfoCommon commonInfo = findCommonInfo(false);
    	//取公有缓存
		if (TvGuidUtils.isValidGuid(commonInfo)){
			commonGuid = commonInfo.mGuid;
			commonGuidSecret = commonInfo.mSecret;
			requestGuid(7);
			return;
		}
		
		//取老版本guid
		TvGuidInfoCompatible compatibleInfo = findCompatibleGuid();
		if (TvGuidUtils.isValidGuid(compatibleInfo)){
			commonGuid = compatibleInfo.mGuid;
			commonGuidSecret = compatibleInfo.mSecret;
			requestGuid(7);
			return;
		}
		
		//各缓存均不存在则发送请求
		requestGuid(1);
    }
    
    /**
     * 设置heartbeat检测的最小间隔(秒)，只接受两小时到两天之间且大于当前值的设置
     * @param minInterval
     */
    public void setCheckMinInterval(long minInterval){
    	final long MIN_CHECK_INTERVAL = (long)2 * 60 * 60 * 1000;           // 两个小时
    	final long MAX_CHECK_INTERVAL = (long)48 * 60 * 60 * 1000;           // 两天(48小时)
    	
    	long interval = minInterval * 1000;
        if (interval >= MIN_CHECK_INTERVAL && interval <= MAX_CHECK_INTERVAL) {
        	if (interval > checkMinInterval){
        		checkMinInterval = interval;
        	}
        }
        TVCommonLog.i(TAG, "### set min check interval to " + minInterval + ", mCheckMinInterval:" + checkMinInterval);
        
    }
    
    /**
     * 定时检测guid的状态，满足间隔条件时发送heartbeat请求
     */
    public synchronized void checkTvGuid() {
    	TVCommonLog.i(TAG, "make check guid request...");
    	//定时检测guid的状态
    	scheduleCheck(checkMinInterval);
    	
        String currentGuid = getGuid();
        //不进行guid的检测
        if (TextUtils.isEmpty(currentGuid)) {
            TVCommonLog.w(TAG, "### try to check tv guid but guid is empty");
            return;
        }
        
        // guid 已经检测过且需要更换，取消检测
        if (!TextUtils.isEmpty(checkedGuid) && checkedGuid.equalsIgnoreCase(currentGuid) && needUpdateFlag == GUID_CHECK_NEED_UPDATE) {
            TVCommonLog.w(TAG, "### guid has check need update return");
            return;
        }

        // 判断重启后那种情形
        if (lastHeartbeatTime <= 0) {
        	long lastCheckTime = TvGuidUtils.getLongForKey("tv_guid_last_check_time", 0);
            long now = System.currentTimeMillis();
            // 在启动检测间隔内，延后到间隔结束再检测
            if (lastCheckTime > 0 && (now - lastCheckTime) <= startCheckInterval) {
            	TVCommonLog.w(TAG, "### in start interval, wait for next heartbeat");
            	if ((now - lastCheckTime) >= 0) {
            		scheduleCheck(startCheckInterval - (now - lastCheckTime) + 1000);
            	}
                return;
            }
        }
		//判断是否满足调用HeartBeat接口的时间间隔
		long now = System.currentTimeMillis();
		if (lastHeartbeatTime > 0 && (now - lastHeartbeatTime) <= checkMinInterval) {
			TVCommonLog.w(TAG, "### wait for next heartbeat");
			// 间隔结束后再执行一次
			if ((now - lastHeartbeatTime) >= 0) {
				scheduleCheck(checkMinInterval - (now - lastHeartbeatTime) + 1000);
			}
			return;
		}
		
		// Returning here leaves lastHeartbeatTime unchanged, so the next periodic run tries again
		// without waiting a full interval.
		String tvsKey = TvGuidUtils.getTVSKey();
        if (TextUtils.isEmpty(tvsKey)) {
            TVCommonLog.w(TAG, "### try to check tv guid but tvskey is empty");
            return;
        }
        
        // 开始检测这个guid，同时保存最新一次请求的时间
        lastHeartbeatTime = System.currentTimeMillis();
        TvGuidUtils.setLongForKey("tv_guid_last_check_time", lastHeartbeatTime);
        //进行heartbeat请求
        requestGuidCheck(currentGuid);
    }
}
