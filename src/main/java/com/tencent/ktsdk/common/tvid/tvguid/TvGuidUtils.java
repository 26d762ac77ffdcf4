/*
 * Single helper behind the guid code, also shared with the devid code. Records become
 * DES-encrypted JSON strings here and are kept in preferences, in SD-card files under a
 * cross-process lock, or in MediaStore entries looked up by display name, MIME type and relative
 * path. The validity rules tell whether a kept record can be used, has to be replaced, or is a
 * recent FETCHING marker. The request builders assemble the get_guid and heart_beat URLs, and
 * notifyGuidFetched publishes a usable guid under box_guid and starts the heartbeats once.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.LanmeVan.LanmeVan;
import com.tencent.ktsdk.common.common.CommonDeviceUtils;
import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.common.CommonShellAPI;
import com.tencent.ktsdk.common.common.CommonURLConnReq;
import com.tencent.ktsdk.common.common.CommonURLMng;
import com.tencent.ktsdk.common.common.CommonUtils;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.common.tvid.GuidDevIdHelper;
import com.tencent.ktsdk.common.tvid.tvqimei.BeaconHelper;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;
import com.tencent.ktsdk.report.GuidDesCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Helpers of the guid layers and of TvGuidManager: validity rules, record (de)serialization,
 * request URLs, storage (preferences, files, MediaStore) and handing a fetched guid on.
 * The MediaStore and file helpers are public because the tvdevid layers use them too.
 */
public class TvGuidUtils {
    private static final String TAG = "TvGuidUtils";

    /**
     * Thirty-two zeros; isUsableGuid rejects it as if it were empty.
     */
    private static final String EMPTY_GUID = "00000000000000000000000000000000";
    /**
     * Where the rest of the SDK reads the guid and its secret (CommonShellAPI.getGuidToken,
     * GuidDataManager.getGuid), in CommonSharedPreferences.
     */
    static final String SP_KEY_BOX_GUID = "box_guid";
    /**
     * notifyGuidFetched writes this key before box_guid.
     */
    static final String SP_KEY_BOX_GUID_SECRET = "box_guid_secret";
    /**
     * Written by AllLocalConfigMng with the guid the config centre wants replaced.
     */
    static final String SP_KEY_FORCE_REQUEST_GUID = "force_request_guid";
    /**
     * How long a FETCHING marker in the common layers holds off other requests: long enough for
     * one request with its retry to finish, short enough that a marker left by a process that
     * died (nothing ever clears it) only delays the next fetch by a couple of minutes.
     */
    static final long FETCHING_VALID_WINDOW_MS = 2 * 60 * 1000L;

    /**
     * Only _ID is queried; the entry's content is opened through its content URI, not read from a
     * column.
     */
    public static final String[] IMAGE_PROJECTION = new String[] {MediaStore.Images.Media._ID};

    /**
     * Static, so it holds for the whole process; compareAndSet lets exactly one notifyGuidFetched
     * call start the heartbeats even when several threads arrive together.
     */
    private static final AtomicBoolean heartbeatStarted = new AtomicBoolean(false);

    // ---------------------------------------------------------------- environment

    public static Context getAppContext() {
        return UniSDKShell.getContext();
    }

    public static String getPackageName() {
        Context context = getAppContext();
        // Without a context the package is "", which then appears empty in file names and setting
        // keys.
        return context == null ? "" : context.getPackageName();
    }

    public static String getPt() {
        return UniSDKShell.getPT();
    }

    public static boolean isSDCardExist() {
        try {
            // Only MEDIA_MOUNTED counts, so a card mounted read-only is reported as missing.
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### isSDCardExist ex:" + e.getMessage());
        }
        return false;
    }

    public static boolean isAndroidQAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static Handler getTvGuidHandler() {
        // notifyGuidFetched posts the heartbeat start to this handler.
        return ThreadPoolMng.getInstance().getCommThreadHandler();
    }

    public static Executor getTvGuidExecutor() {
        return ThreadPoolMng.getInstance().getCommonExecutorService();
    }

    /**
     * The cached TVSKey, possibly empty; an empty or expired key starts a fetch for later calls.
     */
    public static String getTVSKey() {
        return LanmeVan.getTVSKey();
    }

    // ---------------------------------------------------------------- preferences

    public static String getStringForKey(String key, String def) {
        return CommonSharedPreferences.getStringForKey(null, key, def);
    }

    public static void setStringForKey(String key, String value) {
        CommonSharedPreferences.setStringForKey(null, key, value);
    }

