/*
 * Gets the device QIMEI from the Beacon SDK on Android Q and later, and holds back the GUID check
 * and the two heartbeats until a QIMEI exists. Callers ask checkNeedGetBeaconQIMEI before each of
 * those steps. If it says to wait, one shared task is posted to the common thread handler and runs
 * checkQimei, which starts Beacon, stores any new QIMEI in memory and SharedPreferences, and then
 * posts the pending steps. While offline, the task is pushed two hours out and a connectivity
 * receiver restarts the fetch when a network returns.
 */
package com.tencent.ktsdk.common.tvid.tvqimei;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.beacon.event.UserAction;
import com.tencent.beacon.upload.InitHandleListener;
import com.tencent.beacon.upload.UploadStrategy;
import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.util.HashMap;
import java.util.Map;

public class BeaconHelper {
    private static final String TAG = "BeaconHelper";

    /**
     * Values passed to checkNeedGetBeaconQIMEI; each selects one of the three checked flags below.
     */
    public static final int QIMEI_CHECK_TYPE_GUID_CHECK = 0;
    public static final int QIMEI_CHECK_TYPE_GUID_HEARTBEAT = 1;
    public static final int QIMEI_CHECK_TYPE_DEVID_HEARTBEAT = 2;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object.
     */
    private static volatile BeaconHelper instance;
    /**
     * Static cache of the QIMEI, shared by the static getTvQIMEI and saveTvQIMEI; an empty value
     * means nothing is cached yet.
     */
    private static String cachedTvQimei = "";
    /**
     * A single task instance, so removeCallbacks can cancel whatever copy is already queued before
     * a new one is posted.
     */
    private Runnable qimeiCheckTask = new QIMEICheckRunnable();

    volatile private boolean beaconInitialized = false;
    /**
     * Set on the first fetch; stops non-forced triggers from queuing the task again.
     */
    private boolean fetchTriggered=false;
    private boolean guidHeartbeatChecked = false;
    private boolean devIdHeartbeatChecked = false;
    private boolean guidChecked = false;
    /**
     * Retry delays: 60,000 ms (one minute) between empty-QIMEI attempts, and 60,000 × 120 =
     * 7,200,000 ms (two hours) when offline or after repeated failures.
     */
    private final int retryDelayMs = 60 * 1000;
    private final int networkRetryDelayMs = retryDelayMs * 120;
    private final int maxNetworkCheckNum = 3;
    /**
     * Counts attempts made with a network but no QIMEI; reaching maxNetworkCheckNum switches to
     * the long delay.
     */
    private int networkAvailableCheckNum = 0;

    public BeaconHelper() {
    }

    public static BeaconHelper getInstance() {
        if (instance == null) {
            synchronized (BeaconHelper.class) {
                if (instance == null) {
                    instance = new BeaconHelper();
                }
            }
        }
        return instance;
    }

