package com.tencent.ktsdk.main.sdk_interface;

/**
 * Statistics reports of the host.
 */
public interface ReportInterface {
    /**
     * @param data JSON text with event_id, event_type (1 begin, 2 end, other KV), optional pr and
     *             an optional "data" object of extra values
     */
    void mtaReport(String data);
}
