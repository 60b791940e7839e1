/*
 * Manages the GATT link to a device that has one specific service, and both its read and write
 * characteristics must be found there or the device is refused. Once connected, only notifications
 * on the read characteristic are enabled. Every value that arrives by read, notification or
 * indication goes to the callback's onReceiveData. Outgoing bytes go one write at a time:
 * latestCmd marks a write in flight, later calls are queued as BleCmd objects, and each
 * write-completion callback sends the next one or returns the manager to idle. On disconnect the
 * characteristics and all pending write state are dropped.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleCmd;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * @Description : 蓝牙数据收发的管理类
 **/
public class FoodietBleManager extends BleManager<FoodietBleManager.FoodBleCallBack> {

    private String TAG = "ScaleFoodBleManager";
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    /**
     * Commands that arrive while latestCmd is set wait here in arrival order; only continueWrite
     * takes them out, one for each write completion.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write has gone to the stack and its completion has not come back; null
     * means idle, so the next writeScaleData is sent at once instead of queued.
     */
    private byte[] latestCmd;
    /**
     * Read results, notifications and indications all come through onReceiveData; the bytes are in
     * the characteristic's value.
     */
    public interface FoodBleCallBack extends BleManagerCallbacks {
        /**
         * 接收秤数据
         *
         * @param characteristic
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);

    }

    public FoodietBleManager(Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return foodGattCallBack;
    }
    private final BleManagerGattCallback foodGattCallBack = new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            // The characteristics are looked up only when this service exists, and the return
            // below needs both of them.
            bluetoothGattService = gatt.getService(BleConst.UUID_IBT_SERVICES_1);

            if (null != bluetoothGattService) {
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            }

            return yolandaReadBgc != null && yolandaWriteBgc != null ;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // This is the only setup request, so incoming data reaches onCharacteristicNotified
            // only after it has run.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            // A write in flight gets no completion once the link is down: the next link starts idle.
            latestCmd = null;
            cmdQueue.clear();
        }

        @Override
        protected void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
                // The completion of any write moves the queue on; this is the only place where
                // queued commands get sent.
                continueWrite();
        }
    };

    /**
     * 发送数据
     */
    public void writeScaleData(byte[] data) {
        // With no write characteristic (before discovery or after a disconnect) the data is
        // dropped without notice.
        if (null != yolandaWriteBgc) {
            // Example: three quick calls A, B, C. A is written and sets latestCmd, so B and C are
            // queued. A's completion sends B, B's sends C, and C's finds the queue empty and
            // clears latestCmd.
            if (null == latestCmd) {
                writeData(yolandaWriteBgc, data);
            } else {
                yolandaWriteBgc.setValue(data);
                BleCmd bleCmd = new BleCmd();
                bleCmd.setCharacteristics(yolandaWriteBgc);
                bleCmd.setData(data);
                cmdQueue.add(bleCmd);
            }
        }
    }

    /**
     * 继续写数据
     */
    private void continueWrite() {
        if (!cmdQueue.isEmpty()) {
            BleCmd bleCmd = cmdQueue.poll();
            writeData(bleCmd.getCharacteristics(), bleCmd.getData());
        } else {
            latestCmd = null;
        }
    }

    /**
     * 写数据
     *
     * @param characteristic
     */
    private void writeData(BluetoothGattCharacteristic characteristic, byte[] datas) {
        // A null payload does not set latestCmd.
        if (null != datas) {
            latestCmd = datas;
        }
        characteristic.setValue(datas);
        boolean sendResult = writeCharacteristic(characteristic);
        // When the stack refuses the write, latestCmd is cleared so the manager counts as idle and
        // the next call writes directly.
        if (!sendResult) {
            latestCmd = null;
        }
    }
}
