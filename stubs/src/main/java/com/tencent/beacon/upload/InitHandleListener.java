/*
 * Stand-in for the Beacon analytics SDK's init listener (closed SDK, com.tencent.beacon): the two
 * callbacks BeaconHelper overrides.
 */
package com.tencent.beacon.upload;

public interface InitHandleListener {

    void onInitEnd();

    void onStrategyQuerySuccess();
}
