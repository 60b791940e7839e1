package com.qn.device.listener;

/**
 * Implemented by an app that drives BLE itself (see QNBleProtocolHandler): the SDK asks it to
 * write to or read from a characteristic of the connected scale.
 */
public interface QNBleProtocolDelegate {
    /**
     * UUIDs arrive as strings in the standard text form produced by UUID.toString.
     */
    void writeCharacteristicValue(String serviceUUID, String characteristicUUID, byte[] data);

    void readCharacteristic(String serviceUUID, String characteristicUUID);
}
