package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.BleUtils;
import com.dravanex.qnble.utils.QNLogUtils;

/**
 * Owns one profile's connection: creates its {@link BleManager} on the first start, connects to
 * the given address and turns the link events into local broadcasts:
 * <ul>
 * <li>connecting: BROADCAST_CONNECTION_STATE 2</li>
 * <li>connected: BROADCAST_CONNECTION_STATE 1</li>
 * <li>services found: BROADCAST_SERVICES_DISCOVERED</li>
 * <li>setup done: DEVICE_READY</li>
 * <li>disconnect requested: BROADCAST_CONNECTION_STATE 3</li>
 * <li>link down: BROADCAST_CONNECTION_STATE 0, after -1 when it dropped without a request (nothing
 * reconnects it)</li>
 * <li>no connection within CONNECT_TIMEOUT_MS: BROADCAST_CONNECT_OUTTIME (the attempt is given up)</li>
 * <li>GATT or connection error, unsupported device: BROADCAST_ERROR with code and message</li>
 * </ul>
 * Every broadcast carries EXTRA_DEVICE_ADDRESS, the address passed to onStart, which is kept even
 * after a subclass clears mDeviceAddress.
 */
public abstract class BleProfileServiceManager implements BleManagerCallbacks {
    private static final String TAG = "BleProfileServiceManager";

    public static final String BROADCAST_CONNECTION_STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_STATE = "com.dravanex.ble.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_DEVICE_ADDRESS = "com.dravanex.ble.EXTRA_DEVICE_ADDRESS";
    public static final String BROADCAST_SERVICES_DISCOVERED = "com.dravanex.ble.BROADCAST_SERVICES_DISCOVERED";
    public static final String BROADCAST_DEVICE_READY = "com.dravanex.ble.DEVICE_READY";
    public static final String BROADCAST_CONNECT_OUTTIME = "com.dravanex.ble.BROADCAST_CONNECT_OUTTIME";
    public static final String BROADCAST_ERROR = "com.dravanex.ble.BROADCAST_ERROR";
    public static final String EXTRA_ERROR_CODE = "com.dravanex.ble.EXTRA_ERROR_CODE";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravanex.ble.EXTRA_ERROR_MESSAGE";

    public static final int STATE_LINK_LOSS = -1;
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * Time a connection attempt may take before BROADCAST_CONNECT_OUTTIME is sent.
     */
    public static final long CONNECT_TIMEOUT_MS = 10000;

    protected Context mContext;
    /**
     * Main-looper handler, shared with the subclasses.
     */
    protected Handler mHandler;
    /**
     * Address of the device to connect; set by the subclass before onStart.
     */
    protected String mDeviceAddress;
    /**
     * True from the link coming up until it goes down.
     */
    protected boolean mConnected;

    /**
     * Raw type: setGattCallbacks(this) is an unchecked call, hence the suppression on onStart.
     */
    private BleManager mBleManager;
    /**
     * Address of the link this manager drives, used in every broadcast it sends.
     */
    private String mLinkAddress;
    /**
     * Set by onLinklossOccur, read and cleared by the following onDeviceDisconnected.
     */
    private boolean mLinkLoss;

    /**
     * close() reports no events, so for a timed-out attempt this broadcast is the only one; no
     * state 0 follows.
     */
    private final Runnable mConnectTimeout = new Runnable() {
        @Override
        public void run() {
            QNLogUtils.logAndWrite(TAG, "connect timed out: " + mLinkAddress);
            if (mBleManager != null) {
                mBleManager.close();
            }
            sendBroadcast(new Intent(BROADCAST_CONNECT_OUTTIME));
        }
    };

    /**
     * Leaves mContext and mHandler null; a subclass using it must set both before onStart.
     */
    protected BleProfileServiceManager() {
    }