    public static void setIntegerForKey(String key, int value) {
        CommonSharedPreferences.setIntForKey(null, key, value);
    }

    /**
     * Longs are kept as decimal strings (the shared preferences helper has no long type).
     */
    public static long getLongForKey(String key, long def) {
        try {
            String value = CommonSharedPreferences.getStringForKey(null, key, "");
            // e.g. "1700" gives 1700 and "" gives def; "abc" throws NumberFormatException, which
            // the catch turns into def.
            return TextUtils.isEmpty(value) ? def : Long.parseLong(value);
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getLongForKey " + key + " ex:" + e.getMessage());
        }
        return def;
    }

    public static void setLongForKey(String key, long value) {
        // e.g. 120000 is stored as the text "120000".
        CommonSharedPreferences.setStringForKey(null, key, String.valueOf(value));
    }

    /**
     * The guid handed on by notifyGuidFetched, "" before there is one.
     */
    public static String getSPBoxGuid() {
        return CommonSharedPreferences.getStringForKey(null, SP_KEY_BOX_GUID, "");
    }

    // ---------------------------------------------------------------- validity rules

    private static boolean isUsableGuid(String guid) {
        // e.g. "" and the all-zero guid are unusable; any other non-empty text passes, with no
        // format check.
        return !TextUtils.isEmpty(guid) && !EMPTY_GUID.equals(guid);
    }

    /**
     * A usable guid (not empty, not all zeros) with a non-empty secret: the secret is what the
     * TVSKey is made with.
     */
    public static boolean isValidGuid(TvGuidInfoPrivate info) {
        return info != null && isUsableGuid(info.mGuid) && !TextUtils.isEmpty(info.mSecret);
    }

    /**
     * Same rule; a common record that carries only a fetch state is not valid.
     */
    public static boolean isValidGuid(TvGuidInfoCommon info) {
        return info != null && isUsableGuid(info.mGuid) && !TextUtils.isEmpty(info.mSecret);
    }

    public static boolean isValidGuid(TvGuidInfoCompatible info) {
        return info != null && isUsableGuid(info.mGuid) && !TextUtils.isEmpty(info.mSecret);
    }

    /**
     * A common record that carries a fetch state, with or without a guid.
     */
    public static boolean isValidFetchingGuidInfo(TvGuidInfoCommon info) {
        // Only the state is looked at: a FETCHED record without a guid still passes, while a
        // record parsed from JSON without a state key does not.
        return info != null && !TextUtils.isEmpty(info.mState);
    }

    /**
     * True while a FETCHING marker made at timestamp is recent: not in the future and at most
     * FETCHING_VALID_WINDOW_MS old.
     */
    public static boolean isFetchingTimeStampValid(long timestamp) {
        long elapsed = System.currentTimeMillis() - timestamp;
        // e.g. with the clock at 1,000,000 ms, a marker from 900,000 is 100,000 ms old and valid;
        // one from 850,000 is 150,000 ms old, past the 120,000 ms window; a timestamp of 0, or one
        // ahead of the clock, is rejected.
        return timestamp > 0 && elapsed >= 0 && elapsed <= FETCHING_VALID_WINDOW_MS;
    }

    /**
     * A valid guid flagged for replacement, by the config centre (force_request_guid holds this
     * guid) or by a heartbeat reply (tv_guid_check_guid holds it with tv_guid_check_update_flg
     * set). Both flags name the guid, so they lapse once a different guid is kept.
     */
    public static boolean isValidGuidForceUpdate(TvGuidInfoPrivate info) {
        if (!isValidGuid(info)) {
            return false;
        }
        // Compared ignoring case, so the flag matches the kept guid whatever its letter case.
        String forceGuid = CommonSharedPreferences.getStringForKey(null, SP_KEY_FORCE_REQUEST_GUID, "");
        if (info.mGuid.equalsIgnoreCase(forceGuid)) {
            return true;
        }
        String checkedGuid = getStringForKey(TvGuidManager.TV_GUID_CHECK_GUID, "");
        // A missing flag defaults to not-needed, so only a stored need-update reply can trigger a
        // replacement.
        int updateFlag = CommonSharedPreferences.getIntForKey(null, TvGuidManager.TV_GUID_CHECK_UPDATE_FLG,
                TvGuidManager.GUID_CHECK_NOT_NEED_UPDATE);
        // The update flag alone is not enough; it must come with this very guid, so a flag kept
        // for an earlier guid is ignored.
        return info.mGuid.equalsIgnoreCase(checkedGuid) && updateFlag == TvGuidManager.GUID_CHECK_NEED_UPDATE;
    }

