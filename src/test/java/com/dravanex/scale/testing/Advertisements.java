package com.dravanex.scale.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Plays the radio: advertisements as scales send them, handed to the scans running. */
public final class Advertisements {

    /**
     * Static helpers only.
     */
    private Advertisements() {
    }

    /**
     * Hands one advertisement to every scan callback the LE scanner holds, as the system does (the
     * shadow scanner gives stored results only to scans started later).
     */
    public static void advertise(String mac, byte[] record) {
        advertise(TestHost.adapter().getRemoteDevice(mac), record);
    }

    public static void advertise(BluetoothDevice scale, byte[] record) {
        BluetoothAdapter adapter = TestHost.adapter();
        // Fixed RSSI of -60 and timestamp 0.
        ScanResult result = new ScanResult(scale, ScanRecord.parseFromBytes(record), -60, 0L);
        // A copy, so a callback that stops its scan while handling the result cannot change the
        // list mid-loop.
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Work the app posts on a result runs only once the main looper is idled.
        TestHost.idle();
    }

    /** The advertisement element "complete local name" (length, 0x09, the name). */
    public static byte[] completeName(String name) {
        // The length byte also counts the type byte: "AB" gives 3, 0x09, 'A', 'B'.
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        return Frames.concat(Frames.bytes(text.length + 1, 0x09), text);
    }
}
