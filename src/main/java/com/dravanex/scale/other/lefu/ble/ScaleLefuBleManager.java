/*
 * Connects to the Lefu scale's GATT service and moves bytes both ways. On service discovery, the
 * gatt callback caches the notify and write characteristics of that service and reports the device
 * usable only when both exist; initGatt then queues a single request that enables notifications on
 * the notify characteristic. Every read, notification or indication is passed unchanged to the
 * callbacks' onReceiveData, while the two write methods set the value on the cached write
 * characteristic. Disconnection clears both characteristics, so writes issued afterwards do
 * nothing until the service is found again.
 */
package com.dravanex.scale.other.lefu.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleManagerCallbacks;
import com.dravanex.scale.other.lefu.LefuConstant;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 乐福一代体脂称蓝牙通讯
 */

public class ScaleLefuBleManager extends BleManager<ScaleLefuBleManager.ScaleBleManagerCallback> {

    /**
     * Both are set in isRequiredServiceSupported and cleared in onDeviceDisconnected.
     */
    private BluetoothGattCharacteristic lefuWriteBgc;
    private BluetoothGattCharacteristic lefuReadBgc;

    ScaleLefuBleManager(final Context context) {
        super(context);
    }

    /**
     * 返回GATT回调
     *
     * @return BleManagerGattCallback 处理服务发现、通知开启和返回数据
     */
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return bleManagerGattCallback;
    }

    /**
     * 设置蓝牙返回数据接口
     */
    public interface ScaleBleManagerCallback extends BleManagerCallbacks {

        /**
         * 收到数据接口
         *
         * @param characteristic 返回的数据内容
         */
        void onReceiveData(final BluetoothGattCharacteristic characteristic);
    }

    /**
     * 向蓝牙秤写入数据
     *
     * @param data 数据流内容
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeScaleData(final byte[] data) {
        // Skipped when the write characteristic has not been discovered or was cleared on
        // disconnect.
        if (lefuWriteBgc != null) {
            lefuWriteBgc.setValue(data);
            writeCharacteristic(lefuWriteBgc);
        }
    }

    /**
     * 向蓝牙乐福写入数据
     *
     * @param data 数据流内容
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void writeModelData(final byte[] data) {
        if (lefuWriteBgc != null) {
            lefuWriteBgc.setValue(data);
            writeCharacteristic(lefuWriteBgc);
        }
    }

    private final BleManagerGattCallback bleManagerGattCallback = new BleManagerGattCallback() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            BluetoothGattService gattService = gatt.getService(LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES);
            // If the service is missing, the fields keep their previous values; after a disconnect
            // these are null, so the check below fails.
            if (null != gattService) {

                //lefu
                lefuReadBgc = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES, LefuConstant.UUID_LEFU_HEALTH_NOTIFY);
                lefuWriteBgc = getCharacteristic(gatt, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES, LefuConstant.UUID_LEFU_HEALTH_WRITE);

            }

            return (lefuReadBgc != null && lefuWriteBgc != null);
        }

        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // Notifications must be enabled before the scale's frames reach
            // onCharacteristicNotified.
            final LinkedList<Request> requests = new LinkedList<>();

            //lefu
            requests.add(Request.newEnableNotificationsRequest(lefuReadBgc));
            return requests;
        }

        @Override
        protected void onDeviceDisconnected() {
            lefuReadBgc = null;
            lefuWriteBgc = null;
        }

        // All three delivery paths feed the same receiver, which forwards the characteristic to
        // the owner of the decoder.
        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }

        @Override
        protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mCallbacks.onReceiveData(characteristic);
        }
    };

}
