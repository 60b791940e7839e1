/*
 * Pairs bytes with their target characteristic, and both fields stay null until the setters fill
 * them.
 */
package com.dravanex.scale.model;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued write: the bytes and the characteristic they go to.
 */
public class BleCmd {
    private BluetoothGattCharacteristic characteristics;
    private byte[] data;

    public BleCmd() {
    }

    public BluetoothGattCharacteristic getCharacteristics() {
        return characteristics;
    }

    public void setCharacteristics(BluetoothGattCharacteristic characteristics) {
        this.characteristics = characteristics;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * The array is stored as given, so later changes to the caller's array show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }
}
