package com.qn.device.constant;

/**
 * Marker for the unit API of QNBleApi. QNConfig.unit holds the scale's unit code:
 * 1 kg, 2 lb, 4 jin, 8 st:lb, 16 st.
 */
public interface QNUnit {
}
