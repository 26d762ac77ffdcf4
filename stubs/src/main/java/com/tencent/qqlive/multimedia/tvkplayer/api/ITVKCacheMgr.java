// Stand-in for the player SDK: its cache (preload) manager interface, with only the
// member the SDK calls.
package com.tencent.qqlive.multimedia.tvkplayer.api;

import android.content.Context;

/**
 * Starts preloads in the player's download proxy.
 */
public interface ITVKCacheMgr {
    /**
     * Starts a preload of the video and returns its id; ids above 0 mean success. The id is the
     * one the play manager's stopPlay ends.
     */
    int preLoadVideoById(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo,
                         String definition, boolean isPreload, long startPos, long endPos);
}
