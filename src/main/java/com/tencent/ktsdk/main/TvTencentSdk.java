/*
 * Holds one lazily built instance that bundles the four module implementations (charge, query,
 * preload and report) and returns each through a getter typed by its interface. getInstance uses
 * double-checked locking. The first caller builds the object while holding the class lock, and
 * later callers read the volatile field without locking.
 */
package com.tencent.ktsdk.main;

import com.tencent.ktsdk.main.sdk_interface.PreloadInterface;
import com.tencent.ktsdk.main.sdk_interface.QueryInfoInterface;
import com.tencent.ktsdk.main.sdk_interface.ReportInterface;
import com.tencent.ktsdk.main.sdk_interface.VipchargeInterface;
import com.tencent.ktsdk.preload.PreloadInstance;
import com.tencent.ktsdk.query.QueryInfoMng;
import com.tencent.ktsdk.report.MtaReportMng;
import com.tencent.ktsdk.vipcharge.VipchargeInstance;

/**
 * The SDK's entry object. It creates the module objects once, on first use after
 * {@link UniSDKShell#init}, and hands out the same ones on every call.
 */
public class TvTencentSdk {

    /**
     * Told once whether a manual log upload succeeded.
     */
    public interface OnLogUploadListener {
        void onLogUploadResult(boolean success);
    }

    /**
     * Volatile, so a thread that sees a non-null value also sees the module fields that the
     * constructor filled in.
     */
    private static volatile TvTencentSdk instance = null;

    /**
     * Field initialisers run as part of the private constructor, so all four modules are built
     * together, once, while getInstance holds the lock.
     */
    private final VipchargeInterface vipchargeObj = new VipchargeInstance();
    private final QueryInfoInterface queryInfoObj = new QueryInfoMng();
    private final PreloadInterface preloadObj = new PreloadInstance();
    private final ReportInterface reportObj = new MtaReportMng();

    private TvTencentSdk() {
    }

    public static TvTencentSdk getInstance() {
        if (instance == null) {
            synchronized (TvTencentSdk.class) {
                // Checked again under the lock because two threads can both pass the first test
                // before either one builds the object.
                if (instance == null) {
                    instance = new TvTencentSdk();
                }
            }
        }
        return instance;
    }

    public VipchargeInterface getVipchargeObj() {
        return vipchargeObj;
    }

    public QueryInfoInterface getQueryInfoObj() {
        return queryInfoObj;
    }

    public PreloadInterface getPreloadObj() {
        return preloadObj;
    }

    public ReportInterface getReportObj() {
        return reportObj;
    }
}
