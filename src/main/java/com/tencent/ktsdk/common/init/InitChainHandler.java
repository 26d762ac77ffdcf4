/*
 * Runs the SDK's startup work as a linked chain of small step objects, each doing one piece of
 * setup and then calling processNext to hand control on. initChain wires the steps into a tree:
 * the main line runs on the calling thread from crash-handler installation through HttpDNS setup.
 * The account, GUID, local-config, device-function and info-report steps run as one branch on a
 * shared thread pool. Beacon and crash-report setup run as a second pool branch. Every step reads
 * the context field of the single outer instance, and later steps rely on state that earlier steps
 * load, such as the license host manager and platform.
 */
package com.tencent.ktsdk.common.init;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ktcp.tencent.volley.toolbox.Volley;
import com.tencent.bugly.ktsdk.crashreport.CrashReport;
import com.tencent.httpdns.HttpDNSInstance;
import com.tencent.ktsdk.common.common.AccountDBHelper;
import com.tencent.ktsdk.common.common.CommonConfigUtils;
import com.tencent.ktsdk.common.common.CommonLicenseHostMng;
import com.tencent.ktsdk.common.common.CommonNetworkSetting;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.PlatformParser;
import com.tencent.ktsdk.common.devicefunction.DeviceFunctionManager;
import com.tencent.ktsdk.common.localconfig.AllLocalConfigMng;
import com.tencent.ktsdk.common.log.AppFilePaths;
import com.tencent.ktsdk.common.log.DailyLogUtils;
import com.tencent.ktsdk.common.log.ExceptionHandler;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.common.tvid.tvqimei.BeaconHelper;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.plugupdate.PluginUtils;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;
import com.tencent.ktsdk.report.ReportSwitch;
import com.tencent.ktsdk.report.GuidDataManager;
import com.tencent.ktsdk.report.MtaReportInit;
import com.tencent.mid.api.MidService;
import com.tencent.odk.StatConfig;
import com.tencent.odk.StatService;

/**
 * Holds the one shared context and builds the step chain; the step classes are inner, non-static
 * classes, so they read context through this instance.
 */
public class InitChainHandler {
    private static final String TAG = "InitChainHandler";
    /**
     * Captured once when the singleton is first built, so it is whatever UniSDKShell returns at
     * that moment.
     */
    Context context = UniSDKShell.getContext();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile InitChainHandler instance = null;
    /**
     * Set on each init call just before the chain starts; it is left for other code to read, since
     * the shown steps never use it.
     */
    public static long sStartTime = 0;

    private InitChainHandler() {

    }

