package com.dravanex.qnble.blemanage.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Queue;
import java.util.UUID;

/**
 * Drives one GATT link for a profile. It connects, discovers the services, asks the profile's
 * {@link BleManagerGattCallback} whether the device is supported, runs the profile's setup
 * requests one at a time (each waits for its GATT completion), and then reports the device ready.
 * Afterwards GATT results are handed to the profile's hooks.
 * <p>
 * GATT events are handled on the main looper, in arrival order. Events of a link that has been
 * closed are dropped.
 *
 * @param <T> the callbacks type of the profile
 */
public abstract class BleManager<T extends BleManagerCallbacks> {
    private static final String TAG = "BleManager";

    /**
     * Client Characteristic Configuration descriptor, which switches notifications and
     * indications on and off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Error code when no connection could be started (no adapter, bad address). Same value as
     * BluetoothGatt.GATT_FAILURE.
     */
    public static final int ERROR_CONNECTION_FAILED = BluetoothGatt.GATT_FAILURE;
    /**
     * Error code when the device lacks the profile's required services. It lies outside the GATT
     * status range.
     */
    public static final int ERROR_DEVICE_NOT_SUPPORTED = 0x0200;

    /**
     * There is no connected state here: whether the link is up is held in mConnected.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTING = 3;

    private final Context mContext;
    private final Handler mHandler;

    /**
     * The profile's callbacks; set through setGattCallbacks before connecting.
     */
    protected T mCallbacks;

    /**
     * The link in use, null when there is none. GATT events of any other BluetoothGatt are
     * ignored.
     */
    private volatile BluetoothGatt mBluetoothGatt;
    /**
     * Set only when the link reports connected; the read, write and descriptor helpers refuse to
     * start while it is false.
     */
    private volatile boolean mConnected;
    private int mConnectionState = STATE_DISCONNECTED;
    /**
     * True once disconnect() was called for the current link, so its end is not a link loss.
     */
    private boolean mUserDisconnected;
    /**
     * Setup requests still to run, and the one waiting for its completion. Both are null outside
     * the setup phase.
     */
    private Queue<Request> mInitQueue;
    private Request mCurrentRequest;

    public BleManager(Context context) {
        mContext = context;
        // All GATT events are posted to this handler, so they run in arrival order on one thread,
        // and close() can drop the pending ones.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns the profile's GATT callback. Only read when connecting, because subclasses build it
     * in a field initializer that runs after this class's constructor.
     */
    protected abstract BleManagerGattCallback getGattCallback();

    public void setGattCallbacks(T callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Connects to the device. Any earlier link of this manager is closed first, without events.
     *
     * @return false when the connection could not be started
     */
    public boolean connect(BluetoothDevice device) {
        // Closing first drops the old link and its queued events without callbacks, so none of
        // them can reach the new link.
        close();
        // Reset so that a later drop of the new link counts as a link loss.
        mUserDisconnected = false;
        mConnectionState = STATE_CONNECTING;
        QNLogUtils.logAndWrite(TAG, "connect " + device.getAddress());
        mCallbacks.onDeviceConnecting();
        final BluetoothGatt gatt;
        // Forcing the LE transport keeps a dual-mode device from being connected over classic
        // Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(mContext, false, getGattCallback(), BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(mContext, false, getGattCallback());
        }
        // onDeviceConnecting was already reported, so the failed attempt is closed with the error
        // and then onDeviceDisconnected.
        if (gatt == null) {
            mConnectionState = STATE_DISCONNECTED;
            mCallbacks.onError("connectGatt failed", ERROR_CONNECTION_FAILED);
            mCallbacks.onDeviceDisconnected();
            return false;
        }
        // Events are checked against this field when their task runs; if connect runs on the main
        // looper, those tasks cannot run before this assignment.
        mBluetoothGatt = gatt;
        return true;
    }

    /**
     * Asks the link to go down. onDeviceDisconnecting is reported at once and onDeviceDisconnected
     * when the link reports it is down. An attempt that has not connected yet is cancelled, and
     * onDeviceDisconnected is then reported at once.
     *
     * @return false when there was no link or attempt to end
     */
    public boolean disconnect() {
        final BluetoothGatt gatt = mBluetoothGatt;
        // A second call while disconnecting returns false, so onDeviceDisconnecting is reported
        // once per link.
        if (gatt == null || mConnectionState == STATE_DISCONNECTED
                || mConnectionState == STATE_DISCONNECTING) {
            return false;
        }
        // Marks the coming disconnection as requested: it is then reported neither as a link loss
        // nor as a connection error.
        mUserDisconnected = true;
        final boolean linkUp = mConnected;
        mConnectionState = STATE_DISCONNECTING;
        QNLogUtils.logAndWrite(TAG, "disconnect, connected=" + linkUp);
        mCallbacks.onDeviceDisconnecting();
        gatt.disconnect();
        if (!linkUp) {
            // No link yet, so no disconnection event will come for it.
            mBluetoothGatt = null;
            // The field was cleared first, so any late event of this link fails the check in post
            // and is dropped.
            gatt.close();
            mConnectionState = STATE_DISCONNECTED;
            mCallbacks.onDeviceDisconnected();
        }
        return true;
    }

    /**
     * Drops the link and releases it without reporting any event; pending GATT events are
     * discarded.
     */
    public void close() {
        final BluetoothGatt gatt = mBluetoothGatt;
        // Cleared before disconnecting, so events this link still raises fail the check in post.
        mBluetoothGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        mConnected = false;
        mConnectionState = STATE_DISCONNECTED;
        mInitQueue = null;
        mCurrentRequest = null;
        // The handler belongs to this manager, so only its own queued GATT events are removed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * @return the characteristic, or null when the service or the characteristic is missing
     */
    protected BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid) {
        if (gatt == null) {
            return null;
        }
        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristicUuid);
    }

