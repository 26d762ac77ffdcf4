/*
 * Common guid layer backed by one file that every app on the device shares. It overrides the two
 * raw storage steps of TvGuidCacheLayerCommon: writing an encrypted record and reading its text
 * back. Both steps rebuild the path on each call, so a card that is removed or mounted later is
 * noticed on the next call, and the last app to write wins.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

import java.io.File;

/**
 * Common layer in one file under the shared guid/devid root on the SD card (below Android Q
 * only); every app on the device reads and writes the same file, under a process lock.
 */
public class TvGuidCacheLayerCommonSdcard extends TvGuidCacheLayerCommon {

    private String getFilePath() {
        String root = TvGuidUtils.getGuidAndTvDevidRootDir();
        if (TextUtils.isEmpty(root)) {
            return "";
        }
        // e.g. root /sdcard/ktcp_tvid gives /sdcard/ktcp_tvid/tvguid/guid_common; the writer
        // creates the tvguid folder when it is missing.
        return root + File.separator + "tvguid" + File.separator + "guid_common";
    }

    @Override
    protected void saveNewGuidLayer(TvGuidInfoCommon info) {
        String saveString = TvGuidUtils.serializeCommonInfoToString(info);
        String path = getFilePath();
        // Empty text means encryption failed or there is no SD card; nothing is written, so the
        // file keeps its previous record.
        if (TextUtils.isEmpty(saveString) || TextUtils.isEmpty(path)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo or path empty.");
            return;
        }
        TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + info);
        // The whole file is replaced under the cross-process lock, so readers never see two
        // records or a half-written one.
        TvGuidUtils.writeLineStringToFileWithProcessLock(new File(path), saveString);
    }

    @Override
    protected String readStringFromLayer() {
        String path = getFilePath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        // A missing file reads as "", which parses to no record.
        return TvGuidUtils.readLineStringFromFileWithProcessLock(new File(path));
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerCommonSdcard";
    }
}
