/*
 * Sends commands to the height scale's BLE write characteristic one at a time, and passes incoming
 * values to the callback. addCmd writes at once when no write is pending and queues the command
 * otherwise. Each write or read completion calls continueWrite, which starts the next queued
 * command or marks the manager idle. The GATT callback requires the scale service with both
 * characteristics. It enables notifications on the read characteristic during init, forwards read,
 * notified and indicated values to mCallbacks.onReceiveData, and resets all write state on
 * disconnect.
 */
package com.dravanex.heightscale.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @Describe 蓝牙连接
 */

public class HeightScaleBleManager extends BleManager<HeightScaleBleManager.ScaleBleManagerCallback> implements AddCmd {

    /**
     * Commands offered while latestCmd is non-null, kept first in, first out and drained one per
     * completion by continueWrite.
     */
    private ConcurrentLinkedQueue<byte[]> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null marks a write in flight: writeScaleData sets it once a write is started, and
     * continueWrite clears it once the queue is empty.
     */
    private byte[] latestCmd;

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    HeightScaleBleManager(Context context) {
        super(context);
    }

    /**
     * Set in isRequiredServiceSupported and set back to null in onDeviceDisconnected, so they are
     * non-null only while a connected service has both characteristics.
     */
    private BluetoothGattCharacteristic yolandaReadBgc, yolandaWriteBgc;

    /**
     * 读取特征值
     */
    public boolean readCmd() {
        // Returns false when there is no characteristic, otherwise the result of starting the
        // read. The value itself arrives later through onCharacteristicRead.
        if (yolandaReadBgc != null) {
            return readCharacteristic(yolandaReadBgc);
        }
        return false;
    }

    @Override
    public void addCmd(byte[] cmd) {
        // Example: addCmd(A) while idle writes A and sets latestCmd; addCmd(B) before A completes
        // queues B; A's completion calls continueWrite, which polls and writes B.
        if (null == latestCmd) {
            writeScaleData(cmd);
        } else {
            cmdQueue.offer(cmd);
        }
    }

    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            byte[] cmd = cmdQueue.poll();
            writeScaleData(cmd);
        } else {
            // An empty queue ends the chain, so the next addCmd writes directly instead of
            // queuing.
            latestCmd = null;
        }
    }

    /**
     * @Describe 给身高一体机发数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void writeScaleData(byte[] data) {
        // Before discovery or after disconnect the characteristic is null and the command is
        // silently dropped. A write that cannot be started gets no completion, so it marks none.
        if (yolandaWriteBgc != null) {
            latestCmd = data;
            yolandaWriteBgc.setValue(data);
            if (!writeCharacteristic(yolandaWriteBgc)) {
                latestCmd = null;
            }
        }
    }


    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            final BluetoothGattService s = gatt.getService(HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES);
            if (null != s) {
                // Both lookups run only when the service exists, so a device without it leaves the
                // characteristics null.
                yolandaReadBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_READ);
                yolandaWriteBgc = getCharacteristic(gatt, HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
            }

            // False when the service or either characteristic is missing.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @NonNull
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Notifications on the read characteristic let the device push values, which reach
            // onCharacteristicNotified.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            return requests;
        }
        @Override
        protected void onDeviceDisconnected() {
            // Cleared so a stale characteristic from the old connection is never read or written,
            // and a write whose completion was lost with the link holds back no later command.
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            latestCmd = null;
            cmdQueue.clear();
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            // The status is not checked, so both a successful and a failed write advance the
            // queue.
            continueWrite();
        }

        @Override
        protected void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
            // A read completion also advances the write queue, after the value is passed on.
            continueWrite();
        }

        /**
         * TYPE_NOTIFICATION消息，即特征值变化的通知
         */
        @Override
        protected void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };


    /**
     * HeightScaleBleServiceManager implements this to receive every characteristic value that is
     * read, notified or indicated.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        void onReceiveData(final BluetoothGattCharacteristic characteristic);
    }

}
