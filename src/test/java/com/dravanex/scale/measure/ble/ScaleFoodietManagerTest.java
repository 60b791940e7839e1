package com.dravanex.scale.measure.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.ScaleInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A BLE kitchen scale through ScaleFoodietManager: the test plays the scale through the GATT
 * shadows and reads the local broadcasts an app registers for.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleFoodietManagerTest {

    private static final String FOOD_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    private static final String PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";
    private static final String STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String MAC = "C1:C2:C3:C4:C5:C6";

    private Application app;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;
    private final List<Intent> received = new ArrayList<>();
    private final List<Integer> units = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(FOOD_DATA);
        filter.addAction(PEEL);
        filter.addAction(STATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        RealScaleInfoManager.getInstance().setRealScaleInfoListener((ScaleInfo info) -> units.add(info.getScaleUnit()));
    }

    @After
    public void tearDown() {
        ScaleFoodietManager.getInstance(app).stopConnect();
    }

    /** Connects and plays the scale up to device ready: the ffb0 service, ffb1 notify, ffb2 write. */
    private ScaleFoodietManager connect() {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BleScale scale = new BleScale();
        scale.setMac(MAC);
        scale.setScaleCategory(123);
        ScaleFoodietManager manager = ScaleFoodietManager.getInstance(app);
        manager.startConnect(scale);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BleConst.UUID_IBT_SERVICES_1, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(BleConst.UUID_IBT_READ_1, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConst.UUID_IBT_WRITE_1,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return manager;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scaleSends(int... frame) {
        byte[] b = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) b[i] = (byte) frame[i];
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, b);
        idle();
    }

    /** 0x10 reading: version 4, unit 7, flags 8 (tare, negative, overload, stable, 0.1 ratio), weight 9-10. */
    private void reading(int unit, int flags, int weight, int... tail) {
        int[] f = {0x10, 11 + tail.length, 0, 0, 0x21, 0, 0x01, unit, flags, weight >> 8, weight & 0xFF};
        int[] all = new int[f.length + tail.length];
        System.arraycopy(f, 0, all, 0, f.length);
        System.arraycopy(tail, 0, all, f.length, tail.length);
        scaleSends(all);
    }

    private byte[] written() {
        byte[] w = shadowOf(gatt).getLatestWrittenBytes();
        // The scale acknowledges each write, so the next command goes out at once.
        if (w != null) {
            shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, gatt.getService(BleConst.UUID_IBT_SERVICES_1)
                    .getCharacteristic(BleConst.UUID_IBT_WRITE_1), BluetoothGatt.GATT_SUCCESS);
            idle();
        }
        return w;
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) return received.get(i);
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void bleKitchenScaleReportsWeightAndTareAndIsSentItsUnit() {
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(3);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        ScaleFoodietManager manager = connect();
        assertEquals(1, last(STATE).getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));

        reading(2, 0x01 | 0x08 | 0x10, 1234);
        Intent food = last(FOOD_DATA);
        assertEquals(MAC, food.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(123.4, food.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-4);
        assertTrue(food.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false));
        assertTrue(food.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", false));
        assertEquals(0x21, food.getIntExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", 0));
        assertEquals(List.of(2), units);

        // The scale starts taring.
        scaleSends(0x15, 4, 0x01, 0x1A);
        assertTrue(last(PEEL).getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", false));

        // Unit 3 of the app is st:lb (8) on the scale, which reads lb (2): the command goes out.
        manager.setUnit();
        assertArrayEquals(new byte[]{0x13, 4, 8, 0x1F}, written());
        manager.setPeel(true);
        assertArrayEquals(new byte[]{0x13, 4, 0x20, 0x37}, written());
        manager.turnOff();
        assertArrayEquals(new byte[]{0x13, 4, 0x40, 0x57}, written());

        manager.stopConnect();
        idle();
        assertEquals(0, last(STATE).getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
    }

    @Test
    public void commandsFollowWhatTheScaleReported() {
        ScaleConfigManager.getInstance().setScaleConfig(new BleScaleConfig());
        ScaleFoodietManager manager = connect();
        // A 12-byte reading says nothing of standby: no standby command, and no tare for false.
        reading(8, 0x02 | 0x04, 50, 0x00);
        Intent food = last(FOOD_DATA);
        assertTrue(food.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", false));
        assertTrue(food.getBooleanExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", false));
        assertEquals(50, food.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        // The last write so far is the notification set-up.
        byte[] setup = shadowOf(gatt).getLatestWrittenBytes();
        manager.setStandby(5);
        manager.setPeel(false);
        assertSame(setup, shadowOf(gatt).getLatestWrittenBytes());

        // The scale reads kg, the unit the app wants: no unit command.
        reading(1, 0, 0, 0x01, 0x00);
        manager.setUnit();
        assertSame(setup, shadowOf(gatt).getLatestWrittenBytes());
        // 13 bytes with bit 0 of byte 11: standby is supported. A unit is told once, converted.
        reading(8, 0, 0, 0x01, 0x00);
        reading(8, 0, 0, 0x01, 0x00);
        assertEquals(List.of(3, 1, 3), units);
        manager.setStandby(5);
        assertArrayEquals(new byte[]{0x17, 4, 5, 0x20}, written());
    }
}
