// Stand-in for the player SDK's download proxy: the factory manager and
// its play manager. A plain stand-in that keeps what it is given; the getters let tests read it.
package com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner;

import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the one play manager of the process; never null.
 */
public class TVKFactoryManager {
    private static final PlayManager sPlayManager = new PlayManager();

    public static PlayManager getPlayManager() {
        return sPlayManager;
    }

    /**
     * The download proxy's play manager: keeps the cookie, the open-API credentials, whether the
     * app is in front, how often charge video info was cleared, and the preload tasks. Preload
     * ids start at 1 and increase; stopPlay ends a task, which stays readable.
     */
    public static final class PlayManager {
        private String mCookie = "";
        private String[] mOpenApi = new String[]{"", "", "", ""};
        private boolean mAppInFront = true;
        private int mClearChargeCount;
        private int mNextPreloadId = 1;
        private final Map<Integer, PreloadTask> mPreloadTasks = new LinkedHashMap<>();

        private PlayManager() {
        }

        public synchronized void setCookie(String cookie) {
            mCookie = cookie;
        }

        public synchronized String getCookie() {
            return mCookie;
        }

        public synchronized void setOpenApi(String openId, String accessToken, String appId, String pf) {
            mOpenApi = new String[]{openId, accessToken, appId, pf};
        }

        /** openId, accessToken, appId, pf as last set. */
        public synchronized String[] getOpenApi() {
            return mOpenApi.clone();
        }

        public synchronized void appToFront() {
            mAppInFront = true;
        }

        public synchronized void appToBack() {
            mAppInFront = false;
        }

        /** True until appToBack, and again after appToFront. */
        public synchronized boolean isAppInFront() {
            return mAppInFront;
        }

        public synchronized void clearChargeVideoInfo() {
            mClearChargeCount++;
        }

        public synchronized int getClearChargeCount() {
            return mClearChargeCount;
        }

        /**
         * Records a preload with the cookie and open-API credentials set at this moment and
         * returns its id.
         */
        public synchronized int startPreload(TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo,
                                             String definition, long startPos, long endPos) {
            int id = mNextPreloadId++;
            mPreloadTasks.put(id, new PreloadTask(id, userInfo, videoInfo, definition, startPos,
                    endPos, mCookie, mOpenApi.clone()));
            return id;
        }

        /** Ends the task with this id; unknown ids are ignored. */
        public synchronized void stopPlay(int preloadId) {
            PreloadTask task = mPreloadTasks.get(preloadId);
            if (task != null) {
                task.mActive = false;
            }
        }

        /** The task with this id, running or ended, or null. */
        public synchronized PreloadTask getPreloadTask(int preloadId) {
            return mPreloadTasks.get(preloadId);
        }

        /** Ids of the tasks not yet ended, oldest first. */
        public synchronized List<Integer> getActivePreloadIds() {
            List<Integer> ids = new ArrayList<>();
            for (PreloadTask task : mPreloadTasks.values()) {
                if (task.mActive) {
                    ids.add(task.mId);
                }
            }
            return ids;
        }
    }

    /** One preload as it was handed over. */
    public static final class PreloadTask {
        private final int mId;
        private final TVKUserInfo mUserInfo;
        private final TVKPlayerVideoInfo mVideoInfo;
        private final String mDefinition;
        private final long mStartPos;
        private final long mEndPos;
        private final String mCookie;
        private final String[] mOpenApi;
        private volatile boolean mActive = true;

        PreloadTask(int id, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo, String definition,
                    long startPos, long endPos, String cookie, String[] openApi) {
            mId = id;
            mUserInfo = userInfo;
            mVideoInfo = videoInfo;
            mDefinition = definition;
            mStartPos = startPos;
            mEndPos = endPos;
            mCookie = cookie;
            mOpenApi = openApi;
        }

        public int getId() {
            return mId;
        }

        public TVKUserInfo getUserInfo() {
            return mUserInfo;
        }

        public TVKPlayerVideoInfo getVideoInfo() {
            return mVideoInfo;
        }

        public String getDefinition() {
            return mDefinition;
        }

        public long getStartPos() {
            return mStartPos;
        }

        public long getEndPos() {
            return mEndPos;
        }

        /** The play manager's cookie when the preload started. */
        public String getCookie() {
            return mCookie;
        }

        /** The play manager's open-API credentials when the preload started. */
        public String[] getOpenApi() {
            return mOpenApi.clone();
        }

        /** False once stopPlay ended it. */
        public boolean isActive() {
            return mActive;
        }
    }
}