    protected BleProfileServiceManager(Context context) {
        mContext = context;
        // The timeout runs on the same looper as the link events, so the two never interleave.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return the profile's manager; the same instance on every call
     */
    protected abstract BleManager initializeManager();

    /**
     * Connects to the device. Any earlier link of this manager is dropped first without events.
     */
    @SuppressWarnings("unchecked")
    protected void onStart(String deviceAddress) {
        // Cancels the earlier attempt's timeout so it cannot close the new link.
        mHandler.removeCallbacks(mConnectTimeout);
        mBleManager = initializeManager();
        // Set before close and connect, since connect reports through these callbacks at once.
        mBleManager.setGattCallbacks(this);
        // Drops any earlier link without events, so no state broadcast is sent for it.
        mBleManager.close();
        mConnected = false;
        mLinkLoss = false;
        // Set before any broadcast, because sendBroadcast reads it, including the error just
        // below.
        mLinkAddress = deviceAddress;

        final BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(mContext);
        // Without an adapter or with a malformed address, only BROADCAST_ERROR is sent: no state
        // broadcast and no timeout.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            QNLogUtils.logAndWrite(TAG, "cannot connect to " + deviceAddress);
            onError("cannot connect to " + deviceAddress, BleManager.ERROR_CONNECTION_FAILED);
            return;
        }
        // Armed before connecting; if connect fails at once, onDeviceDisconnected removes it
        // again.
        mHandler.postDelayed(mConnectTimeout, CONNECT_TIMEOUT_MS);
        // The result is not needed: a failure is reported through onError and
        // onDeviceDisconnected.
        mBleManager.connect(adapter.getRemoteDevice(deviceAddress));
    }

    /**
     * Releases the link without further connection broadcasts and cancels pending work on
     * mHandler. Safe to call when onStart never ran.
     */
    public void onDestroy() {
        // Null when the no-argument constructor was used and never set.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mBleManager != null) {
            mBleManager.close();
        }
        mConnected = false;
        CheckException.clearDeviceAddress(mLinkAddress);
    }

    @Override
    public void onDeviceConnecting() {
        sendState(STATE_CONNECTING);
    }

    @Override
    public void onDeviceConnected() {
        // The link came up in time, so the timeout is cancelled.
        mHandler.removeCallbacks(mConnectTimeout);
        mConnected = true;
        CheckException.setDeviceAddress(mLinkAddress);
        sendState(STATE_CONNECTED);
    }

    @Override
    public void onDeviceDisconnecting() {
        sendState(STATE_DISCONNECTING);
    }

    @Override
    public void onLinklossOccur() {
        mLinkLoss = true;
    }

    @Override
    public void onDeviceDisconnected() {
        // Also cancels the timeout for an attempt that ended before connecting.
        mHandler.removeCallbacks(mConnectTimeout);
        mConnected = false;
        CheckException.clearDeviceAddress(mLinkAddress);
        // -1 is sent before 0, so receivers know the following 0 came from a drop.
        if (mLinkLoss) {
            sendState(STATE_LINK_LOSS);
        }
        sendState(STATE_DISCONNECTED);
        // Reset so the next requested disconnect is not reported as a loss.
        mLinkLoss = false;
    }

    @Override
    public void onServicesDiscovered() {
        sendBroadcast(new Intent(BROADCAST_SERVICES_DISCOVERED));
    }

    @Override
    public void onDeviceReady() {
        sendBroadcast(new Intent(BROADCAST_DEVICE_READY));
    }

    /**
     * Reports the error and drops the link.
     */
    @Override
    public void onDeviceNotSupported() {
        onError("device not supported", BleManager.ERROR_DEVICE_NOT_SUPPORTED);
        if (mBleManager != null) {
            // Requested, so the end of the link is not reported as a link loss; state 3 follows
            // now and state 0 when the link is down.
            mBleManager.disconnect();
        }
    }

    @Override
    public void onError(String message, int errorCode) {
        QNLogUtils.logAndWrite(TAG, "error " + errorCode + ": " + message);
        final Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void sendState(int state) {
        final Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        sendBroadcast(intent);
    }

    private void sendBroadcast(Intent intent) {
        // mLinkAddress, not mDeviceAddress: it is null until the first onStart.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, mLinkAddress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
