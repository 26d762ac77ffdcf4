/*
 * Private guid layer backed by a per-app file on the SD card, overriding the raw save and read
 * steps of TvGuidCacheLayerPrivate. Both steps rebuild the path and go through the cross-process
 * file lock, so another process never reads a half-written line.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

import java.io.File;

/**
 * Private layer in a file under the shared guid/devid root on the SD card (below Android Q only).
 * The file name carries the package and pt, so each app keeps its own record.
 */
public class TvGuidCacheLayerPrivateSdcard extends TvGuidCacheLayerPrivate {

    /**
     * Empty when the SD card root is not available.
     */
    private String getFilePath() {
        String root = TvGuidUtils.getGuidAndTvDevidRootDir();
        if (TextUtils.isEmpty(root)) {
            return "";
        }
        // The pt is upper-cased here, unlike the lower-cased Settings key and MediaStore name;
        // e.g. package p with pt "tv" gives ".../tvguid/guid_p_TV".
        return root + File.separator + "tvguid" + File.separator + "guid_"
                + TvGuidUtils.getPackageName() + "_" + TvGuidUtils.getPt().toUpperCase();
    }

    @Override
    protected void saveNewGuidLayer(TvGuidInfoPrivate info) {
        String saveString = TvGuidUtils.serializePrivateInfoToString(info, this);
        String path = getFilePath();
        // Skipped when encryption failed or there is no SD card, which leaves the old file as it
        // was.
        if (TextUtils.isEmpty(saveString) || TextUtils.isEmpty(path)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo or path empty.");
            return;
        }
        TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + info);
        // The file is replaced by the single record line rather than appended to.
        TvGuidUtils.writeLineStringToFileWithProcessLock(new File(path), saveString);
    }

    @Override
    protected String readStringFromLayer() {
        String path = getFilePath();
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return TvGuidUtils.readLineStringFromFileWithProcessLock(new File(path));
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerPrivateSdcard";
    }
}
