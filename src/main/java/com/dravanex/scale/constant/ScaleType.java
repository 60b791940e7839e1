/*
 * Lists the integer codes for each scale variant, grouped into ranges by family. Because the gaps
 * between ranges are uneven, a code should be matched by its exact value.
 */
package com.dravanex.scale.constant;

public interface ScaleType {
    public static final int SCALE_BLE_DEFAULT = 100;
    public static final int SCALE_BLE_DOUBLE = 130;
    public static final int SCALE_BLE_DOUBLE_WSP = 131;
    /**
     * 127 sits directly after the broadcast codes 120 to 126 even though its name says BLE, so a
     * range test of 120 to 127 would group it with them.
     */
    public static final int SCALE_BLE_EIGHT_ELECTRODES = 127;
    public static final int SCALE_BLE_FOODIET = 101;
    public static final int SCALE_BROADCAST_DOUBLE = 121;
    public static final int SCALE_BROADCAST_DOUBLE_FOODIET = 125;
    public static final int SCALE_BROADCAST_DOUBLE_QS1 = 124;
    public static final int SCALE_BROADCAST_QN_HS = 126;
    public static final int SCALE_BROADCAST_SINGLE = 120;
    public static final int SCALE_BROADCAST_SINGLE_FOODIET = 123;
    public static final int SCALE_BROADCAST_SINGLE_OKOK = 122;
    /**
     * A negative code, kept apart from the positive variant codes.
     */
    public static final int SCALE_ERROR_COMPANY = -1;
    public static final int YOLANDA_BLE_OLD = 1;
}
