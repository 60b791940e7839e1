package com.qn.device.listener;

import com.qn.device.constant.QNBLEState;

/**
 * Changes of the system Bluetooth state.
 */
public interface QNBleStateListener {
    /**
     * Gets the enum constant; getCurSystemBleState returns its ordinal instead.
     */
    void onBleSystemState(QNBLEState state);
}
