/*
 * Stores the common guid string as a MediaStore image entry, found by display name, MIME type and
 * relative path. Reading and writing both fill those three keys lazily and then query with the
 * same selection, so a read finds what a write created. A write is skipped whenever a matching
 * entry already exists.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

public class TvGuidCacheLayerCommonMediaStore extends TvGuidCacheLayerCommon {
    /**
     * Empty means not yet resolved. loadMediaStoreInfo fills each key once, and fetches again any
     * key that TvGuidUtils returned empty.
     */
    private String displayName = "";
    private String mimeType = "";
    private String relativePath = "";

    private void loadMediaStoreInfo() {
        if (TextUtils.isEmpty(displayName)) {
            // The private layer passes true here, so this flag is the only input that differs
            // between the two layers' keys.
            displayName = TvGuidUtils.getMediaStoreImageDisplayName(false);
            TVCommonLog.d(getLayerName(), "### getMediaStoreInfo DISPLAY_NAME:" + displayName);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = TvGuidUtils.getMediaStoreImageMimeType();
            TVCommonLog.d(getLayerName(), "### getMediaStoreInfo MIME_TYPE:" + mimeType);
        }
        if (TextUtils.isEmpty(relativePath)) {
            relativePath = TvGuidUtils.getMediaStoreImageRelativePath();
            TVCommonLog.d(getLayerName(), "### getMediaStoreInfo RELATIVE_PATH:" + relativePath);
        }
    }

    @Override
    protected void saveNewGuidLayer(TvGuidInfoCommon info) {
        String saveString = TvGuidUtils.serializeCommonInfoToString(info);
        // An empty serialization means there is nothing to store, so the method returns before any
        // MediaStore query.
        if (TextUtils.isEmpty(saveString)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo empty.");
            return;
        }

        loadMediaStoreInfo();
        // The placeholders are bound in order to args. RELATIVE_PATH is a MediaStore column from
        // API 29, matching the Android Q helpers.
        String SELECTION = MediaStore.Images.Media.DISPLAY_NAME + "=? "
                + "and " + MediaStore.Images.Media.MIME_TYPE + "=? "
                + "and " + MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] args = new String[] {displayName, mimeType, relativePath};
        // An existing entry is never overwritten, so a changed guid is not written here while the
        // old entry remains.
        if (TvGuidUtils.isAndroidQFileExists(TvGuidUtils.IMAGE_PROJECTION, SELECTION, args)) {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase file exist return.");
        } else {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + saveString);
            TvGuidUtils.saveAndroidQFile(saveString, displayName, mimeType, relativePath);
        }
    }

    @Override
    protected String readStringFromLayer() {
        loadMediaStoreInfo();
        String SELECTION = MediaStore.Images.Media.DISPLAY_NAME + "=? "
                + "and " + MediaStore.Images.Media.MIME_TYPE + "=? "
                + "and " + MediaStore.Images.Media.RELATIVE_PATH + "=?";
        String[] args = new String[] {displayName, mimeType, relativePath};
        final String data = TvGuidUtils.getAndroidQFileString(TvGuidUtils.IMAGE_PROJECTION,
                SELECTION, args);
        TVCommonLog.i(getLayerName(), "### getStringFromGuidCacheLayer:" + data);
        return data;
    }

    @Override
    public String getLayerName() {
        return "TvGuidCacheLayerCommonMediaStore";
    }
}
