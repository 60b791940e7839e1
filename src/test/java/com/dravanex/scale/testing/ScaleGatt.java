package com.dravanex.scale.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/** Plays a BLE scale through the GATT shadows: answers the latest connection and sends frames. */
public final class ScaleGatt {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic notify;
    public final BluetoothGattCharacteristic write;

    /** Offers the service (notify with its CCCD, write) and comes up. */
    public ScaleGatt(BluetoothAdapter adapter, String mac, UUID service, UUID notifyUuid, UUID writeUuid) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(notify);
        s.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    public void send(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) b[i] = (byte) frame[i];
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, b);
        idle();
    }

    public byte[] written() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The scale acknowledges the last write. */
    public void ack() {
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