    /**
     * Checks the field without the lock first, then again inside the lock, so at most one instance
     * is ever created even when threads race.
     */
    public static InitChainHandler getInstance() {
        if (instance == null) {
            synchronized (InitChainHandler.class) {
                if (instance == null) {
                    instance = new InitChainHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a fresh set of step objects and runs the whole chain again; nothing here
     * guards against a second call.
     */
    public static void init() {
        Log.i(TAG, "### InitChainHandler init call!");
        // This setting is changed before any step runs, so the local-config step later in the
        // chain already sees it.
        if (CommonConfigUtils.PT_TVMORE.equalsIgnoreCase(UniSDKShell.getPT())) {
            AllLocalConfigMng.LOGIN_COOKIE_SETTING = AllLocalConfigMng.LOGIN_COOKIE_ENCLOSED;
        }
        ReportSwitch.enabled = true;
        sStartTime = System.currentTimeMillis();
        getInstance().initChain();
    }

    /**
     * 顺序设置
     * 1. InitUncaughtException
     * 2, InitProxySetting
     * 3. InitConfigDomain
     * 4. InitPlatform
     * 5. InitDailyLog
     * 6. InitMtaReport
     * 7. InitHttpDns
     * 8. InitPlug 空步骤
     * 9. InitAccountInfo
     *      在线程池中执行
     * 10. InitGuidData
     * 11. InitLocalConfig
     * 12. InitDeviceFunction
     * 13. InitInfoReport 通用 device report
     * 14. InitBeacon
     *      在线程池中执行
     * 15. InitCrashReport
     */
    private void initChain() {
        AbstractInitHandler initUncaughtException = new InitUncaughtException();
        AbstractInitHandler initProxySetting = new InitProxySetting();
        AbstractInitHandler initConfigDomain = new InitConfigDomain();
        AbstractInitHandler initPlatform = new InitPlatform();
        AbstractInitHandler initDailyLog = new InitDailyLog();
        AbstractInitHandler initMtaReport = new InitMtaReport();
        AbstractInitHandler initHttpDns = new InitHttpDns();
        // 占位
        AbstractInitHandler initPlug = new InitEmptyProcess();
        AbstractInitHandler initAccountInfo = new InitAccountInfo();
        AbstractInitHandler initGuidData = new InitGuidData();
        AbstractInitHandler initLocalConfig = new InitLocalConfig();
        AbstractInitHandler initDeviceFunction = new InitDeviceFunction();
        AbstractInitHandler initInfoReport = new InitInfoReport();
        AbstractInitHandler initPluginHandler = new InitEmptyProcess();
        AbstractInitHandler initBeacon = new InitBeacon();
        // 末尾节点
        AbstractInitHandler initCrashReport = new InitCrashReport();

        // Each step gets a synchronous successor, run on the current thread, and optionally an
        // asynchronous one, submitted to the pool; a step with neither ends its branch.
        initUncaughtException.setInitHandler(initProxySetting, null);
        initProxySetting.setInitHandler(initConfigDomain, null);
        initConfigDomain.setInitHandler(initPlatform, null);
        initPlatform.setInitHandler(initDailyLog, null);
        initDailyLog.setInitHandler(initMtaReport, null);
        initMtaReport.setInitHandler(initHttpDns, null);
        // From HttpDNS the account-to-info-report branch goes to the pool, while the calling
        // thread continues into the empty placeholder step.
        initHttpDns.setInitHandler(initPlug, initAccountInfo);
        // The placeholder submits the beacon branch to the pool and then runs initPluginHandler,
        // which has no successors, so the calling thread's work ends there.
        initPlug.setInitHandler(initPluginHandler, initBeacon);
        // Account info is loaded before GUID, local config, device functions and the info report,
        // all on the same pool thread in this order.
        initAccountInfo.setInitHandler(initGuidData, null);
        initGuidData.setInitHandler(initLocalConfig, null);
        initLocalConfig.setInitHandler(initDeviceFunction, null);
        initDeviceFunction.setInitHandler(initInfoReport, null);
        // The crash report is set up after the beacon on the beacon's pool thread; nothing is
        // wired after it.
        initBeacon.setInitHandler(initCrashReport, null);

        //do init chain
        initUncaughtException.initProcess();
    }

    /**
     * Base class for every step, keeping the two successors set by setInitHandler; both stay null
     * until then.
     */
    private abstract class AbstractInitHandler implements InitInterface {
        // 可以直接执行
        private InitInterface syncHandler;
        // 线程池中执行
        private InitInterface asyncHandler;

        public void setInitHandler(InitInterface syncHandler, InitInterface asyncHandler) {
            this.syncHandler = syncHandler;
            this.asyncHandler = asyncHandler;
        }

        /**
         * The async successor is submitted before the sync one runs, so its branch may run at the
         * same time as the rest of the calling thread's chain.
         */
        public void processNext() {
            if (asyncHandler != null) {
                ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                    @Override
                    public void run() {
                        asyncHandler.initProcess();
                    }
                });
            }
            // If a step throws before it reaches processNext, none of its successors on that
            // branch run; the MTA and crash-report steps catch Throwable for this reason.
            if (syncHandler != null) {
                syncHandler.initProcess();
            }
        }
    }

    /**
     *  InitInterface 定义的初始化接口
     */
    private interface InitInterface {
        public void initProcess();
    }

    /**
     * 捕获各种崩溃
     */
    private class InitUncaughtException extends AbstractInitHandler {
        @Override
        public void initProcess() {
            // Installed first so crashes in all later steps go through this handler into the crash
            // log path.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(context,
                    DailyLogUtils.getCrashLogPath(context), "UniSDK"));

            processNext();
        }
    }

    /**
     * 代理设置，包括正式http和https
     * 1.setProxyIp set http setting
     * 2.setProxyPort set http setting
     * 3.setProxyIpHttps set https setting
     * 4.setProxyPortHttps set https setting
     */
    private class InitProxySetting extends AbstractInitHandler {
        @Override
        public void initProcess() {
            String httpPorxy = UniSDKShell.getProxyIp();
            int httpPort = UniSDKShell.getProxyPort();

            String httpsPorxy = UniSDKShell.getProxyIpHttps();
            int httpsPort = UniSDKShell.getProxyPortHttps();

            TVCommonLog.i(TAG, "### InitProxySetting httpPorxy: " + httpPorxy + ", " + httpPort);
            TVCommonLog.i(TAG, "### InitProxySetting httpsPorxy: " + httpsPorxy + ", " + httpsPort);

            // The HTTP proxy is applied only when both values are usable, for example an empty
            // host or port 0 skips it; once applied it is also pushed into Volley, the stat, MID
            // and crash-report libraries.
            if (!TextUtils.isEmpty(httpPorxy) && httpPort > 0) {
                CommonNetworkSetting.setProxyIp(httpPorxy);
                CommonNetworkSetting.setProxyPort(httpPort);
                Volley.setHost(httpPorxy);
                Volley.setPort(httpPort);
                StatConfig.setHttpProxy(httpPorxy, httpPort);
                MidService.setCustomerPoxy(context, httpPorxy, httpPort);     //设置mid的http
                CrashReport.setHttpProxy(httpPorxy, httpPort);
            }

            // The HTTPS proxy is stored only in CommonNetworkSetting, under the same empty-host
            // and non-positive-port check.
            if (!TextUtils.isEmpty(httpsPorxy) && httpsPort > 0) {
                CommonNetworkSetting.setProxyIpHttps(httpsPorxy);
                CommonNetworkSetting.setProxyPortHttps(httpsPort);
            }

            processNext();
        }
    }

    private class InitConfigDomain extends AbstractInitHandler {