    /**
     * A valid guid kept for another pt than the current one (e.g. a preinstalled build).
     */
    public static boolean isValidGuidChangePt(TvGuidInfoPrivate info) {
        // The comparison ignores case, so "TV" and "tv" are the same pt, and an empty mPt never
        // counts as a change.
        return isValidGuid(info) && !TextUtils.isEmpty(info.mPt) && !info.mPt.equalsIgnoreCase(getPt());
    }

    // ---------------------------------------------------------------- records

    public static TvGuidInfoPrivate makePrivateInfoFromResponse(String guid, String secret, int generaTime) {
        TvGuidInfoPrivate info = new TvGuidInfoPrivate();
        // Nulls from the response become "", so the record never holds null text fields.
        info.mGuid = guid == null ? "" : guid;
        info.mSecret = secret == null ? "" : secret;
        info.mGeneraTime = generaTime;
        // Stamped with the current pt, which isValidGuidChangePt compares on later reads.
        info.mPt = getPt();
        return info;
    }

    public static TvGuidInfoCommon makeFetchedCommonInfoFromPrivateInfo(TvGuidInfoPrivate privateInfo) {
        if (privateInfo == null) {
            return null;
        }
        TvGuidInfoCommon info = new TvGuidInfoCommon();
        info.mGuid = privateInfo.mGuid;
        info.mSecret = privateInfo.mSecret;
        info.mState = TvGuidInfoCommon.STATE_FETCHED;
        // This is the time of the copy, not the time the guid was generated; the private record
        // keeps that in mGeneraTime.
        info.mTimestamp = System.currentTimeMillis();
        return info;
    }

    /**
     * The marker written before a plain request: state FETCHING, the current time, no guid.
     */
    public static TvGuidInfoCommon makeFetchingCommonInfoBySendReq() {
        TvGuidInfoCommon info = new TvGuidInfoCommon();
        info.mState = TvGuidInfoCommon.STATE_FETCHING;
        // This timestamp starts the FETCHING_VALID_WINDOW_MS window that isFetchingTimeStampValid
        // checks; guid and secret stay "".
        info.mTimestamp = System.currentTimeMillis();
        return info;
    }

    /**
     * Records are JSON, DES-encrypted with GuidDesCoder (they hold the secret and some layers are
     * readable by other apps). "" for a null record or when encryption fails, which the layers
     * take as "do not save". The layer does not change the format.
     */
    public static String serializePrivateInfoToString(TvGuidInfoPrivate info, TvGuidCacheLayer<TvGuidInfoPrivate> layer) {
        if (info == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("guid", info.mGuid);
            json.put("secret", info.mSecret);
            json.put("genera_time", info.mGeneraTime);
            json.put("pt", info.mPt);
            // The whole JSON text is encrypted, so no field is readable in the stored string; an
            // exception from encryptData lands in the catch and gives "".
            return GuidDesCoder.encryptData(json.toString());
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### serializePrivateInfoToString ex:" + e.getMessage());
        }
        return "";
    }

    /**
     * null for null, empty, undecryptable or unparsable text.
     */
    public static TvGuidInfoPrivate serializeStringToPrivateInfo(String data, TvGuidCacheLayer<TvGuidInfoPrivate> layer) {
        JSONObject json = decryptToJson(data);
        if (json == null) {
            return null;
        }
        TvGuidInfoPrivate info = new TvGuidInfoPrivate();
        // optString and optInt return "" and 0 for missing keys, so a partial record still parses,
        // and isValidGuid decides later whether it is usable.
        info.mGuid = json.optString("guid");
        info.mSecret = json.optString("secret");
        info.mGeneraTime = json.optInt("genera_time");
        info.mPt = json.optString("pt");
        return info;
    }

    public static String serializeCommonInfoToString(TvGuidInfoCommon info) {
        if (info == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("guid", info.mGuid);
            json.put("secret", info.mSecret);
            json.put("state", info.mState);
            json.put("timestamp", info.mTimestamp);
            return GuidDesCoder.encryptData(json.toString());
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### serializeCommonInfoToString ex:" + e.getMessage());
        }
        return "";
    }

