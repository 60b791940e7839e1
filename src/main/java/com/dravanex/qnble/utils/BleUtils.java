package com.dravanex.qnble.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;

/**
 * Bluetooth and permission checks.
 */
public class BleUtils {

    private BleUtils() {
    }

    /**
     * @return whether the phone has Bluetooth LE
     */
    public static boolean isSupportBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return the adapter, or null when the phone has no Bluetooth
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        // getSystemService can return null, so this returns null too.
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return null;
        }
        return manager.getAdapter();
    }

    /**
     * @return whether the adapter exists and is on
     */
    public static boolean isEnable(Context context) {
        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasPermission(Context context, String permission) {
        // Checks the grant of this process by pid and uid, so any Context works, not only an
        // Activity.
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return whether fine or coarse location is granted
     */
    public static boolean hasLocationPermission(Context context) {
        // Either permission is enough.
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * @return whether location services are on
     */
    public static boolean isLocationOpen(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        // isLocationEnabled exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        // Below API 28, location counts as on when either the GPS or the network provider is on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * @return whether the phone can send BLE advertisements
     */
    public static boolean isSupportAdvertiser(Context context) {
        final BluetoothAdapter adapter = getBluetoothAdapter(context);
        // Multiple advertisement support is what decides whether the phone can advertise.
        return adapter != null && adapter.isMultipleAdvertisementSupported();
    }

    /**
     * @return the bytes as upper-case hex without separators; "" for null
     */
    public static String bytesToHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masked so each byte prints as two unsigned digits. Example: {0x0A, 0xFF} gives
            // "0AFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
