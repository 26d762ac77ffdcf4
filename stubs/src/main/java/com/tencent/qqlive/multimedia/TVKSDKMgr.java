// Stand-in for the player SDK: its entry class. It gives a fixed version, a proxy
// factory whose cache managers record preloads in the download proxy's play manager, and keeps
// the host config the SDK hands over.
package com.tencent.qqlive.multimedia;

import android.content.Context;

import com.tencent.qqlive.downloadproxy.tvkhttpproxy.apiinner.TVKFactoryManager;
import com.tencent.qqlive.multimedia.tvkcommon.api.ITVKProxyFactory;
import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKCacheMgr;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKPlayerVideoInfo;
import com.tencent.qqlive.multimedia.tvkplayer.api.TVKUserInfo;

public class TVKSDKMgr {
    private static final String SDK_VERSION = "0.0.0-standin";

    private static final ITVKCacheMgr sCacheMgr = new ITVKCacheMgr() {
        @Override
        public int preLoadVideoById(Context context, TVKUserInfo userInfo, TVKPlayerVideoInfo videoInfo,
                                    String definition, boolean isPreload, long startPos, long endPos) {
            return TVKFactoryManager.getPlayManager().startPreload(userInfo, videoInfo, definition,
                    startPos, endPos);
        }
    };

    private static final ITVKProxyFactory sProxyFactory = new ITVKProxyFactory() {
        @Override
        public ITVKCacheMgr createCacheMgr() {
            return sCacheMgr;
        }
    };

    private static volatile String sHostConfig = "";

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /** Never null in the stand-in. */
    public static ITVKProxyFactory getProxyFactory() {
        return sProxyFactory;
    }

    /**
     * Receives the host config (JSON with player_host_config, httpproxy_config, ckey_config) the
     * player and its download proxy use. The stand-in only keeps it.
     */
    public static void setHostConfig(String hostConfig) {
        sHostConfig = hostConfig == null ? "" : hostConfig;
    }

    /** The last host config handed over, "" before any. */
    public static String getHostConfig() {
        return sHostConfig;
    }
}
