/*
 * Works out whether the device's hardware HEVC decoder reaches the top player level, and reports
 * the answer to a listener from a pooled thread. probeHevcCapability walks MediaCodecList through
 * reflection and skips encoders and software decoders. For the first hardware HEVC decoder it
 * turns each profile level into a pixel count with getPixelsForLevel and keeps the largest in
 * hwVideoMaxCap. getPlayerLevel then maps that count onto the PLAYER_LEVEL constants. The probe
 * fills the shared static fields and the same task reads them straight after.
 */
package com.tencent.ktsdk.common.common;

import com.tencent.ktsdk.common.log.TVCommonLog;
import com.tencent.ktsdk.main.shellmodule.ThreadPoolMng;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class HWDecUtils {
    public interface HWSupport4KListener {
        void onResult(boolean result);
    }

    /**
     * MIME types of the hardware decoders seen during a probe; cleared when each probe starts.
     */
    private final static ArrayList<String> supportedTypes = new ArrayList<>();
    /**
     * Largest pixel count found for a hardware HEVC decoder. It is 0 until a probe finds one,
     * which maps to PLAYER_LEVEL_1, and nothing here lowers it between probes.
     */
    private static int hwVideoMaxCap = 0;

    public static final int PLAYER_LEVEL_1 = 1;
    public static final int PLAYER_LEVEL_6 = 6;
    public static final int PLAYER_LEVEL_11 = 11;
    public static final int PLAYER_LEVEL_16 = 16;
    public static final int PLAYER_LEVEL_21 = 21;
    public static final int PLAYER_LEVEL_26 = 26;
    public static final int PLAYER_LEVEL_28 = 28;
    public static final int PLAYER_LEVEL_33 = 33;

    /**
     * @param listener 是否支持4k的判断, true:支持; false:不支持
     */
    public static void checkIsSupport4KHw(final HWSupport4KListener listener) {
        // A null listener only logs an error, and no probe runs.
        if (listener == null) {
            TVCommonLog.e("HWDecUtils", "error HWSupport4KListener is null");
        } else {
            // The probe runs on the common executor, so onResult is always called on a pool
            // thread.
            ThreadPoolMng.getInstance().getCommonExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    boolean ret = false;
                    HWDecUtils.probeHevcCapability();
                    int hevclv = getPlayerLevel();
                    TVCommonLog.i("HWDecUtils", "hevclv: " + hevclv);
                    // Only the top level counts. For example, a decoder reporting level 0x4000
                    // gives 8912896 pixels, which falls in the band below 33177600, maps to
                    // PLAYER_LEVEL_33 and yields onResult(true).
                    if (hevclv >= HWDecUtils.PLAYER_LEVEL_33) {
                        ret = true;
                    }
                    listener.onResult(ret);
                }
            });
        }
    }

    /**
     * Bands are checked in rising order and the first upper bound above the capacity wins. Values
     * at or above 33177600 fall through and keep the initial PLAYER_LEVEL_33. For example, 983040
     * is not below 921600 but is below 2073600, which gives PLAYER_LEVEL_21.
     */
    private static int getPlayerLevel() {
        // 将硬解hevc的最大像素能力映射为player的level值
        int level = HWDecUtils.PLAYER_LEVEL_33;
        if (hwVideoMaxCap < 129600) {
            level = HWDecUtils.PLAYER_LEVEL_1;
        } else if (hwVideoMaxCap < 407040) {
            level = HWDecUtils.PLAYER_LEVEL_11;
        } else if (hwVideoMaxCap < 921600) {
            level = HWDecUtils.PLAYER_LEVEL_16;
        } else if (hwVideoMaxCap < 2073600) {
            level = HWDecUtils.PLAYER_LEVEL_21;
        } else if (hwVideoMaxCap < 8294400) {
            level = HWDecUtils.PLAYER_LEVEL_28;
        } else if (hwVideoMaxCap < 33177600) {
            level = HWDecUtils.PLAYER_LEVEL_33;
        }
        return level;
    }

    /**
     * Every codec API call goes through reflection. Any failure, such as a missing method or a
     * failed cast, is caught and logged, and hwVideoMaxCap keeps whatever value it already held.
     */
    private static void probeHevcCapability() {
        try {
            Class mediaCodecListClass = Class.forName("android.media.MediaCodecList");
            Method getCodecCountMethod = mediaCodecListClass.getDeclaredMethod("getCodecCount");
            Method getCodecInfoMethod = mediaCodecListClass.getDeclaredMethod("getCodecInfoAt", new Class[]{Integer.TYPE});
            Class mediaCodecInfoClass = Class.forName("android.media.MediaCodecInfo");
            Method getSupportedTypesMethod = mediaCodecInfoClass.getDeclaredMethod("getSupportedTypes");
            Method getName = mediaCodecInfoClass.getDeclaredMethod("getName");
            Method getCapabilitiesForType = mediaCodecInfoClass.getDeclaredMethod("getCapabilitiesForType", String.class);
            Method isEncoder = mediaCodecInfoClass.getDeclaredMethod("isEncoder");
            Class capsClazz = Class.forName("android.media.MediaCodecInfo$CodecCapabilities");
            Field profileLevelField = capsClazz.getDeclaredField("profileLevels");
            Class profileLevelClazz = Class.forName("android.media.MediaCodecInfo$CodecProfileLevel");
            Field levelField = profileLevelClazz.getDeclaredField("level");
            Field profileField = profileLevelClazz.getDeclaredField("profile");

            supportedTypes.clear();
            // getCodecCount and getCodecInfoAt are static, which is why the receiver passed is
            // null.
            int numCodecs = (int) getCodecCountMethod.invoke(null);
            for (int i = 0; i < numCodecs; i++) {
                Object codecInfo = getCodecInfoMethod.invoke(null, i);
                if ((boolean) isEncoder.invoke(codecInfo)) {
                    continue;
                }
                String codecInfoName = (String) getName.invoke(codecInfo);
                // The name is lowercased so the software-decoder filter below matches whatever the
                // case of the name.
                codecInfoName = codecInfoName.toLowerCase();
                String[] types = (String[]) getSupportedTypesMethod.invoke(codecInfo);
                for (String type : types) {
                    // The filter depends only on the codec name, so a software decoder is skipped
                    // for every type it lists.
                    if (codecInfoName.contains(".google.")
                            || codecInfoName.contains(".sw.")
                            || codecInfoName.contains(".GOOGLE.")
                            || codecInfoName.contains(".SW.")) {
                        continue;// 过滤软件解码器
                    }
                    supportedTypes.add(type);
                    // The method returns at the first match, so this holds exactly when the type
                    // just added is video/hevc; only the first hardware HEVC decoder in list order
                    // is examined.
                    if (supportedTypes.contains("video/hevc")) {// 媒体类型过滤
                        Object capsObj = getCapabilitiesForType.invoke(codecInfo, "video/hevc");// 返回MediaCodecInfo.CodecCapabilities
                        Object[] profileLevels = (Object[]) profileLevelField.get(capsObj);
                        for (Object profileLevel : profileLevels) {
                            int level = (int) levelField.get(profileLevel);
                            int profile = (int) profileField.get(profileLevel);
                            int maxPixelCnt = getPixelsForLevel(profile, level);
                            // Taking >= over all of the decoder's profile levels leaves the
                            // largest pixel count in hwVideoMaxCap.
                            if (maxPixelCnt >= hwVideoMaxCap) {
                                hwVideoMaxCap = maxPixelCnt;
                            }
                        }
                        TVCommonLog.i("HWDecUtils", "mHWVideoMaxCap:" + hwVideoMaxCap);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            TVCommonLog.e("HWDecUtils", e.getMessage());
        }
    }

    /**
     * Maps an HEVC level flag to a maximum pixel count; a level value not listed keeps the 552960
     * default, the same as level 3.
     */
    private static int getPixelsForLevel(int profile, int level) {
        int maxPixelCnt = 552960;
        switch (level) {
            case 0x1:// MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel1:
            case 0x2:// MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel1:
                maxPixelCnt = 36864;
                break;
            case 0x4:// MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel2:
            case 0x8:// MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel2:
                maxPixelCnt = 122880;
                break;
            case 0x10://MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel21:
            case 0x20://MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel21:
                maxPixelCnt = 245760;
                break;
            case 0x40://MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel3:
            case 0x80://MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel3:
                maxPixelCnt = 552960;
                break;
            case 0x100://MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31:
            case 0x200://MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel31:
                maxPixelCnt = 983040;
                break;
            // Levels 4 and 4.1 of both tiers share one count, and likewise all the level 5
            // variants below.
            case 0x400: // MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel4:
            case 0x800: // MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel4:
            case 0x1000: // MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel41:
            case 0x2000: // MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41:
                maxPixelCnt = 2228224;
                break;
            case 0x4000: // MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel5:
            case 0x8000: // MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel5:
            case 0x10000: // MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel51:
            case 0x20000: // MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel51:
            case 0x40000: // MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel52:
            case 0x80000: // MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel52:
                maxPixelCnt = 8912896;
                break;
            case 0x100000:// MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel6:
            case 0x200000:// MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel6:
                maxPixelCnt = 35651584;
                break;
            default:
                break;
        }
        return maxPixelCnt;
    }
}
