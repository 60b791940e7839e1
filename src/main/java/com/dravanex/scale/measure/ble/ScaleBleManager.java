/*
 * Manages the GATT link to a scale that comes in one of two layouts. If the first service is
 * present, isRequiredServiceSupported reports setHoltek and uses that service's read/write pair.
 * Otherwise it uses the other service's pair plus optional BLE read/write, name and internal-model
 * characteristics. Battery and OTA characteristics are looked up in both cases. initGatt enables
 * notifications and then runs whichever optional setup requests apply. The scale, BLE, model and
 * OTA write methods share one queue and one latestCmd, so their writes go out one at a time, and
 * each write completion sends the next. All incoming values go to onReceiveData.
 */
package com.dravanex.scale.measure.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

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
public class ScaleBleManager extends BleManager<ScaleBleManager.ScaleBleManagerCallback> {

    /**
     * Each is null until isRequiredServiceSupported finds it and null again after disconnect. On
     * the holtek layout the BLE, name and internal-model ones are never set, so the write methods
     * fall back to yolandaWriteBgc.
     */
    private BluetoothGattCharacteristic yolandaReadBgc;
    private BluetoothGattCharacteristic yolandaWriteBgc;
    private BluetoothGattCharacteristic yolandaBleReadBgc;
    private BluetoothGattCharacteristic batteryBgc;
    private BluetoothGattCharacteristic yolandaBleWriteBgc;
    private BluetoothGattCharacteristic yolandaNameReadBgc;
    private BluetoothGattCharacteristic yolandaBleInfoWriterBgc;
    private BluetoothGattCharacteristic otaBgc; //OTA升级的特征值

    /**
     * setHoltek is called during discovery when the first service is found, isSupportOTA when the
     * OTA service is found, and sendProgress after each write attempt on the OTA characteristic.
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {
        /***
         * 接收秤数据
         *
         * @param characteristic
         */
        void onReceiveData(BluetoothGattCharacteristic characteristic);