    private static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Runs once a QIMEI is known and posts only the steps whose flag is still false, staggered by
     * 0, 1000 and 1200 ms.
     */
    private void handleForAndroidQAfterQIMEI() {
        TVCommonLog.i(TAG, "### handleForAndroidQAfterQIMEI isStartGuidCheck:" + guidChecked
                + ", isStartDevIdHeartbeatCheck:" + devIdHeartbeatChecked
                + ", isStartGuidHeartbeatCheck:" + guidHeartbeatChecked);
        // guid check
        if (!guidChecked) {
            ThreadPoolMng.getInstance().getCommThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    GuidDevIdHelper.checkGUID();
                }
            });
        }
        // devId 心跳
        if (!devIdHeartbeatChecked) {
            ThreadPoolMng.getInstance().getCommThreadHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuidDevIdHelper.checkTvDevId();
                        }
                    }, 1000);
        }
        // guid 心跳
        if (!guidHeartbeatChecked) {
            ThreadPoolMng.getInstance().getCommThreadHandler()
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GuidDevIdHelper.checkTvGuid();
                        }
                    }, 1200);
        }
    }

    /**
     * Body of the shared task. It returns early once all three flags are set; otherwise the
     * network state decides between waiting for connectivity and querying Beacon.
     */
    private synchronized void checkQimei() {
        if (guidHeartbeatChecked && devIdHeartbeatChecked && guidChecked) {
            ThreadPoolMng.getInstance().getCommThreadHandler().removeCallbacks(qimeiCheckTask);
            TVCommonLog.i(TAG, "### checkQIMEI not need check return");
            return;
        }

        boolean isNetworkConnected = CommonUtils.isNetworkConnect();
        // Offline: the receiver will report reconnection, the task is re-queued at the two-hour
        // delay, and the attempt counter starts again from zero.
        if (!isNetworkConnected) {
            registerConnectivityReceiver();
            TVCommonLog.i(TAG, "### checkQIMEI network not available delay check:" + networkRetryDelayMs);
            ThreadPoolMng.getInstance().getCommThreadHandler().removeCallbacks(qimeiCheckTask);
            ThreadPoolMng.getInstance().getCommThreadHandler().postDelayed(qimeiCheckTask, networkRetryDelayMs);
            networkAvailableCheckNum = 0;
            return;
        } else {
            unregisterConnectivityReceiver();
        }

        // Returns at once after the first call, so each pass only reads the current QIMEI.
        initBeaconSDK();

        String beaconQIMEI = UserAction.getQIMEI();
        String lastQIMEI = getTvQIMEI();
        // Stores only a non-empty value that differs from the cached one, ignoring case.
        if (!TextUtils.isEmpty(beaconQIMEI) && !beaconQIMEI.equalsIgnoreCase(lastQIMEI)) {
            saveTvQIMEI(beaconQIMEI);
        }
        TVCommonLog.i(TAG, "### checkQIMEI beaconQIMEI:" + beaconQIMEI + ", mNetworkAvailableCheckNum:"
                + networkAvailableCheckNum);

        if (TextUtils.isEmpty(beaconQIMEI)) {
            // Trace: with the counter at 0, 1 and 2 the task retries after one minute. On the
            // fourth empty pass the counter is 3, so the GUID check runs once without a QIMEI and
            // later retries wait two hours.
            if (networkAvailableCheckNum >= maxNetworkCheckNum) {
                if (!guidChecked) {
                    guidChecked = true;
                    ThreadPoolMng.getInstance().getCommThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            GuidDevIdHelper.checkGUID();
                        }
                    });
                }
                ThreadPoolMng.getInstance().getCommThreadHandler().postDelayed(qimeiCheckTask,
                        networkRetryDelayMs);
            } else {
                ThreadPoolMng.getInstance().getCommThreadHandler().postDelayed(qimeiCheckTask, retryDelayMs);
            }
            networkAvailableCheckNum++;
        } else {
            // With a QIMEI present, the pending checks are posted and any queued retry is
            // cancelled.
            handleForAndroidQAfterQIMEI();
            ThreadPoolMng.getInstance().getCommThreadHandler().removeCallbacks(qimeiCheckTask);
        }
    }

    /**
     * 触发 qimei获取
     * 防止重复触发过多任务，非强制检查时只触发一次
     */
    private void triggerFetchQimei(boolean forceCheck) {
        // 已经触发过且非强制检查
        if (fetchTriggered && !forceCheck) {
            TVCommonLog.i(TAG, "### triggerFetchQIMEI already trigger return");
            return;
        }

        TVCommonLog.i(TAG, "### triggerFetchQIMEI forceCheck:" + forceCheck);

        // Removing before posting leaves at most one queued copy of the task, even when forced.
        ThreadPoolMng.getInstance().getCommThreadHandler().removeCallbacks(qimeiCheckTask);
        ThreadPoolMng.getInstance().getCommThreadHandler()
                .post(qimeiCheckTask);
        fetchTriggered = true;
    }

    private void onStrategyQueryResult(boolean isSuccess) {
    }

    /**
     * 灯塔初始化获得新的qimei后，重新触发qimei获取流程。
     */
    public synchronized void checkOnInitBeaconGetQIMEI() {
        // Has no effect below Android Q, where nothing waits for a QIMEI.
        if (isAndroidQOrLater()) {
            TVCommonLog.i(TAG, "### checkOnInitBeaconGetQIMEI triggerFetchQIMEI trigger checkguid.");
            triggerFetchQimei(true);
        }
    }

    /**
     * 网络可用时，qimei状态检查。
     */
    public synchronized void checkQIMEIOnNetworkAvailable() {
        if (isAndroidQOrLater()) {
            String beaconQIMEI = getTvQIMEI();
            // Acts only when no QIMEI is cached; a known value needs no new fetch when the network
            // returns.
            if (TextUtils.isEmpty(beaconQIMEI)) {
                // 网络可用时，qimei空，触发qimei获取流程，触发checkguid
                TVCommonLog.i(TAG, "### checkQIMEIOnNetworkAvailable QIMEI empty triggerFetchQIMEI.");
                triggerFetchQimei(true);
                // 重置网络可用时的检查次数
                networkAvailableCheckNum = 0;
            }
        }
    }

    /**
     * 检查是否需要执行beaconQIMEI获取流程。
     * 如果不需要执行，同时将当前check标志置位
     */
    public synchronized boolean checkNeedGetBeaconQIMEI(int checkType) {
        // Returns true when the caller must wait, because the task will post that step itself once
        // a QIMEI arrives. Returns false when the step may run now or has already been handled.
        TVCommonLog.d(TAG, "### checkNeedGetBeaconQIMEI checkType:" + checkType);
        boolean hasChecked;
        boolean isWaitGetQIMEI = false;
        switch (checkType) {
            case QIMEI_CHECK_TYPE_DEVID_HEARTBEAT:
                hasChecked = devIdHeartbeatChecked;
                break;
            case QIMEI_CHECK_TYPE_GUID_CHECK:
                hasChecked = guidChecked;
                break;
            case QIMEI_CHECK_TYPE_GUID_HEARTBEAT:
                hasChecked = guidHeartbeatChecked;
                break;
            default:
                // An unknown type counts as already checked, so the method returns false and
                // changes no flag.
                hasChecked = true;
                break;
        }

        if (hasChecked) {
            TVCommonLog.i(TAG, "### checkNeedGetBeaconQIMEI had checked return, checkType:" + checkType);
        } else {
            // 心跳和checkguid需要等待android q上qimei产生后，再执行
            if (isAndroidQOrLater() && TextUtils.isEmpty(getTvQIMEI())) {
                TVCommonLog.i(TAG, "### checkNeedGetBeaconQIMEI QIMEI empty triggerFetchQIMEI.");
                isWaitGetQIMEI = true;
                triggerFetchQimei(false);
            } else {
                // 无需等待qimei，标记为已检查
                if (QIMEI_CHECK_TYPE_GUID_CHECK == checkType) {
                    guidChecked = true;
                } else if (QIMEI_CHECK_TYPE_GUID_HEARTBEAT == checkType) {
                    guidHeartbeatChecked = true;
                } else if (QIMEI_CHECK_TYPE_DEVID_HEARTBEAT == checkType) {
                    devIdHeartbeatChecked = true;
                }
            }
        }

        return isWaitGetQIMEI;
    }

    /**
     * Configures Beacon (report hosts, user ID from the GUID, extra device info) and starts it
     * with a listener that watches for a new QIMEI.
     */
    public synchronized void initBeaconSDK() {
        if (beaconInitialized) {
            TVCommonLog.i(TAG, "### init beacon already init return.");
            return;
        }

        try {
            TVCommonLog.i(TAG, "### init beacon.");
            UploadStrategy.DEFAULT_CC_ENABLE = false;
            UserAction.setLogAble(true, false);
            String testAppKey = "YOUR_BEACON_APP_KEY";
            UserAction.setAppkey(testAppKey);

            UserAction.setReportDomain(CommonLicenseHostMng.getInstance().getBeaconPolicyHost(),
                    CommonLicenseHostMng.getInstance().getBeaconLogHost());
            UserAction.setUserID(CommonShellAPI.getGuid());
            Map<String, String> addInfo = new HashMap<>();
            addInfo.put("PR", UniSDKShell.getPR());
            addInfo.put("PT", UniSDKShell.getPT());
            addInfo.put("CHID", UniSDKShell.getChannel());
            addInfo.put("DV", CommonDeviceUtils.getDevice());
            addInfo.put("MD", CommonDeviceUtils.getModel(UniSDKShell.getContext()));
            addInfo.put("BD", CommonDeviceUtils.getBoard(UniSDKShell.getContext()));
            UserAction.setAdditionalInfo(addInfo);
            // onStrategyQuerySuccess may bring a QIMEI that the synchronous getQIMEI call in
            // checkQimei did not yet have.
            UserAction.initUserAction(UniSDKShell.getContext(), true, 0, new InitHandleListener() {
                @Override
                public void onInitEnd() {
                    TVCommonLog.i(TAG, "### init beacon onInitEnd");
                }

                @Override
                public void onStrategyQuerySuccess() {
                    String beaconQIMEI = UserAction.getQIMEI();
                    String lastQIMEI = getTvQIMEI();
                    TVCommonLog.i(TAG, "### init beacon onStrategyQuerySuccess: " + beaconQIMEI + ", lastQIMEI: " +
                            lastQIMEI);
                    if (!TextUtils.isEmpty(beaconQIMEI)) {
                        if (!beaconQIMEI.equalsIgnoreCase(lastQIMEI)) {
                            saveTvQIMEI(beaconQIMEI);
                            // qimei已更新，重新触发qimei获取流程
                            checkOnInitBeaconGetQIMEI();
                        }
                        onStrategyQueryResult(true);
                    } else {
                        onStrategyQueryResult(false);
                    }
                }
            });
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### init beacon err:" + e.toString());
        }
        // Set even when an exception was caught, so later calls return early either way.
        beaconInitialized = true;
    }

    /**
     * 获取缓存的tv qimei，缓存为空时从SharedPreferences读取。
     */
    public static String getTvQIMEI() {
        // With an empty cache, every call reads SharedPreferences again until a non-empty value
        // has been stored.
        if (!TextUtils.isEmpty(cachedTvQimei)) {
            return cachedTvQimei;
        }

        cachedTvQimei = CommonSharedPreferences.getStringForKey(null, "tv_qimei_sp", "");
        return cachedTvQimei;
    }

    public static void saveTvQIMEI(String qimei) {
        // Empty values are ignored, so a stored QIMEI is never cleared through this method.
        if (!TextUtils.isEmpty(qimei)) {
            cachedTvQimei = qimei;
            CommonSharedPreferences.setStringForKey(null, "tv_qimei_sp", qimei);
        }
    }

    private class QIMEICheckRunnable implements Runnable {

        @Override
        public void run() {
            checkQimei();
        }
    }

    /**
     * Guards against registering the receiver twice, or unregistering it when it is not
     * registered; failures leave the flag unchanged.
     */
    private boolean receiverRegistered;

    private void registerConnectivityReceiver() {
        if (!receiverRegistered) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                UniSDKShell.getContext().registerReceiver(connectivityReceiver, intentFilter);
                receiverRegistered = true;
            } catch (Throwable ignored) {
            }
        }
    }

    private void unregisterConnectivityReceiver() {
        if (receiverRegistered) {
            try {
                UniSDKShell.getContext().unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Registered only while checkQimei finds no network. On a connectivity broadcast that reports
     * a network, it forces a fetch if no QIMEI is cached.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    boolean isNetworkAvailable = false;
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                        isNetworkAvailable = CommonUtils.isNetworkConnect();
                        if (isNetworkAvailable) {
                            checkQIMEIOnNetworkAvailable();
                        }
                    }
                    TVCommonLog.i(TAG, "action: " + action + ", isNetworkAvailable: " + isNetworkAvailable);
                }
            }
        }
    };
}
