package com.dravanex.qnble.blemanage.profile;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Reports a device-side exception code (WiFi setup failures, a broadcast scale without a MAC) as
 * a BROADCAST_ERROR, which the connection receiver turns into onConnectError. The broadcast
 * carries the address of the GATT device connected at that moment, or none when no link is up.
 */
public class CheckException {
    /**
     * Read from any thread that sends a check exception, so writes by the connection code are seen
     * at once.
     */
    private static final String TAG = "CheckException";

    private static volatile String sDeviceAddress;

    static void setDeviceAddress(String address) {
        sDeviceAddress = address;
    }

    /**
     * Forgets the address if it is still the given one.
     */
    static void clearDeviceAddress(String address) {
        // Only the link that set the address can clear it, so a late clear for an old link keeps a
        // newer device's address; null clears nothing.
        if (address != null && address.equals(sDeviceAddress)) {
            sDeviceAddress = null;
        }
    }

    public static void sendCheckException(Context context, int code) {
        QNLogUtils.logAndWrite(TAG, "sendCheckException code=" + code);
        final Intent intent = new Intent(BleProfileServiceManager.BROADCAST_ERROR);
        intent.putExtra(BleProfileServiceManager.EXTRA_ERROR_CODE, code);
        intent.putExtra(BleProfileServiceManager.EXTRA_ERROR_MESSAGE, "check exception " + code);
        // May be null when no link is up; receivers then get the extra as null, not missing.
        intent.putExtra(BleProfileServiceManager.EXTRA_DEVICE_ADDRESS, sDeviceAddress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
