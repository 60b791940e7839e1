package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared BLE scanner. Several callers scan at once, each under its own scan id; the radio scans
 * while at least one id is active. Events go out as local broadcasts:
 * <ul>
 * <li>"action_start_scan" with "extra_scan_id", on every successful startScan</li>
 * <li>"action_stop_scan" with "extra_scan_id", on stopScan, and for every active id on stop</li>
 * <li>"action_device_appear" with "extra_device_appear" (a {@link ScanResult}), for every
 * advertisement received, duplicates included</li>
 * <li>"action_scan_fail" with "extra_scan_fail_type" (and "extra_scan_id" when the failure belongs
 * to one start): a ScanCallback SCAN_FAILED_ code, or SCAN_FAIL_BLUETOOTH_DISABLED /
 * SCAN_FAIL_LOCATION_PERMISSION</li>
 * </ul>
 */
public class BleScanService {
    private static final String TAG = "BleScanService";

    public static final String ACTION_START_SCAN = "action_start_scan";
    public static final String ACTION_STOP_SCAN = "action_stop_scan";
    public static final String ACTION_DEVICE_APPEAR = "action_device_appear";
    public static final String ACTION_SCAN_FAIL = "action_scan_fail";
    public static final String EXTRA_SCAN_ID = "extra_scan_id";
    public static final String EXTRA_DEVICE_APPEAR = "extra_device_appear";
    public static final String EXTRA_SCAN_FAIL_TYPE = "extra_scan_fail_type";

    /**
     * No adapter, adapter off, or no LE scanner. Above the ScanCallback error codes.
     */
    public static final int SCAN_FAIL_BLUETOOTH_DISABLED = 101;
    /**
     * Location permission missing while location checks are on.
     */
    public static final int SCAN_FAIL_LOCATION_PERMISSION = 102;

    private static BleScanService instance;

    private final Context mContext;
    /**
     * Insertion-ordered set: an id started twice is held once, so one stopScan ends it, and
     * stopAll reports ids in start order.
     */
    private final Set<String> mScanIds = new LinkedHashSet<>();
    /**
     * The scanner the radio scan was started on; null while the radio is not scanning.
     */
    private BluetoothLeScanner mScanner;

