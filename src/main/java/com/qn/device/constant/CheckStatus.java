/*
 * Fixed table of SDK result codes, each constant pairing the number sent as onResult's code with
 * the English text sent as its msg; callers pass getCode() and getMsg() of the chosen constant.
 */
package com.qn.device.constant;

/**
 * Result codes reported through QNResultCallback.onResult(code, msg).
 * OK is 0 and every error is above 1000, so no error can be mistaken for the raw service error
 * codes (scan-fail types, GATT statuses) that share the onConnectError channel.
 */
public enum CheckStatus {
    /**
     * The only non-error value, so callers can test the code against 0 instead of comparing
     * messages.
     */
    OK(0, "success"),
    /**
     * Error codes run one after another from 1001 to 1026; nothing here checks that codes are
     * unique, so a new constant needs a number not yet taken.
     */
    ERROR_NOT_INIT_SDK(1001, "SDK not initialised"),
    ERROR_FIRST_DATA_FILE_URI(1002, "init file path is wrong or the file is empty"),
    ERROR_INIT_FILE(1003, "init file content can not be parsed"),
    ERROR_INVALIDATE_APP_ID(1004, "invalid appId"),
    ERROR_PACKAGE_NAME(1005, "package name not allowed"),
    ERROR_ILLEGAL_ARGUMENT(1006, "illegal argument"),
    ERROR_BLUETOOTH_UNSUPPORTED(1007, "Bluetooth LE not supported"),
    ERROR_BLUETOOTH_CLOSED(1008, "Bluetooth is off"),
    ERROR_LOCATION_PERMISSION(1009, "location permission missing"),
    ERROR_MISS_DISCOVERY_LISTENER(1010, "discovery listener not set"),
    ERROR_MISS_DATA_LISTENER(1011, "data listener not set"),
    ERROR_USER_GENDER(1012, "user gender must be male or female"),
    ERROR_USER_ID_EMPTY(1013, "userId is empty"),
    ERROR_USER_BIRTHDAY(1014, "user birthday is missing or in the future"),
    ERROR_USER_ATHLETE_TYPE(1015, "athlete type must be 0 or 1"),
    ERROR_USER_SHAPE_GOAL_TYPE(1016, "no algorithm for this user shape and goal"),
    ERROR_DEVICE_TYPE(1017, "wrong device type for this call"),
    /**
     * The message spells out the valid range, 1 to 9999 here and 1 to 8 for the index on the next
     * constant, so changing a range means changing this text too.
     */
    ERROR_WSP_USER_SECRET(1018, "user secret must be 1-9999"),
    ERROR_WSP_USER_INDEX(1019, "user index must be 1-8"),
    ERROR_WIFI_PARAMS(1020, "invalid WiFi parameters"),
    ERROR_REGISTER_DEVICE(1021, "device registration failed"),
    ERROR_BLE_CONNECT_OVERTIME(1022, "connection timed out"),
    ERROR_NOCOMPLETE_MEASURE(1023, "measurement not complete"),
    ERROR_NOSUPPORT_MODIFY(1024, "this broadcast scale can not change unit"),
    ERROR_CODER(1025, "share code has a wrong format"),
    ERROR_CODER_INVALID(1026, "share code is empty, too short or expired");

    /**
     * Stored explicitly, so reordering or inserting constants leaves the reported numbers
     * unchanged, unlike ordinal().
     */
    private final int code;
    private final String msg;

    CheckStatus(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
