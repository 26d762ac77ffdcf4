/*
 * Stores the private guid string as a MediaStore image entry keyed by display name, MIME type and
 * relative path. It mirrors the common MediaStore layer, but passes true for the display name and
 * passes itself to the serializer. Reads and writes resolve the keys lazily and then share one
 * selection. A write never replaces an entry that already exists.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.provider.MediaStore;
import android.text.TextUtils;

import com.tencent.ktsdk.common.log.TVCommonLog;

public class TvGuidCacheLayerPrivateMediaStore extends TvGuidCacheLayerPrivate {
    /**
     * Empty until first use. A key that TvGuidUtils left empty is fetched again on the next call.
     */
    private String displayName = "";
    private String mimeType = "";
    private String relativePath = "";

    private void loadMediaStoreInfo() {
        if (TextUtils.isEmpty(displayName)) {
            displayName = TvGuidUtils.getMediaStoreImageDisplayName(true);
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
    protected void saveNewGuidLayer(TvGuidInfoPrivate info) {
        // Passes this layer to the serializer. An empty result aborts the save before any
        // MediaStore query.
        String saveString = TvGuidUtils.serializePrivateInfoToString(info, this);
        if (TextUtils.isEmpty(saveString)) {
            TVCommonLog.e(getLayerName(), "### saveToLayerInNewGuidCase guidInfo empty.");
            return;
        }

        loadMediaStoreInfo();
        String SELECTION = MediaStore.Images.Media.DISPLAY_NAME + "=? "
                + "and " + MediaStore.Images.Media.MIME_TYPE + "=? "
                + "and " + MediaStore.Images.Media.RELATIVE_PATH + "=?";
        // The order matches the three placeholders in SELECTION: display name, MIME type, relative
        // path.
        String[] args = new String[] {displayName, mimeType, relativePath};
        // If a matching entry exists, the new guid is not written, so the stored string stays as
        // it is.
        if (TvGuidUtils.isAndroidQFileExists(TvGuidUtils.IMAGE_PROJECTION, SELECTION, args)) {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase file exist return.");
        } else {
            TVCommonLog.i(getLayerName(), "### saveToLayerInNewGuidCase:" + saveString);
            TvGuidUtils.saveAndroidQFile(saveString, displayName, mimeType, relativePath);
        }
    }

    @Override
    protected String readStringFromLayer() {
        // Resolving the keys first keeps the read query identical to the one used when saving.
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
        return "TvGuidCacheLayerPrivateMediaStore";
    }
}
