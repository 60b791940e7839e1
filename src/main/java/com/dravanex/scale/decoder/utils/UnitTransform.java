/*
 * Maps weight-unit codes between three numbering schemes: BLE-protocol codes (1, 2, 4, 8, 16),
 * broadcast codes (0 to 3), and the foodiet codes (1 to 5). Each method is a static switch with a
 * fixed fallback for unmatched input.
 */
package com.dravanex.scale.decoder.utils;

public class UnitTransform {

    private UnitTransform() {

    }

    /**
     * 体重单位转换：BLE称的蓝牙协议转广播
     */
    public static int bleToBroadcast(int bleUnit, boolean... isSupportStUnit) {
        int unit;
        switch (bleUnit) {
            case 1:
                unit = 1;
                break;
            case 2:
                unit = 2;
                break;
            case 4:
                unit = 3;
                break;
            case 8:
                // BLE 8 maps to broadcast 0 only when the optional first flag is true; otherwise
                // it becomes 2. Unmatched codes fall back to 1.
                if (isSupportStUnit.length > 0 && isSupportStUnit[0]) {
                    unit = 0;
                } else {
                    unit = 2;
                }
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }

    /**
     * 体重单位转换：广播单位转BLE称的蓝牙协议
     */
    public static int broadcastToBle(int broadcastUnit, boolean... isSupportStUnit) {
        int unit;
        switch (broadcastUnit) {
            case 1:
                unit = 1;
                break;
            case 2:
                unit = 2;
                break;
            case 3:
                unit = 4;
                break;
            case 0:
                // Broadcast 0 maps back to 8 only with the flag set. Without it, a round trip of 8
                // ends as 2 (8 to 2 to 2), while 4 to 3 to 4 round-trips exactly.
                if (isSupportStUnit.length > 0 && isSupportStUnit[0]) {
                    unit = 8;
                } else {
                    unit = 2;
                }
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }

    public static int foodietToBleProtocol(int unit) {
        // The parameter is overwritten with the result; codes 3 and 5 map to 8 and 4, and
        // unmatched codes fall back to 1.
        switch (unit) {
            case 1:
                unit = 1;
                break;
            case 2:
                unit = 2;
                break;
            case 3:
                unit = 8;
                break;
            case 4:
                unit = 16;
                break;
            case 5:
                unit = 4;
                break;
            default:
                unit = 1;
                break;
        }
        return unit;
    }

    public static int foodietBleToFoodietProtocol(int unit) {
        // Unlike the other methods, an unmatched code returns -1 rather than 1, so callers can
        // tell an unknown unit apart from a valid one.
        int foodietUnit = -1;
        switch (unit) {
            case 1:
                foodietUnit = 1;
                break;
            case 2:
                foodietUnit = 2;
                break;
            case 8:
                foodietUnit = 3;
                break;
            case 16:
                foodietUnit = 4;
                break;
            case 4:
                foodietUnit = 5;
                break;
            default:
                break;
        }
        return foodietUnit;
    }
}
