/*
 * Declares the preload contract. A caller describes a video with VideoInfo and the viewer with
 * AccountInfo, adds a task with both, and then refers back to it by vid or by the same pair.
 */
package com.tencent.ktsdk.main.sdk_interface;

/**
 * Preloading of videos in the player before they are opened.
 */
public interface PreloadInterface {

    /**
     * Plain mutable holder with public fields and no checks of its own.
     */
    class VideoInfo {
        public String vid;
        /**
         * The requested definition; empty or "auto" means automatic.
         */
        public String vidDef;
        public boolean isCharge;
        public long startPos;
        public long endPos;
    }

    class AccountInfo {
        /**
         * "qq", "wx", "vu" or "ph".
         */
        public String ktLogin;
        public String openId;
        public String accessToken;
        public String vuserid;
        public String vuSession;
    }

    /**
     * The spelling TPYE is part of the public API, so callers must use it as written.
     */
    enum PRELOAD_TASK_TPYE {
        PRELOAD_TYPE_DEFAULT,
        PRELOAD_TYPE_NEXTVID_PREPARE
    }

    /**
     * @return the player's preload id, or -1 on bad input
     */
    int addPreloadTask(VideoInfo videoInfo, AccountInfo accountInfo, PRELOAD_TASK_TPYE taskType);

    void updatePreloadTask(String vid);

    void checkPreloadOpenPlayer(VideoInfo videoInfo, AccountInfo accountInfo);

    /**
     * The spelling "Pleload" is part of the interface, and implementers must match it.
     */
    void clearPleloadChargeVideoInfo();
}
