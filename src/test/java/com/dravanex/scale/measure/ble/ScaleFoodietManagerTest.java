/*
 * Runs ScaleFoodietManager against a kitchen scale simulated by ScaleGatt under Robolectric. Each
 * test stores an app unit in ScaleConfigManager, connects, and feeds 0x10 reading frames. It then
 * checks the food data, tare and connection-state broadcasts caught by LocalBroadcasts, the units
 * passed to the RealScaleInfoManager listener, and the command frames the manager writes. Those
 * tests show that a unit, tare or standby command goes out only when the latest reading calls for
 * it.
 */
package com.dravanex.scale.measure.ble;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.testing.LocalBroadcasts;
import com.dravanex.scale.testing.ScaleGatt;
import com.dravanex.scale.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BLE kitchen scale through ScaleFoodietManager, played through the GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class ScaleFoodietManagerTest {

    private static final String FOOD_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    private static final String PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";
    private static final String STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String EXTRA = "com.dravanex.scale.constant.EXTRA_";
    private static final String MAC = "C1:C2:C3:C4:C5:C6";

    private Application app;
    private ScaleGatt scale;
    private LocalBroadcasts received;
    /**
     * Each unit the RealScaleInfoManager listener receives, in order, so a test can see when a
     * unit is reported and when a repeat is skipped.
     */
    private final List<Integer> units = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestHost.bluetoothPhone();
        received = new LocalBroadcasts(app, FOOD_DATA, PEEL, STATE);
        RealScaleInfoManager.getInstance().setRealScaleInfoListener((ScaleInfo info) -> units.add(info.getScaleUnit()));
    }

    @After
    public void tearDown() {
        // The manager comes from getInstance, so its link is ended here to keep one test's
        // connection out of the next.
        ScaleFoodietManager.getInstance(app).stopConnect();
    }

    /**
     * The app unit is stored before connecting, because setUnit compares it with the unit the
     * scale last reported.
     */
    private ScaleFoodietManager connect(int appUnit) {
        BleScaleConfig config = new BleScaleConfig();
        config.setScaleUnit(appUnit);
        ScaleConfigManager.getInstance().setScaleConfig(config);
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        bleScale.setScaleCategory(123);
        ScaleFoodietManager manager = ScaleFoodietManager.getInstance(app);
        manager.startConnect(bleScale);
        scale = new ScaleGatt(TestHost.adapter(), MAC, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        return manager;
    }

    /** 0x10 reading: version 4, unit 7, flags 8 (tare, negative, overload, stable, 0.1 ratio), weight 9-10. */
    private void reading(int unit, int flags, int weight, int... tail) {
        // Builds 11 + tail.length bytes and copies the tail in from index 11; byte 1 holds that
        // length, so a one-byte tail gives a 12-byte frame with 12 in byte 1.
        int[] f = Arrays.copyOf(new int[]{0x10, 11 + tail.length, 0, 0, 0x21, 0, 0x01, unit, flags, weight >> 8, weight & 0xFF}, 11 + tail.length);
        System.arraycopy(tail, 0, f, 11, tail.length);
        scale.send(f);
    }

    private byte[] command() {
        // The last frame the manager wrote, acknowledged on the scale side before it is returned.
        byte[] w = scale.written();
        scale.ack();
        return w;
    }

    @Test
    public void bleKitchenScaleReportsWeightAndTareAndIsSentItsUnit() {
        ScaleFoodietManager manager = connect(3);
        assertEquals(1, received.last(STATE).getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));

        // Tare, stable and the 0.1 ratio: weight 1234 is read as 123.4, and unit 2 reaches the
        // listener.
        reading(2, 0x01 | 0x08 | 0x10, 1234);
        Intent food = received.last(FOOD_DATA);
        assertEquals(MAC, food.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(123.4, food.getDoubleExtra(EXTRA + "WEIGHT", 0), 1e-4);
        assertTrue(food.getBooleanExtra(EXTRA + "IS_WEIGHT_PEEL", false));
        assertTrue(food.getBooleanExtra(EXTRA + "IS_STEADY", false));
        assertEquals(0x21, food.getIntExtra(EXTRA + "SCALE_VERSION", 0));
        assertEquals(List.of(2), units);

        // The scale starts taring.
        scale.send(0x15, 4, 0x01, 0x1A);
        assertTrue(received.last(PEEL).getBooleanExtra(EXTRA + "IS_WEIGHT_PEEL", false));

        // The app's unit 3 is st:lb (8) on the scale, which reads lb (2): the command goes out.
        manager.setUnit();
        // Each command ends with the sum of the bytes before it: 0x13 + 4 + 8 = 0x1F, 0x13 + 4 +
        // 0x20 = 0x37, 0x13 + 4 + 0x40 = 0x57.
        assertArrayEquals(new byte[]{0x13, 4, 8, 0x1F}, command());
        manager.setPeel(true);
        assertArrayEquals(new byte[]{0x13, 4, 0x20, 0x37}, command());
        manager.turnOff();
        assertArrayEquals(new byte[]{0x13, 4, 0x40, 0x57}, command());

        manager.stopConnect();
        // The disconnected state 0 is only broadcast once the looper has run.
        TestHost.idle();
        assertEquals(0, received.last(STATE).getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
    }

    @Test
    public void commandsGoOutAgainAfterTheLinkDropsMidWrite() {
        ScaleFoodietManager manager = connect(3);
        reading(2, 0x01 | 0x08 | 0x10, 1234);
        // The second command is still being written when the link drops.
        manager.setUnit();
        manager.setPeel(true);
        // setPeel's frame has not been acknowledged when the link drops.
        scale.disconnects();

        connect(3);
        manager.turnOff();
        // turnOff's frame is the one written on the new link, so the write left unanswered on the
        // old link does not hold it back.
        assertArrayEquals(new byte[]{0x13, 4, 0x40, 0x57}, scale.written());
    }

    @Test
    public void commandsFollowWhatTheScaleReported() {
        ScaleFoodietManager manager = connect(1);
        // A 12-byte reading says nothing of standby: no standby command, and no tare for false.
        reading(8, 0x02 | 0x04, 50, 0x00);
        Intent food = received.last(FOOD_DATA);
        assertTrue(food.getBooleanExtra(EXTRA + "IS_WEIGHT_NEGATIVE", false));
        assertTrue(food.getBooleanExtra(EXTRA + "IS_WEIGHT_OVERLOAD", false));
        assertEquals(50, food.getDoubleExtra(EXTRA + "WEIGHT", 0), 1e-9);
        // written() keeps returning this same array while nothing new is written, so the
        // assertSame checks below prove no command went out.
        byte[] setup = scale.written(); // the notification set-up
        manager.setStandby(5);
        manager.setPeel(false);
        assertSame(setup, scale.written());

        // The scale reads kg, the unit the app wants: no unit command.
        reading(1, 0, 0, 0x01, 0x00);
        manager.setUnit();
        assertSame(setup, scale.written());
        // 13 bytes with bit 0 of byte 11: standby is supported. A unit is told once, converted.
        reading(8, 0, 0, 0x01, 0x00);
        reading(8, 0, 0, 0x01, 0x00);
        // Readings with units 8, 1, 8, 8 give 3, 1, 3: unit 8 is reported as 3, and the repeated 8
        // is not reported again.
        assertEquals(List.of(3, 1, 3), units);
        manager.setStandby(5);
        // 0x17 + 4 + 5 = 0x20.
        assertArrayEquals(new byte[]{0x17, 4, 5, 0x20}, command());
    }
}