        @Override
        public void initProcess() {
            // The first call creates the singleton and loads its configuration; the crash-report
            // step later reads its Bugly report URL.
            CommonLicenseHostMng.getInstance();  //加载配置
            processNext();
        }
    }

    private class InitPlatform extends AbstractInitHandler {
        @Override
        public void initProcess() {
            // The app key is checked by PlatformParser, and the result is stored as the platform
            // before any network or reporting step runs.
            CommonShellAPI.setPlatform(PlatformParser.verifyAppKey(UniSDKShell.getAppkey()));
            processNext();
        }
    }

    private class InitDailyLog extends AbstractInitHandler {

        @Override
        public void initProcess() {
            //初始化log系统
            if (!UniSDKShell.isLogClose()) {
                // Runs only when logging is not switched off; otherwise TVCommonLog is left
                // uninitialised and the chain simply goes on.
                String logoPath = DailyLogUtils.getDailyLogPath(context);
                String processLogPath = AppFilePaths.getProcessLogCachePath(null, context);
                Log.i(TAG, "log debug: " + UniSDKShell.isDebug());
                TVCommonLog.initLog(context, logoPath, processLogPath, "InitChainHandler",
                        UniSDKShell.isDebug(), 524288, 6);
                TVCommonLog.i(TAG, "init, logoPath: " + logoPath);
            }

            processNext();
        }
    }

    private class InitMtaReport extends AbstractInitHandler {

        @Override
        public void initProcess() {
            /**
             * 初始化QQ统计模块
             */
            try {
                // Failures are caught and logged so a reporting problem cannot stop the chain;
                // processNext sits outside the try for the same reason.
                MtaReportInit.init();
                StatService.trackCustomEvent(context, "onCreate", new String[]{""});
            } catch (Throwable ex) {
                TVCommonLog.i(TAG, "### InitMtaReport ex: " + ex.toString());
            }

            processNext();
        }
    }

    /**
     * 初始化HttpDNS
     */
    private class InitHttpDns extends AbstractInitHandler {

        @Override
        public void initProcess() {
            TVCommonLog.i(TAG, "### InitHttpDns");
            // The shared HTTP client is created only after HttpDNS is initialised, and the account
            // branch started next depends on both.
            HttpDNSInstance.getInstance();
            HttpDNSInstance.initHttpDNS();
            CommonURLConnReq.getCommonHttpClient(true);
            processNext();
        }
    }

    private class InitBeacon extends AbstractInitHandler {

        @Override
        public void initProcess() {
            TVCommonLog.i(TAG, "### InitBeacon");
            // Runs on a pool thread, in parallel with the account branch.
            BeaconHelper.getInstance().initBeaconSDK();
            processNext();
        }
    }

    private class InitAccountInfo extends AbstractInitHandler {

        @Override
        public void initProcess() {
            TVCommonLog.i(TAG, "### init1 load Accountinfo.");
            // The helper is checked or created with the context, then the stored account info is
            // read into memory.
            AccountDBHelper.checkAccountDBHelper(context).getAccountInfo();
            processNext();
        }
    }

    private class InitGuidData extends AbstractInitHandler {

        @Override
        public void initProcess() {
            // Runs after account info on the same pool thread, so GUID loading sees any account
            // data already read.
            GuidDevIdHelper.checkGUID();                                          //加载guid
            processNext();
        }
    }

    private class InitLocalConfig extends AbstractInitHandler {

        @Override
        public void initProcess() {
            AllLocalConfigMng.loadingCommonCfg(context);                          //加载本地配置
            processNext();
        }
    }

    private class InitDeviceFunction extends AbstractInitHandler {

        @Override
        public void initProcess() {
            DeviceFunctionManager.loadingCommonCfg();
            processNext();
        }
    }

    private class InitInfoReport extends AbstractInitHandler {

        @Override
        public void initProcess() {
            // Last step of the account branch; nothing follows it.
            GuidDataManager.getInstance().scheduleInitInfoReport(true);
            processNext();
        }
    }

    private class InitCrashReport extends AbstractInitHandler {

        @Override
        public void initProcess() {
            TVCommonLog.i(TAG, "### init2");
            try {
                // The shell version is read twice and passed as the app version and as SDK extra
                // data, then the report URL loaded by the config-domain step is set before crash
                // reporting starts.
                CrashReport.setAppVersion(context, PluginUtils.getShellVersName()); //获取shell版本号
                CrashReport.setSdkExtraData(context, "YOUR_BUGLY_APP_ID", PluginUtils.getShellVersName());		//获取shell版本号
                CrashReport.setServerUrl(CommonLicenseHostMng.getInstance().getBuglyReportUrl());
                CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false);
            } catch (Throwable ex) {
                TVCommonLog.i(TAG, "### InitCrashReport ex: " + ex.toString());
            }

            // No successors are set for this node, so this call ends the beacon branch.
            processNext();
        }
    }

    private class InitEmptyProcess extends AbstractInitHandler {

        @Override
        public void initProcess() {
            // Does nothing but forward, so the chain shape stays fixed while the step is empty.
            processNext();
        }
    }
}
