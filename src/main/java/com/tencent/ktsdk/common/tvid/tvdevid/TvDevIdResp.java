/*
 * Holds one parsed server reply for the GET and CHECK requests; the manager stores ids only with
 * retCode 0, and on a heartbeat only with updateFlag 1.
 */
package com.tencent.ktsdk.common.tvid.tvdevid;

public class TvDevIdResp {
    String appDevId = "";
    String commDevId = "";
    String commDevIdSeq = "";
    int updateFlag = 0;
    int heartIntervalSec = 0;

    /**
     * Starts at -1, so a reply that never sets it counts as failed.
     */
    int retCode = -1;
    String errMsg = "";

    public TvDevIdResp() {
    }

    @Override
    public String toString() {
        return "TvDevIdResp{" +
                "ret=" + retCode +
                ", err_msg='" + errMsg + '\'' +
                ", app_devid='" + appDevId + '\'' +
                ", comm_devid='" + commDevId + '\'' +
                ", comm_devid_seq='" + commDevIdSeq + '\'' +
                ", update_flag=" + updateFlag +
                ", heart_interval_sec=" + heartIntervalSec +
                '}';
    }
}
