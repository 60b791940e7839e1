package com.dravanex.scale.decoder.broadcast;

/**
 * Link state of a one-to-one broadcast scale, as its decoder reads it from the advertisements.
 */
public interface BroadcastManagerCallbacks {

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onError(String error, int errorCode);
}