        /**
         * 修改为holtek的sdk
         */
        public void setHoltek();
        public void isSupportOTA();
        public void sendProgress();
    }

    ScaleBleManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * Shared by the scale, BLE, model and OTA write paths, so their commands go out one at a time
     * in arrival order across all their characteristics.
     */
    private ConcurrentLinkedQueue<BleCmd> cmdQueue = new ConcurrentLinkedQueue<>();
    /**
     * Non-null while a write is waiting for its completion callback; while it is set, every write
     * method queues instead of writing.
     */
    private byte[] latestCmd;

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service1 = gatt.getService(BleConst.UUID_IBT_SERVICES_1);
            boolean isHoltek = service1 != null;

            // Looked up on both layouts; if it is not found, readBattery returns false.
            batteryBgc = getCharacteristic(gatt, BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER);

            if (isHoltek) {
                mCallbacks.setHoltek();
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_WRITE_1);
            } else {
                // Layout without the first service: its main read/write pair, plus optional
                // characteristics that stay null when the device lacks them.
                yolandaReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ);
                yolandaWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_WRITE);

                yolandaBleReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_READER);
                yolandaBleWriteBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_WRITER);
                yolandaNameReadBgc = getCharacteristic(gatt, BleConst.UUID_IBT_NAME_SERVICES, BleConst.UUID_IBT_NAME_READ);

                yolandaBleInfoWriterBgc = getCharacteristic(gatt, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_BLE_INTERNAL_MODEL);
            }
            //获取OTA的特征值
            final BluetoothGattService otaService = gatt.getService(BleConst.UUID_OTA_SERVICES);
            // The OTA lookup does not depend on the layout, and isSupportOTA fires when the
            // service exists, even if the write characteristic is not found in it.
            if (null != otaService) {
                otaBgc = getCharacteristic(gatt, BleConst.UUID_OTA_SERVICES, BleConst.UUID_OTA_WRITE);
                mCallbacks.isSupportOTA();
            }

            // Only the main read/write pair decides support; battery, OTA and the optional
            // characteristics may be missing.
            return yolandaReadBgc != null && yolandaWriteBgc != null;
        }

        @Override
        protected Queue<Request> initGatt(BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            // Requests run in list order: notifications, then indications, the name read and the
            // fixed model write, each added only if its characteristic was found. A holtek device
            // therefore gets only the first.
            requests.add(Request.newEnableNotificationsRequest(yolandaReadBgc));

            if (yolandaBleReadBgc != null) {
                requests.add(Request.newEnableIndicationsRequest(yolandaBleReadBgc));
            }
            if (yolandaNameReadBgc != null) {
                requests.add(Request.newReadRequest(yolandaNameReadBgc));
            }
            if (yolandaBleInfoWriterBgc != null) {
                // This fixed two-byte value is written once on each connection during setup,
                // separately from the write queue.
                requests.add(Request.newWriteRequest(yolandaBleInfoWriterBgc, new byte[]{0x42, 0x04}));
            }

            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {

            yolandaReadBgc = null;
            yolandaWriteBgc = null;
            yolandaBleReadBgc = null;
            yolandaBleWriteBgc = null;
            yolandaNameReadBgc = null;
            yolandaBleInfoWriterBgc = null;
            otaBgc = null;
            batteryBgc = null;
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
            // One completion callback drains the queue shared by all four write paths, so an OTA
            // chunk queued behind scale data waits its turn.
            continueWrite();
        }
    };

    /**
     * write scale data that during measurement
     *
     * @param data 待写入的秤数据
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeScaleData(byte[] data) {
        // Dropped without notice when no write characteristic is known.
        if (null != yolandaWriteBgc) {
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

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeBleData(byte[] data) {
        // On the holtek layout yolandaBleWriteBgc is null, so BLE data goes through the main write
        // characteristic.
        BluetoothGattCharacteristic bgc = yolandaBleWriteBgc == null ? yolandaWriteBgc : yolandaBleWriteBgc;
        if (null != bgc) {
            if (null == latestCmd) {
                writeData(bgc, data);
            } else {
                BleCmd bleCmd = new BleCmd();
                bleCmd.setCharacteristics(bgc);
                bleCmd.setData(data);
                cmdQueue.add(bleCmd);
            }
        }
    }

    /**
     * Writes are possible only when the OTA write characteristic was found; otherwise the data is
     * dropped.
     */
    public void WriteOTAData(byte[] data) {
        if (null != otaBgc) {
            if (null == latestCmd) {
                writeData(otaBgc, data);
            } else {
                BleCmd bleCmd = new BleCmd();
                bleCmd.setCharacteristics(otaBgc);
                bleCmd.setData(data);
                cmdQueue.add(bleCmd);
            }
        }
    }

    private void writeData(BluetoothGattCharacteristic characteristic, byte[] datas) {
        if (null != datas) {
            // A null payload leaves latestCmd unchanged.
            latestCmd = datas;
        }
        characteristic.setValue(datas);
        boolean sendResult = writeCharacteristic(characteristic);
        // On a refused write latestCmd goes back to null, so the next call writes directly.
        if (!sendResult) {
            latestCmd = null;
        }
        // This check comes after the write result, so sendProgress fires for refused OTA writes
        // too, and for queued OTA chunks when continueWrite sends them.
        if (characteristic.getUuid().toString().equals(BleConst.UUID_OTA_WRITE.toString())) {
            mCallbacks.sendProgress();
        }
    }

    private void continueWrite() {
        // The queue is checked before poll, so poll here always returns a command; with nothing
        // left, clearing latestCmd makes the manager idle.
        if (!cmdQueue.isEmpty()) {
            BleCmd bleCmd = cmdQueue.poll();
            writeData(bleCmd.getCharacteristics(), bleCmd.getData());
        } else {
            latestCmd = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeModelData(byte[] modelData) {
        // Without the internal-model characteristic (holtek layout, or not found), model data goes
        // to the main write characteristic.
        BluetoothGattCharacteristic bgc = yolandaBleInfoWriterBgc == null ? yolandaWriteBgc : yolandaBleInfoWriterBgc;
        if (bgc != null) {
            if (null == latestCmd) {
                writeData(bgc, modelData);
            } else {
                BleCmd bleCmd = new BleCmd();
                bleCmd.setCharacteristics(bgc);
                bleCmd.setData(modelData);
                cmdQueue.add(bleCmd);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean readBattery() {
        // The true/false result only says whether the read was started; the battery value arrives
        // later through onCharacteristicRead and onReceiveData.
        if (batteryBgc != null) {
            return readCharacteristic(batteryBgc);
        } else {
            return false;
        }
    }
}
