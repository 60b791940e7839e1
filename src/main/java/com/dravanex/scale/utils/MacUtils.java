package com.dravanex.scale.utils;

import android.bluetooth.BluetoothAdapter;

import java.util.Locale;

/**
 * This phone's own Bluetooth address.
 */
public class MacUtils {

    private MacUtils() {
    }

    /**
     * The Bluetooth address of this phone as six upper-case octets joined by colons, e.g.
     * "AA:BB:CC:DD:EE:FF". When the adapter gives no address, "02:00:00:00:00:00", the value Android
     * gives apps that may not read the real one. Null when the phone has no Bluetooth adapter.
     */
    public static String getMacFromHardware() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        String address = adapter.getAddress();
        // Locale.US keeps the upper-casing independent of the device language. The fallback also
        // has six octets, so the ConvertUtils UUID builders accept it.
        return address == null ? "02:00:00:00:00:00" : address.toUpperCase(Locale.US);
    }
}
