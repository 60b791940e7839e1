package com.dravanex.scale.decoder;

/**
 * Result of starting a Bluetooth advertisement.
 */
public interface AdvertiseStatusCallback {

    void onStartSuccess();

    /**
     * Called instead of onStartSuccess when the advertisement could not start.
     */
    void onStartFailure();
}
