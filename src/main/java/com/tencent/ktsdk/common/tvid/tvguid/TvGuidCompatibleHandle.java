/*
 * Recovers an existing guid and secret pair left on the device by related apps or earlier
 * installs, so the caller can reuse that identity. findGuid is the only public entry point: it
 * reads the platform tag and context from UniSDKShell, tries two tag-specific sources, then walks
 * a fixed priority chain of shared preferences, files on external storage and system settings. The
 * first source that passes its checks wins. The private readers either fill the
 * TvGuidInfoCompatible passed in and return true, or return a map that is empty on failure, or
 * return the raw first line of a file for a parse helper to split.
 */
package com.tencent.ktsdk.common.tvid.tvguid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.tencent.ktsdk.common.common.CommonSharedPreferences;
import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.UniSDKShell;
import com.tencent.ktsdk.report.GuidDesCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

public class TvGuidCompatibleHandle {

    private static final String TAG = "TvGuidCompatibleHandle";

    /**
     * Every reader rejects a guid equal to this constant, so a record holding it counts as absent
     * and the search moves on to the next source.
     */
    private static final String EMPTY_GUID = "00000000000000000000000000000000";

    /**
     * Looks up an existing guid/secret pair from the known legacy locations, in order of priority.
     */
    public static TvGuidInfoCompatible findGuid() {

        // The platform tag is read once here and drives both the tag-specific branch and every
        // stored-tag match below; the path helper readVideoGuidByPackage fetches its own copy from
        // UniSDKShell.getPT() rather than taking this one.
        String pt = UniSDKShell.getPT();
        Context c = UniSDKShell.getContext();

        // Readers write into this object in place; if no source succeeds, it is returned with
        // whatever field values the constructor left.
        TvGuidInfoCompatible guidInfo = new TvGuidInfoCompatible();
        // The two tag-specific sources return early on success, but on failure execution falls
        // through to the general chain instead of giving up.
        if ("WEIJING".equalsIgnoreCase(pt)) {
            if (readGuidFromWeijingFile(guidInfo)) {
                TVCommonLog.i(TAG, "guid from weijing file.");
                return guidInfo;
            }
        } else if ("ALVILIN".equalsIgnoreCase(pt)) {
            if (readGuidFromAlvilinSettings(guidInfo)) {
                TVCommonLog.i(TAG, "guid from alvilin system setting.");
                return guidInfo;
            }
        }

        // 服务upgrade sharedpreferences
        if (readGuidFromUpgradeService(pt, guidInfo)) {
            TVCommonLog.i(TAG, "guid from upgrade service");
        } else if (readGuidFromVideoApp(pt, guidInfo)) {
            TVCommonLog.i(TAG, "guid from video app");
        } else {
            // The map-based readers return an empty map on any failure, so the size and key checks
            // are the only way success is detected here.
            HashMap<String, String> sdkGuidInfo = readGuidFromSdkSdcard(c, pt);
            if (sdkGuidInfo.size() > 0 && sdkGuidInfo.containsKey("guid") && sdkGuidInfo.containsKey("secret")) {
                TVCommonLog.i(TAG, "guid from sdk sdcard.");
                guidInfo.mGuid = sdkGuidInfo.get("guid");
                guidInfo.mSecret = sdkGuidInfo.get("secret");
            } else {
                HashMap<String, String> upgradeGuidInfo = readGuidFromUpgradeSdcard(c, pt);
                if (upgradeGuidInfo.size() > 0 && upgradeGuidInfo.containsKey("guid") && upgradeGuidInfo.containsKey("secret")) {
                    TVCommonLog.i(TAG, "guid from upgrade sdcard.");
                    guidInfo.mGuid = upgradeGuidInfo.get("guid");
                    guidInfo.mSecret = upgradeGuidInfo.get("secret");
                } else {
                    // The two per-package files are tried in this fixed order, then the shared
                    // guid_VIDEO file under ktcp_video; all three use the six-field record layout.
                    HashMap<String, String> videoGuidInfo1 = parseGuidRecordSixFields(readVideoGuidByPackage("com.ktcp.video"), pt);
                    if (videoGuidInfo1.size() > 0 && videoGuidInfo1.containsKey("guid") && videoGuidInfo1.containsKey("secret")) {
                        TVCommonLog.i(TAG, "guid from video1 sdcard 4.X.");
                        guidInfo.mGuid = videoGuidInfo1.get("guid");
                        guidInfo.mSecret = videoGuidInfo1.get("secret");
                    } else {
                        HashMap<String, String> videoGuidInfo2 = parseGuidRecordSixFields(readVideoGuidByPackage("com.ktcp.tvvideo"), pt);
                        if (videoGuidInfo2.size() > 0 && videoGuidInfo2.containsKey("guid") && videoGuidInfo2.containsKey("secret")) {
                            TVCommonLog.i(TAG, "guid from video2 sdcard 4.X.");
                            guidInfo.mGuid = videoGuidInfo2.get("guid");
                            guidInfo.mSecret = videoGuidInfo2.get("secret");
                        } else {
                            HashMap<String, String> videoGuidInfo4 = parseGuidRecordSixFields(readVideoGuidFromVideoDir(), pt);
                            if (videoGuidInfo4.size() > 0 && videoGuidInfo4.containsKey("guid") && videoGuidInfo4.containsKey("secret")) {
                                TVCommonLog.i(TAG, "guid from video sdcard 4.0.");
                                guidInfo.mGuid = videoGuidInfo4.get("guid");
                                guidInfo.mSecret = videoGuidInfo4.get("secret");
                            } else {
                                // The KTCP_GUID_DIR file and both system settings entries use the
                                // five-field layout, where the tag sits at a different index.
                                HashMap<String, String> videoGuidInfo3 = parseGuidRecordFiveFields(readVideoGuidFromGuidDir(), pt);
                                if (videoGuidInfo3.size() > 0 && videoGuidInfo3.containsKey("guid") && videoGuidInfo3.containsKey("secret")) {
                                    TVCommonLog.i(TAG, "guid from video sdcard 3.3.");
                                    guidInfo.mGuid = videoGuidInfo3.get("guid");
                                    guidInfo.mSecret = videoGuidInfo3.get("secret");
                                } else {
                                    // The stored setting is passed through
                                    // GuidDesCoder.decryptData before the five-field parse, so the
                                    // raw setting is never split directly.
                                    HashMap<String,String> settingGuidInfo = parseGuidRecordFiveFields(GuidDesCoder.decryptData(Settings.System.getString(c.getContentResolver(), "settings_guid_key")), pt);
                                    if (settingGuidInfo.size() > 0 && settingGuidInfo.containsKey("guid") && settingGuidInfo.containsKey("secret")) {
                                        TVCommonLog.i(TAG, "guid from system settings1.");
                                        guidInfo.mGuid = settingGuidInfo.get("guid");
                                        guidInfo.mSecret = settingGuidInfo.get("secret");
                                    } else {
                                        // The settings key is built from the lowercased tag, so a
                                        // tag of "Abc" reads the key "abc_guid".
                                        HashMap<String,String> settingGuid2Info = parseGuidRecordFiveFields(GuidDesCoder.decryptData(Settings.System.getString(c.getContentResolver(), pt.toLowerCase() + "_guid")), pt);
                                        if (settingGuid2Info.size() > 0 && settingGuid2Info.containsKey("guid") && settingGuid2Info.containsKey("secret")) {
                                            TVCommonLog.i(TAG, "guid from system settings2.");
                                            guidInfo.mGuid = settingGuid2Info.get("guid");
                                            guidInfo.mSecret = settingGuid2Info.get("secret");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return guidInfo;
    }

    /**
     * Reads only the first line of a fixed JSON file and succeeds when result.ret is 0 and
     * data.guid is non-empty and not EMPTY_GUID. A missing key or malformed JSON throws
     * JSONException, which is caught and yields false. Unlike the other readers, the secret is not
     * checked for emptiness here.
     */
    private static boolean readGuidFromWeijingFile(TvGuidInfoCompatible guidInfo){

        boolean result = false;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            String path = "/tvinfo/com.helios.vod/mta.json";
            File file = new File(path);
            if (file != null && file.exists()) {
                fileReader = new FileReader(path);
                bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                // The readers are closed as soon as the line is read; the finally block closes
                // them again, which covers an exception thrown before this point.
                bufferedReader.close();
                fileReader.close();
                if (!TextUtils.isEmpty(line)) {
                    TVCommonLog.i(TAG, "getGuidFromWeiJing success");

                    JSONObject json = new JSONObject(line);
                    // getJSONObject and getInt throw when the key is absent, so a file without
                    // result.ret ends in the catch block rather than reading as ret 0.
                    int ret = json.getJSONObject("result").getInt("ret");
                    if (0 == ret) {
                        JSONObject data = json.getJSONObject("data");
                        String guid = data.getString("guid");
                        String secret = data.getString("guid_secret");
                        TVCommonLog.i(TAG, "parse guid: " + guid);
                        if (!TextUtils.isEmpty(guid)) {
                            if (!TvGuidCompatibleHandle.EMPTY_GUID.equals(guid)) {
                                if (guidInfo != null) {
                                    guidInfo.mGuid = guid;
                                    guidInfo.mSecret = secret;
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }


    /**
     * Succeeds only when both settings entries are present: the guid must be non-empty and not
     * EMPTY_GUID, and the secret must be non-empty. No stored tag is compared here; the caller has
     * already matched the tag.
     */
    private static boolean readGuidFromAlvilinSettings(TvGuidInfoCompatible guidInfo){

        boolean result = false;
        Context c = UniSDKShell.getContext();
        String guidSecret=Settings.System.getString(c.getContentResolver(),  "alvilin_guid_secret");
        String guid=Settings.System.getString(c.getContentResolver(),  "alvilin_guid");
        TVCommonLog.i(TAG, "getGuidFromAlvilin guid: " + guid);
        if (!TextUtils.isEmpty(guid) && !TvGuidCompatibleHandle.EMPTY_GUID.equals(guid)) {
            if (!TextUtils.isEmpty(guidSecret)) {
                if (guidInfo != null) {
                    guidInfo.mGuid = guid;
                    guidInfo.mSecret = guidSecret;
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Opens another package's context to read its shared preferences. If that fails, for example
     * because the package is not installed, the method returns false at once. Otherwise the stored
     * guid, secret and tag must all pass the checks below.
     */
    private static boolean readGuidFromUpgradeService(String pt, TvGuidInfoCompatible guidInfo){

        boolean result = false;
        Context c = UniSDKShell.getContext();
        String guid;
        String guidSecret;
        String sPt;
        try {
            Context context = c.createPackageContext("com.ktcp.autoupgrade", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sp = CommonSharedPreferences.getAutoUpgradeSP(context);
            guid = sp.getString("box_guid", "");
            guidSecret = sp.getString("box_guid_secret", "");
            sPt = sp.getString("box_pt", "");
        } catch (Exception e) {
            TVCommonLog.e(TAG, "ex: " + e.toString());
            return result;
        }
        TVCommonLog.i(TAG, "getUpgradeServiceGuid, usGuid: " + guid + ", usPT: " + sPt + ", pt: " + pt);
        if (!TextUtils.isEmpty(guid)) {
            if (!TextUtils.isEmpty(guidSecret)) {
                // The stored tag must equal the current one ignoring case, so a stored "ABC"
                // matches a current "abc", while a stored "XYZ" rejects an otherwise valid guid.
                if (pt.equalsIgnoreCase(sPt)) {
                    if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(guid)) {
                        if (guidInfo != null) {
                            guidInfo.mGuid = guid;
                            guidInfo.mSecret = guidSecret;
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks the preferences of two video packages in turn and accepts the first whose guid,
     * secret and tag pass. A failed package lookup is only logged, and the empty defaults then
     * fail the checks.
     */
    private static boolean readGuidFromVideoApp(String pt, TvGuidInfoCompatible guidInfo){

        boolean result = false;
        Context c = UniSDKShell.getContext();
        String guid = "";
        String guidSecret = "";
        String sPt = "";
        try {
            Context context = c.createPackageContext("com.ktcp.video", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sp = CommonSharedPreferences.getVideoOpenSP(context);
            guid = sp.getString("guid", "");
            guidSecret = sp.getString("guid_secret", "");
            sPt = sp.getString("guid_pt", "");
        } catch (Exception e) {
            TVCommonLog.e(TAG, "ex: " + e.toString());
        }
        TVCommonLog.i(TAG, "getVideoSPGuid[com.ktcp.video], usGuid: " + guid + ", usPT: " + sPt + ", pt: " + pt);
        if (!TextUtils.isEmpty(guid)) {
            if (!TextUtils.isEmpty(guidSecret)) {
                if (pt.equalsIgnoreCase(sPt)) {
                    if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(guid)) {
                        if (guidInfo != null) {
                            guidInfo.mGuid = guid;
                            guidInfo.mSecret = guidSecret;
                        }
                        // The first package's record takes priority, so the method returns here
                        // without reading the second package.
                        return true;
                    }
                }
            }
        }

        // If this lookup fails, the variables keep the first package's values; those already
        // failed the same checks, so the result stays false.
        try {
            Context context = c.createPackageContext("com.ktcp.tvvideo", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences sp = CommonSharedPreferences.getVideoOpenSP(context);
            guid = sp.getString("guid", "");
            guidSecret = sp.getString("guid_secret", "");
            sPt = sp.getString("guid_pt", "");
        } catch (Exception e) {
            TVCommonLog.e(TAG, "ex: " + e.toString());
        }
        TVCommonLog.i(TAG, "getVideoSPGuid[com.ktcp.tvvideo], usGuid: " + guid + ", usPT: " + sPt + ", pt: " + pt);
        if (!TextUtils.isEmpty(guid)) {
            if (!TextUtils.isEmpty(guidSecret)) {
                if (pt.equalsIgnoreCase(sPt)) {
                    if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(guid)) {
                        if (guidInfo != null) {
                            guidInfo.mGuid = guid;
                            guidInfo.mSecret = guidSecret;
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the hidden .MtaSdkData directory on external storage, or "" when storage is not
     * mounted or any exception occurs. Callers treat "" as meaning no source.
     */
    private static String getMtaSdkDataDir(Context c) {
        String path = "";

        try {
            String appDir = "";
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                appDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            if(!TextUtils.isEmpty(appDir)) {
                path = appDir + File.separator + ".MtaSdkData";
            }
        } catch (Exception e) {
        }

        return path;
    }

    /**
     * Expects the first line of .report.dat to be guid;secret;tag and returns a map with guid and
     * secret keys only when all checks pass. A missing file or any read error gives an empty map.
     */
    private static HashMap<String,String> readGuidFromSdkSdcard(Context c, String pt){

        HashMap<String, String> result = new HashMap<String, String>();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            String path = getMtaSdkDataDir(c);
            if (TextUtils.isEmpty(path)) {
                return result;
            }
            File file = new File(path);
            if (file != null && file.exists()) {
                String filePath = path + File.separator + ".report.dat";
                fileReader = new FileReader(filePath);
                bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                bufferedReader.close();
                fileReader.close();
                if (!TextUtils.isEmpty(line)) {
                    // String.split drops trailing empty strings, so "g;s;" gives two parts and is
                    // rejected. "g;s;Abc" with current tag "abc" gives three parts and passes.
                    // "g;;Abc" fails because the secret part is empty.
                    String[] array = line.split(";");
                    if (array != null && array.length == 3) {
                        if (array[2].equalsIgnoreCase(pt)) {
                            if (!TextUtils.isEmpty(array[0])) {
                                if (!TextUtils.isEmpty(array[1])) {
                                    if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(array[0])) {
                                        result.put("guid", array[0]);
                                        result.put("secret", array[1]);
                                        TVCommonLog.i(TAG, "getSDKGuidFromSdcard success, guid: " + array[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same as getMtaSdkDataDir but for the .AppUpgradeData directory, again returning "" when
     * storage is unavailable.
     */
    private static String getAppUpgradeDataDir(Context c) {
        String path = "";

        try {
            String appDir = "";
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                appDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
            if(!TextUtils.isEmpty(appDir)) {
                path = appDir + File.separator + ".AppUpgradeData";
            }
        } catch (Exception e) {
        }

        return path;
    }

    /**
     * Same three-part guid;secret;tag format and checks as readGuidFromSdkSdcard, applied to
     * .upgrade.dat under the upgrade data directory.
     */
    private static HashMap<String,String> readGuidFromUpgradeSdcard(Context c, String pt){

        HashMap<String, String> result = new HashMap<String, String>();
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            String path = getAppUpgradeDataDir(c);
            TVCommonLog.i(TAG, "### getUpgradeGuidFromSdcard path: " + path);
            if (TextUtils.isEmpty(path)) {
                return result;
            }
            File file = new File(path);
            if (file != null && file.exists()) {
                String filePath = path + File.separator + ".upgrade.dat";
                fileReader = new FileReader(filePath);
                bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                bufferedReader.close();
                fileReader.close();
                if (!TextUtils.isEmpty(line)) {
                    String[] array = line.split(";");
                    // A line with more or fewer than three semicolon-separated parts is rejected
                    // outright, so a record with extra fields is never partly used.
                    if (array != null && array.length == 3) {
                        if (array[2].equalsIgnoreCase(pt)) {
                            if (!TextUtils.isEmpty(array[0])) {
                                if (!TextUtils.isEmpty(array[1])) {
                                    if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(array[0])) {
                                        result.put("guid", array[0]);
                                        result.put("secret", array[1]);
                                        TVCommonLog.i(TAG, "getUpgradeGuidFromSdcard success, guid: " + array[0]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Unlike the other directory helpers, this one falls back to the app's cache directory when
     * external storage is not mounted, so it always returns a non-empty path ending in ktcp_video.
     */
    private static String getKtcpVideoDir(Context c) {

        String state = Environment.getExternalStorageState();
        String ktcpDir = "";
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            ktcpDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            ktcpDir = c.getCacheDir().getAbsolutePath();
        }
        ktcpDir += File.separator + "ktcp_video";

        return ktcpDir;
    }

    /**
     * Same fallback rule as getKtcpVideoDir, with the path ending in KTCP_GUID_DIR instead.
     */
    private static String getKtcpGuidDir(Context c) {

        String state = Environment.getExternalStorageState();
        String ktcpDir = "";
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            ktcpDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            ktcpDir = c.getCacheDir().getAbsolutePath();
        }
        ktcpDir += File.separator + "KTCP_GUID_DIR";

        return ktcpDir;
    }

    /**
     * Returns the raw first line of the per-package guid file, or "" when the package name is
     * empty, the file is missing or reading fails. Splitting and validation are left to
     * parseGuidRecordSixFields.
     */
    private static String readVideoGuidByPackage(String packageName){

        String result = "";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;

        if (TextUtils.isEmpty(packageName)) {
            return result;
        }

        Context c = UniSDKShell.getContext();
        String pt = UniSDKShell.getPT();
        String path = getKtcpVideoDir(c) + File.separator + "guid";
        path += File.separator + packageName;
        // The file name uses the uppercased tag, so tag "abc" and a given package resolve to
        // ktcp_video/guid/<package>/guid_ABC.
        path += File.separator + "guid_" + pt.toUpperCase();
        TVCommonLog.i(TAG, "### getVideoGuidFromSdcard2 path: " + path);
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            File file = new File(path);
            if (file == null || !file.exists()) {
                return result;
            }
            fileReader = new FileReader(path);
            bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            fileReader.close();
            if (!TextUtils.isEmpty(line)) {
                TVCommonLog.i(TAG, "getVideoGuidFromSdcard2, line read");
                result = line;
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the first line of the fixed ktcp_video/guid/guid_VIDEO file, or "" on any failure.
     * This path does not depend on the tag.
     */
    private static String readVideoGuidFromVideoDir(){

        String result = "";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        Context c = UniSDKShell.getContext();
        String path = getKtcpVideoDir(c) + File.separator + "guid";
        path += File.separator + "guid_VIDEO";
        TVCommonLog.i(TAG, "### getVideoGuidFromSdcard1 path: " + path);
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            File file = new File(path);
            if (file == null || !file.exists()) {
                return result;
            }
            fileReader = new FileReader(path);
            bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            fileReader.close();
            if (!TextUtils.isEmpty(line)) {
                TVCommonLog.i(TAG, "getVideoGuidFromSdcard1, line read");
                result = line;
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the first line of KTCP_GUID_DIR/guid_VIDEO, or "" on any failure. Callers parse it
     * with the five-field layout.
     */
    private static String readVideoGuidFromGuidDir(){

        String result = "";
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        Context c = UniSDKShell.getContext();
        String path = getKtcpGuidDir(c) + File.separator + "guid_VIDEO";
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        try {
            File file = new File(path);
            if (file == null || !file.exists()) {
                return result;
            }
            fileReader = new FileReader(path);
            bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            bufferedReader.close();
            fileReader.close();
            if (!TextUtils.isEmpty(line)) {
                TVCommonLog.i(TAG, "getVideoGuidFromSdcard, line read");
                result = line;
            }
        } catch (Exception e) {
            TVCommonLog.e(TAG, "Exception: " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Parses a pipe-separated record with exactly six fields: index 0 is the guid, index 1 the
     * secret and index 4 the stored tag. Returns guid and secret only when all three are
     * non-empty, the tag matches ignoring case and the guid is not EMPTY_GUID, and returns an
     * empty map otherwise.
     */
    private static HashMap<String, String> parseGuidRecordSixFields(String strGuid, String pt){

        HashMap<String, String> result = new HashMap<String, String>();
        if (!TextUtils.isEmpty(strGuid) && strGuid.contains("|")) {
            // The pipe is escaped because split takes a regular expression, and an unescaped pipe
            // would match the empty string and split between every character.
            String[] array = strGuid.split("\\|");
            // Trailing empty fields are dropped by split, so "g|s|x|y|Abc|" yields five parts and
            // is rejected here, while "g|s|x|y|Abc|z" yields six and is accepted for tag "abc".
            if (array.length == 6) {
                String guid = array[0];
                String secret = array[1];
                String sPt = array[4];
                if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(sPt)) {
                    if (sPt.equalsIgnoreCase(pt)) {
                        if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(guid)) {
                            result.put("guid", guid);
                            result.put("secret", secret);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same checks as parseGuidRecordSixFields, but for records with exactly five pipe-separated
     * fields, where the stored tag is at index 3.
     */
    private static HashMap<String, String> parseGuidRecordFiveFields(String strGuid, String pt){

        HashMap<String, String> result = new HashMap<String, String>();
        if (!TextUtils.isEmpty(strGuid) && strGuid.contains("|")) {
            String[] array = strGuid.split("\\|");
            if (array.length == 5) {
                String guid = array[0];
                String secret = array[1];
                // For example, "g|s|x|Abc|y" gives guid "g", secret "s" and tag "Abc", which
                // matches a current tag of "abc".
                String sPt = array[3];
                if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(secret) && !TextUtils.isEmpty(sPt)) {
                    if (sPt.equalsIgnoreCase(pt)) {
                        if (!TvGuidCompatibleHandle.EMPTY_GUID.equalsIgnoreCase(guid)) {
                            result.put("guid", guid);
                            result.put("secret", secret);
                        }
                    }
                }
            }
        }

        return result;
    }
}
