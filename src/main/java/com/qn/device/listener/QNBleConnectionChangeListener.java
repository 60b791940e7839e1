package com.qn.device.listener;

import com.qn.device.out.QNBleDevice;

/**
 * Connection state of a device the SDK is connecting to.
 */
public interface QNBleConnectionChangeListener {
    void onConnecting(QNBleDevice device);

    void onConnected(QNBleDevice device);

    void onServiceSearchComplete(QNBleDevice device);

    void onDisconnecting(QNBleDevice device);

    /**
     * Each callback carries its device, so one listener can follow several devices.
     */
    void onDisconnected(QNBleDevice device);

    /**
     * @param errorCode a service error code, or CheckStatus.ERROR_BLE_CONNECT_OVERTIME's code
     */
    void onConnectError(QNBleDevice device, int errorCode);
}
