// Stand-in for the player SDK: its proxy factory interface, with only the member the
// SDK calls.
package com.tencent.qqlive.multimedia.tvkcommon.api;

import com.tencent.qqlive.multimedia.tvkplayer.api.ITVKCacheMgr;

/**
 * Creates the player's helper objects. The SDK handles a null result.
 */
public interface ITVKProxyFactory {
    ITVKCacheMgr createCacheMgr();
}
