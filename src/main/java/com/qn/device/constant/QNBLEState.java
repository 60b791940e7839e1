package com.qn.device.constant;

/**
 * System Bluetooth state. QNBleApi.getCurSystemBleState returns ordinal(), so the order is fixed.
 */
public enum QNBLEState {
    /**
     * Ordinal 0. Append new constants only at the end, or the returned ints change.
     */
    Unknown,
    Unsupported,
    Unauthiorized,
    PoweredOff,
    PoweredOn
}
