/*
 * Gathers the Bluetooth GATT service and characteristic identifiers used to reach a scale, grouped
 * by service. Each identifier is written as a 128-bit string on the Bluetooth base UUID, in which
 * only the 16-bit part in the first group changes.
 */
package com.dravanex.scale.constant;

public interface WSPBleConst {
    /**
     * The strings are lowercase, matching what java.util.UUID.toString produces, so a
     * case-sensitive string comparison with such output works only while they stay lowercase.
     */
    public static final String UUID_BODY_NOTIFY = "00002a9c-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BODY_READ = "00002a9b-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BODY_SERVICES = "0000181b-0000-1000-8000-00805f9b34fb";
    /**
     * The ffe0, ffe1 and ffe2 entries form one group: a service with separate read and write
     * characteristics.
     */
    public static final String UUID_CUSTOMIZE_SERVICES = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SN_READ = "00002a25-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SN_SERVICES = "0000180a-0000-1000-8000-00805f9b34fb";
    /**
     * The time service and its time characteristic are a pair, so a change to one has to be
     * checked against the other.
     */
    public static final String UUID_TIME_SERVICES = "00001805-0000-1000-8000-00805f9b34fb";
    public static final String UUID_TIME_WRITE_READ = "00002a2b-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_ALGORITHM_UPDATE = "00002aff-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_AGE_UPDATE = "00002a80-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_BIRTHDAY_UPDATE = "00002a85-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_DEFINED_READ = "0000ffe1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_DEFINED_WRITE = "0000ffe2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_GRAND_UPDATE = "00002a8c-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_HEIGHT_UPDATE = "00002a8e-0000-1000-8000-00805f9b34fb";
    /**
     * The user service groups the user characteristics listed here, from age, birthday and height
     * through to the user write/read characteristic.
     */
    public static final String UUID_USER_SERVICES = "0000181c-0000-1000-8000-00805f9b34fb";
    public static final String UUID_USER_WRITE_READ = "00002a9f-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WEIGHT_NOTIFY = "00002a9d-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WEIGHT_READ = "00002a9e-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WEIGHT_SERVICES = "0000181d-0000-1000-8000-00805f9b34fb";
    /**
     * The two WIFI characteristics differ only in fff1 versus fff2 and sit under no service named
     * in this file.
     */
    public static final String UUID_WIFI_READ = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WIFI_WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
}