    /**
     * Callbacks run outside the static synchronized entry points, so state they touch is guarded
     * by the same class monitor.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
            onDeviceAppear(result);
        }

        @Override
        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
            for (android.bluetooth.le.ScanResult result : results) {
                onDeviceAppear(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            QNLogUtils.logAndWrite(TAG, "onScanFailed " + errorCode);
            // Same monitor as the static synchronized methods, so this cannot interleave with
            // start or stop.
            synchronized (BleScanService.class) {
                // The radio scan did not start, so no id is scanning any more.
                mScanIds.clear();
                mScanner = null;
            }
            // No scan id, as the failure ends every id's scan rather than one start.
            sendFail(null, errorCode);
        }
    };

    private BleScanService(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Not synchronized itself; only the static synchronized methods call it. The first caller's
     * application context is kept for the process.
     */
    private static BleScanService getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanService(context);
        }
        return instance;
    }

    public static void startScan(Context context, String scanId) {
        startScan(context, scanId, false);
    }

    /**
     * Starts scanning for the id.
     *
     * @param notCheckGPS true skips the location permission check (and the location-off log)
     */
    public static synchronized void startScan(Context context, String scanId, boolean notCheckGPS) {
        getInstance(context).start(scanId, notCheckGPS);
    }

    /**
     * Ends the id's scan; the radio stops when no id is left.
     */
    public static synchronized void stopScan(Context context, String scanId) {
        getInstance(context).stop(scanId);
    }

    /**
     * Ends every scan.
     */
    public static synchronized void stop(Context context) {
        getInstance(context).stopAll();
    }

    private void start(String scanId, boolean notCheckGPS) {
        final BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        if (adapter == null || !adapter.isEnabled()) {
            QNLogUtils.logAndWrite(TAG, "startScan " + scanId + ": Bluetooth is off");
            // The system ends all scans when the adapter goes off.
            mScanIds.clear();
            mScanner = null;
            sendFail(scanId, SCAN_FAIL_BLUETOOTH_DISABLED);
            return;
        }
        if (!notCheckGPS) {
            if (!BleUtils.hasLocationPermission(mContext)) {
                QNLogUtils.logAndWrite(TAG, "startScan " + scanId + ": no location permission");
                // Leaves the radio scan and other active ids untouched.
                sendFail(scanId, SCAN_FAIL_LOCATION_PERMISSION);
                return;
            }
            // Only logged; the scan still starts with location off.
            if (!BleUtils.isLocationOpen(mContext)) {
                QNLogUtils.logAndWrite(TAG, "startScan " + scanId + ": location is off, devices may not be found");
            }
        }
        if (mScanner == null) {
            final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                QNLogUtils.logAndWrite(TAG, "startScan " + scanId + ": no LE scanner");
                sendFail(scanId, SCAN_FAIL_BLUETOOTH_DISABLED);
                return;
            }
            // The config is read only when the radio starts, so a new scan mode applies from the
            // next radio start.
            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanConfigManager.getInstance().getConfig().getScanMode())
                    .build();
            mScanner = scanner;
            // No filters: every advertising device is reported and receivers pick their own.
            scanner.startScan(null, settings, mScanCallback);
        }
        mScanIds.add(scanId);
        QNLogUtils.logAndWrite(TAG, "startScan " + scanId + ", active=" + mScanIds);
        final Intent intent = new Intent(ACTION_START_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        send(intent);
    }

    private void stop(String scanId) {
        // An id that was never started is a no-op here, yet it still gets an ACTION_STOP_SCAN and
        // the radio stops if nothing is left.
        mScanIds.remove(scanId);
        if (mScanIds.isEmpty()) {
            stopRadio();
        }
        QNLogUtils.logAndWrite(TAG, "stopScan " + scanId + ", active=" + mScanIds);
        sendStop(scanId);
    }

    private void stopAll() {
        // Copied before clearing so every id active at this moment gets a stop; nothing is sent
        // when none were active.
        final List<String> ids = new ArrayList<>(mScanIds);
        mScanIds.clear();
        stopRadio();
        QNLogUtils.logAndWrite(TAG, "stop all scans " + ids);
        for (String id : ids) {
            sendStop(id);
        }
    }

    private void stopRadio() {
        final BluetoothLeScanner scanner = mScanner;
        // Cleared even when stopScan is skipped, so the next start begins a new radio scan.
        mScanner = null;
        // stopScan throws while the adapter is off; the system has ended the scan then anyway.
        if (scanner != null && BleUtils.isEnable(mContext)) {
            scanner.stopScan(mScanCallback);
        }
    }

    private void onDeviceAppear(android.bluetooth.le.ScanResult result) {
        final android.bluetooth.le.ScanRecord record = result.getScanRecord();
        // Re-parsed from the raw bytes so the result can be parceled as bytes; a missing record
        // gives empty fields and null bytes.
        final ScanRecord scanRecord = ScanRecord.parseFromBytes(record == null ? null : record.getBytes());
        final Intent intent = new Intent(ACTION_DEVICE_APPEAR);
        intent.putExtra(EXTRA_DEVICE_APPEAR, new ScanResult(result.getDevice(), scanRecord, result.getRssi()));
        send(intent);
    }

    private void sendStop(String scanId) {
        final Intent intent = new Intent(ACTION_STOP_SCAN);
        intent.putExtra(EXTRA_SCAN_ID, scanId);
        send(intent);
    }

    private void sendFail(String scanId, int failType) {
        final Intent intent = new Intent(ACTION_SCAN_FAIL);
        intent.putExtra(EXTRA_SCAN_FAIL_TYPE, failType);
        // Absent for failures not tied to a single start, letting receivers tell the two apart.
        if (scanId != null) {
            intent.putExtra(EXTRA_SCAN_ID, scanId);
        }
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