    public static TvGuidInfoCommon serializeStringToCommonInfo(String data) {
        JSONObject json = decryptToJson(data);
        if (json == null) {
            return null;
        }
        TvGuidInfoCommon info = new TvGuidInfoCommon();
        info.mGuid = json.optString("guid");
        info.mSecret = json.optString("secret");
        info.mState = json.optString("state");
        // A missing timestamp reads as 0, which isFetchingTimeStampValid rejects.
        info.mTimestamp = json.optLong("timestamp");
        return info;
    }

    private static JSONObject decryptToJson(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // A thrown error and an empty decryption both end as null, so callers see a single
            // failure case.
            String plain = GuidDesCoder.decryptData(data);
            return TextUtils.isEmpty(plain) ? null : new JSONObject(plain);
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### decryptToJson ex:" + e.getMessage());
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    /**
     * get_guid URL. The guid sent is the one the request is about: the common or legacy guid for
     * flag 7, the kept guid for 4 (pt changed) and 5 (forced update), none for 1 (nothing kept).
     * Q-UA is the plugin QUA (URL-encoded), as the TVSKey request sends it.
     */
    public static String makeGuidRequestUrl(int flagType) {
        String guid = "";
        // Any other flag value sends an empty guid, the same as flag 1.
        if (flagType == 7) {
            guid = TvGuidManager.getInstance().getCommonGuid();
        } else if (flagType == 4 || flagType == 5) {
            guid = TvGuidManager.getInstance().getGuid();
        }
        // "flag=" is appended with no separator, so getGuidUrl has to supply the trailing "?" or
        // "&".
        return CommonURLMng.getGuidUrl() + "flag=" + flagType
                + "&guid=" + CommonUtils.urlEncode(guid)
                + "&Q-UA=" + CommonShellAPI.getPluginUpgradeQua()
                + "&tv_qimei=" + CommonUtils.urlEncode(BeaconHelper.getTvQIMEI())
                + "&format=json";
    }

    /**
     * get_guid POST body: form-encoded device information.
     */
    public static String getExtGuidParam() {
        Context context = getAppContext();
        // Each value here is encoded exactly once, so a "&" or "=" inside one cannot start a new
        // form field.
        return "android_id=" + CommonUtils.urlEncode(CommonDeviceUtils.getAndroidID(context))
                + "&mac=" + CommonUtils.urlEncode(CommonDeviceUtils.getWifiMacAddr(context))
                + "&mac_wire=" + CommonUtils.urlEncode(CommonDeviceUtils.getEthMac(context))
                // These four come URL-encoded already.
                + "&device=" + CommonDeviceUtils.getDevice()
                + "&model=" + CommonDeviceUtils.getModel(context)
                + "&board=" + CommonDeviceUtils.getBoard(context)
                + "&manufacturer=" + CommonDeviceUtils.getManufacturer()
                + "&pt=" + CommonUtils.urlEncode(getPt())
                + "&channel=" + CommonUtils.urlEncode(UniSDKShell.getChannel());
    }

    /**
     * heart_beat URL for the current guid, with the TVSKey.
     */
    public static String makeGuidCheckRequestUrl() {
        // The first field starts with "&", so getGuidCheckUrl has to end inside an existing query
        // string.
        return CommonURLMng.getGuidCheckUrl()
                + "&guid=" + CommonUtils.urlEncode(TvGuidManager.getInstance().getGuid())
                + "&tv_skey=" + CommonUtils.urlEncode(getTVSKey())
                + "&Q-UA=" + CommonShellAPI.getPluginUpgradeQua();
    }

    /**
     * POST; "" on any failure, never null.
     */
    public static String getTvGuidConnectUrlPostRst(String url, String cookie, String postBody) {
        // A null body is sent as "", so the connection helper always receives a body.
        String result = CommonURLConnReq.connectUrlPost(url, cookie, postBody == null ? "" : postBody, false);
        return result == null ? "" : result;
    }

    /**
     * GET; "" on any failure, never null (the heartbeat parser only catches JSONException).
     */
    public static String getTvGuidHeartbeatConnectUrlRst(String url, String cookie) {
        String result = CommonURLConnReq.connectUrl(url, cookie);
        return result == null ? "" : result;
    }

    // ---------------------------------------------------------------- handing the guid on

    /**
     * Called with every valid guid, cached or newly fetched. Keeps it where the rest of the SDK
     * reads it (box_guid, box_guid_secret) and, the first time, starts the devid and guid
     * heartbeats, which otherwise only the Android Q QIMEI path starts.
     */
    public static void notifyGuidFetched(String guid, String secret, boolean isNewlyGot) {
        TVCommonLog.i(TAG, "### notifyGuidFetched guid:" + guid + ", isNewlyGot:" + isNewlyGot);
        // The secret goes first, so whoever sees the new guid also sees its secret.
        if (!TextUtils.isEmpty(secret)
                && !secret.equals(CommonSharedPreferences.getStringForKey(null, SP_KEY_BOX_GUID_SECRET, ""))) {
            // Reached only for a non-empty secret that differs from the stored one, so an empty
            // secret never clears a kept secret and an unchanged one is not rewritten.
            CommonSharedPreferences.setStringForKey(null, SP_KEY_BOX_GUID_SECRET, secret);
        }
        if (!TextUtils.equals(guid, getSPBoxGuid())) {
            // Written only when it differs from the stored guid, so a start from a cached guid
            // does not rewrite preferences.
            CommonSharedPreferences.setStringForKey(null, SP_KEY_BOX_GUID, guid);
        }
        // Only the first call ever posts; later calls, even with a newly fetched guid, do not post
        // again.
        if (heartbeatStarted.compareAndSet(false, true)) {
            // Posted, not called: this runs inside TvGuidManager's lock.
            getTvGuidHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler thread: the devid check first, then the guid check, one
                    // after the other.
                    GuidDevIdHelper.checkTvDevId();
                    GuidDevIdHelper.checkTvGuid();
                }
            });
        }
    }

    // ---------------------------------------------------------------- files

    /**
     * Shared root of the guid and devid files on the SD card, "" when there is no card.
     */
    public static String getGuidAndTvDevidRootDir() {
        if (!isSDCardExist()) {
            return "";
        }
        try {
            // e.g. a storage root /sdcard gives /sdcard/ktcp_tvid, the folder that holds both guid
            // and devid files.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ktcp_tvid";
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getGuidAndTvDevidRootDir ex:" + e.getMessage());
        }
        return "";
    }

    /**
     * Replaces the file's content with one line, under an exclusive lock shared by processes.
     */
    public static boolean writeLineStringToFileWithProcessLock(File file, String line) {
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            File parent = file.getParentFile();
            // Missing parent folders are created first; if that fails nothing is opened and false
            // is returned.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                TVCommonLog.e(TAG, "### writeLine mkdirs failed: " + parent);
                return false;
            }
            raf = new RandomAccessFile(file, "rw");
            // Blocks until no other process holds a lock on the file, shared readers included.
            lock = raf.getChannel().lock();
            // Mode "rw" does not truncate on open, so the file is emptied here, after the lock is
            // held; a shorter record cannot leave the tail of a longer one, and a reader waiting
            // for its shared lock never sees the empty file.
            raf.setLength(0);
            // The trailing newline is stripped again by firstLine on read.
            raf.write((line + "\n").getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### writeLine " + file + " ex:" + e.getMessage());
        } finally {
            // Runs on every path, including the early mkdirs return, where both are still null.
            closeQuietly(lock, raf);
        }
        return false;
    }

    /**
     * The file's first line under a shared lock, "" when it is missing or unreadable.
     */
    public static String readLineStringFromFileWithProcessLock(File file) {
        if (file == null || !file.exists()) {
            return "";
        }
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            raf = new RandomAccessFile(file, "r");
            // Shared lock from position 0 over the whole file: readers can hold it together but
            // wait while a writer holds the exclusive one; a shared lock needs a channel open for
            // reading, which mode "r" gives.
            lock = raf.getChannel().lock(0, Long.MAX_VALUE, true);
            // At most 64 KB is read, which also keeps the int cast in range; e.g. a 100 KB file
            // yields its first 65,536 bytes.
            byte[] bytes = new byte[(int) Math.min(raf.length(), 64 * 1024)];
            raf.readFully(bytes);
            return firstLine(new String(bytes, "UTF-8"));
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### readLine " + file + " ex:" + e.getMessage());
        } finally {
            closeQuietly(lock, raf);
        }
        return "";
    }

    private static String firstLine(String text) {
        int end = text.indexOf('\n');
        // trim also removes a "\r", so "abc\r\nxyz" gives "abc"; text without a newline is
        // returned whole, trimmed.
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /**
     * Each step has its own try, so a failed release still lets the file close.
     */
    private static void closeQuietly(FileLock lock, RandomAccessFile raf) {
        try {
            if (lock != null) {
                lock.release();
            }
        } catch (Exception ignored) {
        }
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (Exception ignored) {
        }
    }

    // ---------------------------------------------------------------- MediaStore (Android Q+)

    /**
     * Display name of the guid record in MediaStore: one per package and pt for the private
     * record, one for the whole device for the common record.
     */
    public static String getMediaStoreImageDisplayName(boolean isPrivate) {
        if (isPrivate) {
            // e.g. package p with pt "TV" gives "ktsdk_guid_p_tv.png"; the lower-cased pt makes
            // "TV" and "tv" share one entry.
            return "ktsdk_guid_" + getPackageName() + "_" + getPt().toLowerCase() + ".png";
        }
        return "ktsdk_guid_common.png";
    }

    public static String getMediaStoreImageMimeType() {
        return "image/png";
    }

    public static String getMediaStoreImageRelativePath() {
        // e.g. "Pictures/ktsdk/"; the selection compares RELATIVE_PATH for equality, so the same
        // text, trailing separator included, must be used both to save an entry and to find it.
        return Environment.DIRECTORY_PICTURES + File.separator + "ktsdk" + File.separator;
    }

    private static ContentResolver getResolver() {
        Context context = getAppContext();
        return context == null ? null : context.getContentResolver();
    }

    private static Uri getImagesUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * The _ID of the first entry matching the selection, -1 when there is none or the resolver
     * holds no MediaStore.
     */
    private static long findAndroidQFileId(String[] projection, String selection, String[] args) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = getResolver();
            if (resolver != null) {
                // No sort order is passed, so when several entries match, MediaStore decides which
                // one comes first.
                cursor = resolver.query(getImagesUri(), projection, selection, args, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                // Also -1 when the cursor has no _ID column.
                return index >= 0 ? cursor.getLong(index) : -1;
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### findAndroidQFile ex:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static boolean isAndroidQFileExists(String[] projection, String selection, String[] args) {
        // Only checks that an entry matches; its content is not read.
        return findAndroidQFileId(projection, selection, args) >= 0;
    }

    /**
     * Adds a new entry holding content. False when MediaStore refuses it.
     */
    public static boolean saveAndroidQFile(String content, String displayName, String mimeType, String relativePath) {
        try {
            ContentResolver resolver = getResolver();
            if (resolver == null) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            // insert only creates the entry; the content is then written through the returned URI,
            // and a null URI means MediaStore refused the insert.
            Uri uri = resolver.insert(getImagesUri(), values);
            return uri != null && writeContent(resolver, uri, content, "w");
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### saveAndroidQFile ex:" + e.getMessage());
        }
        return false;
    }

    /**
     * Replaces the content of the entry matching the selection. False when there is none.
     */
    public static boolean overwriteAndroidQFile(String content, String[] projection, String selection, String[] args) {
        long id = findAndroidQFileId(projection, selection, args);
        ContentResolver resolver = getResolver();
        if (id < 0 || resolver == null) {
            return false;
        }
        // "wt" truncates, so writing "xy" over "abcd" leaves "xy" and never "xycd".
        return writeContent(resolver, ContentUris.withAppendedId(getImagesUri(), id), content, "wt");
    }

    private static boolean writeContent(ContentResolver resolver, Uri uri, String content, String mode) {
        OutputStream out = null;
        try {
            out = resolver.openOutputStream(uri, mode);
            if (out == null) {
                return false;
            }
            // Written without a trailing newline; readers take only the first line, so either form
            // reads the same.
            out.write(content.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### writeContent ex:" + e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * First line of the entry matching the selection, "" when there is none.
     */
    public static String getAndroidQFileString(String[] projection, String selection, String[] args) {
        long id = findAndroidQFileId(projection, selection, args);
        ContentResolver resolver = getResolver();
        if (id < 0 || resolver == null) {
            return "";
        }
        InputStream in = null;
        try {
            in = resolver.openInputStream(ContentUris.withAppendedId(getImagesUri(), id));
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The cap is checked before each write, so the total can pass 64 KB by less than one
            // buffer; e.g. 65,000 bytes plus a 1,024-byte read gives 66,024 before the loop stops.
            while ((n = in.read(buf)) > 0 && bos.size() < 64 * 1024) {
                bos.write(buf, 0, n);
            }
            // Only the first line counts, trimmed, as in the file reader.
            return firstLine(bos.toString("UTF-8"));
        } catch (Exception e) {
            TVCommonLog.e(TAG, "### getAndroidQFileString ex:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
        return "";
    }
}
