/*
 * Stands in for a BLE scale on Robolectric's GATT shadows. The constructor attaches to the newest
 * connection opened to the device, makes a notify characteristic and a write characteristic
 * discoverable, and reports the link up. send then delivers frames as notifications, written reads
 * what the code under test last wrote, ack confirms a write and disconnects drops the link. Every
 * call that reports an event idles the main looper, so the callbacks posted by the code under test
 * have run when it returns.
 */
package com.dravanex.scale.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.List;
import java.util.UUID;

/** Plays a BLE scale through the GATT shadows: answers the latest connection and sends frames. */
public final class ScaleGatt {
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic notify;
    public final BluetoothGattCharacteristic write;
    private final BluetoothDevice device;

    /**
     * Offers the service (notify with its CCCD, write) and any further services given, and comes
     * up.
     */
    public ScaleGatt(BluetoothAdapter adapter, String mac, UUID service, UUID notifyUuid, UUID writeUuid,
                     BluetoothGattService... furtherServices) {
        device = adapter.getRemoteDevice(mac);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest GATT is taken, so after a reconnect the scale answers on the new connection;
        // the list is empty, and get throws, if the code under test never connected.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The 0x2902 client characteristic configuration descriptor, present so that enabling
        // notifications on this characteristic finds a descriptor to write.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        write = new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        s.addCharacteristic(notify);
        s.addCharacteristic(write);
        // Services are added before the link is reported up, so that the service discovery which
        // follows connecting can find them.
        shadowOf(gatt).addDiscoverableService(s);
        for (BluetoothGattService further : furtherServices) {
            shadowOf(gatt).addDiscoverableService(further);
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        TestHost.idle();
    }

    /** A service with one readable characteristic holding the value. */
    public static BluetoothGattService readableService(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                BluetoothGattCharacteristic.PROPERTY_READ, 0);
        c.setValue(value);
        s.addCharacteristic(c);
        return s;
    }

    public void send(int... frame) {
        send(Frames.bytes(frame));
    }

    public void send(byte[] frame) {
        // Calls the app's GATT callback directly with the frame as the characteristic's new value,
        // as a notification from the scale would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
        TestHost.idle();
    }

    public byte[] written() {
        // The shadow keeps only the most recent write, so a test must check each write before the
        // next one replaces it.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The scale acknowledges the last write. */
    public void ack() {
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, write, BluetoothGatt.GATT_SUCCESS);
        TestHost.idle();
    }

    /** The stack reports the link down. */
    public void disconnects() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        TestHost.idle();
    }
}
