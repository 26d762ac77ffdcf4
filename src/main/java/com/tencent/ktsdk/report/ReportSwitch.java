/*
 * One volatile flag that the report senders read at send time, so a change made on any thread
 * reaches the next report.
 */
package com.tencent.ktsdk.report;

/**
 * Global switch for the SDK's own start-up and app reports (the device report of
 * GuidDataManager.scheduleInitInfoReport and AppReportManager). InitChainHandler.init() turns it
 * on before the start-up chain runs; until then those reports are not sent.
 */
public class ReportSwitch {
    public static volatile boolean enabled = false;
}