    /**
     * Writes the value already set on the characteristic. The completion goes to
     * {@link BleManagerGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic)}.
     *
     * @return whether the write was started
     */
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null || !mConnected) {
            return false;
        }
        // The platform runs one GATT operation at a time and refuses a new one while another is
        // pending; nothing here retries a refused write.
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Reads the characteristic. The result goes to
     * {@link BleManagerGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic)}.
     *
     * @return whether the read was started
     */
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null || !mConnected) {
            return false;
        }
        return gatt.readCharacteristic(characteristic);
    }

    /**
     * Turns indications on. The descriptor write completes in
     * {@link BleManagerGattCallback#onDescriptorWrite(BluetoothGatt, BluetoothGattDescriptor)}.
     *
     * @return whether the descriptor write was started; false for a null characteristic
     */
    protected boolean enableIndications(BluetoothGattCharacteristic characteristic) {
        return writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    /**
     * Turns notifications and indications off.
     */
    protected boolean disableIndications(BluetoothGattCharacteristic characteristic) {
        return writeClientConfiguration(characteristic, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    private boolean enableNotifications(BluetoothGattCharacteristic characteristic) {
        return writeClientConfiguration(characteristic, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Registers for the characteristic's changes locally and writes its configuration descriptor.
     */
    private boolean writeClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
        final BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null || characteristic == null || !mConnected) {
            return false;
        }
        // Without this local registration the platform does not deliver changes, even when the
        // device sends them.
        gatt.setCharacteristicNotification(characteristic, enable);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // With no configuration descriptor this returns false, and a setup request using it is
        // skipped.
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    /**
     * One setup step returned by initGatt. Steps run in queue order; each waits for its GATT
     * completion, and a step that cannot be started is skipped.
     */
    public static final class Request {
        private enum Type {
            ENABLE_NOTIFICATIONS, ENABLE_INDICATIONS, READ, WRITE
        }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        /**
         * Set only for WRITE requests, null for the others.
         */
        private final byte[] value;

        private Request(Type type, BluetoothGattCharacteristic characteristic, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
        }

        public static Request newEnableIndicationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_INDICATIONS, characteristic, null);
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, null);
        }

        public static Request newWriteRequest(BluetoothGattCharacteristic characteristic, byte[] value) {
            // The value is placed on the characteristic only when the request starts, so an
            // earlier request on the same characteristic cannot overwrite it.
            return new Request(Type.WRITE, characteristic, value);
        }
    }

    /**
     * The profile's part of the GATT handling. The framework callbacks are received here and
     * handed, on the main looper, to the hooks below.
     */
    protected abstract class BleManagerGattCallback extends BluetoothGattCallback {

        /**
         * Looks up the profile's characteristics after service discovery.
         *
         * @return false when the device lacks what the profile requires
         */
        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        /**
         * @return the setup requests to run, in order, before the device is ready
         */
        protected abstract Queue<Request> initGatt(BluetoothGatt gatt);

        /**
         * The link went down; the profile drops its characteristics here.
         */
        protected abstract void onDeviceDisconnected();

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        /**
         * A write completed, whatever its status.
         */
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        /**
         * A descriptor write (notification or indication switch) completed, whatever its status.
         */
        protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        }

        // ---- framework callbacks: each is moved to the main looper ----

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    handleConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    handleServicesDiscovered(gatt, status);
                }
            });
        }

        /**
         * Older platforms call this overload and newer ones the overload taking the value. Neither
         * calls super, so each event is posted once.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            postRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            postRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    handleCharacteristicWrite(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            postChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            postChanged(gatt, characteristic, value);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    handleDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        // The value is captured when the event arrives and set back on the characteristic just
        // before the hook runs, so a later event on the same characteristic cannot overwrite it.
        private void postRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value, final int status) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    handleCharacteristicRead(gatt, characteristic, status);
                }
            });
        }

        private void postChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            post(gatt, new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    handleCharacteristicChanged(gatt, characteristic);
                }
            });
        }

        private void post(final BluetoothGatt gatt, final Runnable task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs: the link may have been closed meanwhile.
                    if (gatt != null && gatt == mBluetoothGatt) {
                        task.run();
                    }
                }
            });
        }

        // ---- handling on the main looper ----

        private void handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            QNLogUtils.logAndWrite(TAG, "onConnectionStateChange status=" + status + ",newState=" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A repeated connected event is ignored, so onDeviceConnected and discovery run
                // once per link.
                if (mConnected) {
                    return;
                }
                mConnected = true;
                mCallbacks.onDeviceConnected();
                // onDeviceConnected may have closed or replaced the link; discovery starts only if
                // this link is still in use.
                if (mBluetoothGatt == gatt && !gatt.discoverServices()) {
                    // The link stays up, but no setup runs and onDeviceReady is not reported.
                    mCallbacks.onError("discoverServices failed", BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Read before the reset below, which clears both.
                final boolean wasConnected = mConnected;
                final boolean requested = mUserDisconnected;
                mBluetoothGatt = null;
                // Releases the client; a link that went down is never reused.
                gatt.close();
                mConnected = false;
                mConnectionState = STATE_DISCONNECTED;
                mInitQueue = null;
                mCurrentRequest = null;
                // The profile hook runs first, so the characteristics are dropped before the owner
                // hears of the end. A status of GATT_SUCCESS on a failed attempt is reported as
                // ERROR_CONNECTION_FAILED, so the error code is never 0.
                if (wasConnected) {
                    onDeviceDisconnected();
                } else if (!requested) {
                    // The attempt ended without ever connecting.
                    mCallbacks.onError("connection failed",
                            status != BluetoothGatt.GATT_SUCCESS ? status : ERROR_CONNECTION_FAILED);
                }
                // Only a live link that dropped without disconnect() is a link loss; it is
                // reported just before onDeviceDisconnected.
                if (wasConnected && !requested) {
                    mCallbacks.onLinklossOccur();
                }
                mCallbacks.onDeviceDisconnected();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Other states with an error status are only reported; the state fields stay as
                // they are.
                mCallbacks.onError("connection state error", status);
            }
        }

        private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
            if (!mConnected) {
                return;
            }
            // Discovery failed: the link stays up and no setup runs.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("service discovery failed", status);
                return;
            }
            // The characteristics are looked up here, before initGatt builds requests from them.
            if (isRequiredServiceSupported(gatt)) {
                QNLogUtils.logAndWrite(TAG, "services discovered");
                mCallbacks.onServicesDiscovered();
                // onServicesDiscovered may have closed or replaced the link; setup then does not
                // start.
                if (mBluetoothGatt != gatt) {
                    return;
                }
                // An empty queue reports onDeviceReady at once. A null one ends setup without
                // onDeviceReady.
                mInitQueue = initGatt(gatt);
                nextRequest();
            } else {
                QNLogUtils.logAndWrite(TAG, "device not supported");
                mCallbacks.onDeviceNotSupported();
            }
        }

        private void handleCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The read hook runs only on success, but the request completes either way, so a
            // failed read does not hold up setup.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            } else {
                mCallbacks.onError("read failed " + characteristic.getUuid(), status);
            }
            completeRequest(gatt, Request.Type.READ, characteristic);
        }

        private void handleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Unlike reads, the write hook runs whatever the status.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("write failed " + characteristic.getUuid(), status);
            }
            onCharacteristicWrite(gatt, characteristic);
            completeRequest(gatt, Request.Type.WRITE, characteristic);
        }

        private void handleDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError("descriptor write failed " + descriptor.getUuid(), status);
            }
            onDescriptorWrite(gatt, descriptor);
            final Request current = mCurrentRequest;
            // Only enable requests wait on a descriptor write. Outside setup the current request
            // is null, so descriptor writes there do not touch the queue.
            if (current != null && current.type != Request.Type.READ && current.type != Request.Type.WRITE) {
                completeRequest(gatt, current.type, descriptor.getCharacteristic());
            }
        }

        private void handleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The configuration descriptor tells an indication from a notification.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // The descriptor holds the value this client last set, not one read from the device:
            // 0x02 0x00 after enabling indications, 0x01 0x00 after notifications.
            final byte[] config = descriptor == null ? null : descriptor.getValue();
            // A missing descriptor or an empty value counts as a notification.
            if (config != null && config.length > 0
                    && config[0] == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE[0]) {
                onCharacteristicIndicated(gatt, characteristic);
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        /**
         * Moves the setup on when the completion belongs to the request in progress.
         */
        private void completeRequest(BluetoothGatt gatt, Request.Type type, BluetoothGattCharacteristic characteristic) {
            final Request current = mCurrentRequest;
            // A completion counts only for the same type, the same characteristic object and the
            // current link. Other completions, such as a profile's own writes, leave setup where
            // it is.
            if (current == null || current.type != type || current.characteristic != characteristic
                    || mBluetoothGatt != gatt) {
                return;
            }
            mCurrentRequest = null;
            nextRequest();
        }

        /**
         * Starts the next setup request; when none is left, reports the device ready.
         */
        private void nextRequest() {
            // Loops so that a request that cannot start is skipped and the next one is tried in
            // the same pass.
            while (mInitQueue != null) {
                final Request request = mInitQueue.poll();
                if (request == null) {
                    // Cleared so that onDeviceReady is reported once and later completions do not
                    // restart setup.
                    mInitQueue = null;
                    QNLogUtils.logAndWrite(TAG, "device ready");
                    mCallbacks.onDeviceReady();
                    return;
                }
                // Only one request is in flight at a time, matching the platform's one GATT
                // operation at a time.
                if (startRequest(request)) {
                    mCurrentRequest = request;
                    return;
                }
                QNLogUtils.logAndWrite(TAG, "request " + request.type + " could not start, skipped");
            }
        }

        private boolean startRequest(Request request) {
            final BluetoothGattCharacteristic characteristic = request.characteristic;
            // A characteristic the device lacks gives a null here; the request is skipped rather
            // than failing setup.
            if (characteristic == null) {
                return false;
            }
            // Marked in progress before starting, since a completion may arrive at once.
            mCurrentRequest = request;
            final boolean started;
            switch (request.type) {
                case ENABLE_NOTIFICATIONS:
                    started = enableNotifications(characteristic);
                    break;
                case ENABLE_INDICATIONS:
                    started = enableIndications(characteristic);
                    break;
                case READ:
                    started = readCharacteristic(characteristic);
                    break;
                case WRITE:
                    characteristic.setValue(request.value);
                    started = writeCharacteristic(characteristic);
                    break;
                default:
                    started = false;
                    break;
            }
            // A request that failed to start must not remain as the one awaiting completion.
            if (!started) {
                mCurrentRequest = null;
            }
            return started;
        }
    }
}
