/*
 * Drives ScaleLefuBleService end to end under Robolectric. The test enqueues start and stop work
 * and runs it on a freshly built service through WorkCapturingJobScheduler, plays the scale with
 * ScaleGatt, and reads the results as local broadcasts. The broadcasts carry the connection state,
 * the live weight, the stable weight and the measured bean, and lastState reads the newest state.
 * setUp must run before each test, so that work queued by earlier tests is dropped and the app's
 * scale unit is set.
 */
package com.dravanex.scale.other.lefu.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.other.lefu.LefuConstant;
import com.dravanex.scale.testing.LocalBroadcasts;
import com.dravanex.scale.testing.ScaleGatt;
import com.dravanex.scale.testing.TestHost;
import com.dravanex.scale.testing.WorkCapturingJobScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The Lefu scale through ScaleLefuBleService; the test plays the job system and the scale. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkCapturingJobScheduler.class)
public class ScaleLefuBleServiceTest {

    /**
     * The address used both in the start request and by the played scale; ScaleGatt finds the
     * connection the service opened to this device.
     */
    private static final String MAC = "C1:C2:C3:C4:C5:C6";
    /**
     * These action strings are compared literally against what the service broadcasts, so they
     * must match exactly.
     */
    private static final String STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    private static final String DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    private static final String STABLE = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";

    private Application app;
    private BluetoothAdapter adapter;
    private ScaleGatt scale;
    private LocalBroadcasts received;

    @Before
    public void setUp() {
        app = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        WorkCapturingJobScheduler.forgetQueuedWork();
        // Registered before any work runs, so that no broadcast sent during start is missed; the
        // receiver keeps intents in arrival order.
        received = new LocalBroadcasts(app, STATE, WEIGHT, DATA, STABLE);
        BleScaleConfig config = new BleScaleConfig();
        // This is the unit the service is expected to pass to the scale on the first frame; the
        // written bytes asserted later depend on it.
        config.setScaleUnit(2);
        ScaleConfigManager.getInstance().setScaleConfig(config);
    }

    /** Plays the system: runs the work start and stop enqueued on the service. */
    private void runWork() throws ReflectiveOperationException {
        // A new service instance is built on each call, and only the queued work addressed to
        // ScaleLefuBleService is handed to it, in order, before the main looper is idled.
        WorkCapturingJobScheduler.runQueuedWork(Robolectric.buildService(ScaleLefuBleService.class).create().get());
    }

    private void start(BleUser user) throws ReflectiveOperationException {
        BleScale bleScale = new BleScale();
        bleScale.setMac(MAC);
        ScaleLefuBleService.start(app, bleScale, user);
        runWork();
    }

    private void scaleConnects() {
        scale = new ScaleGatt(adapter, MAC, LefuConstant.UUID_LEFU_HEALTH_SCALE_SERVICES,
                LefuConstant.UUID_LEFU_HEALTH_NOTIFY, LefuConstant.UUID_LEFU_HEALTH_WRITE);
    }

    /** 0xcf frame: weight in hundredths at 3-4 (low first), resistance 5-7, byte 9 0 = stable, 1 = live. */
    private void scaleSends(int weight, int resistance, int live) {
        // The weight is split low byte first: 6012 gives 0x7C at index 3 and 0x17 at index 4. The
        // resistance fills byte 5 alone, so values over 255 would be cut to their low byte.
        scale.send(0xcf, 0, 0, weight & 0xFF, weight >> 8, resistance, 0, 0, 0, live, 0);
    }

    private static BleUser user() {
        BleUser user = new BleUser();
        user.setHeight(170);
        user.setGender(1);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user.setBirthday(birthday.getTime());
        return user;
    }

    private int lastState() {
        // A value of -9 comes back when the newest state intent lacks the extra, so a missing
        // extra cannot pass for a real state; last throws if no state was broadcast at all.
        return received.last(STATE).getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -9);
    }

    @Test
    public void lefuScaleGivesLiveWeightAndFinalData() throws Exception {
        start(user());
        // Start alone reports state 2 before any link exists; the scale coming up then moves the
        // state to 1.
        assertEquals(2, lastState());
        scaleConnects();
        assertEquals(1, lastState());

        scaleSends(6012, 0, 1);
        Intent live = received.of(WEIGHT).get(0);
        assertEquals(MAC, live.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(60.12, live.getDoubleExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", 0), 1e-9);
        // A live frame moves the state to 6; the stable frame below moves it to 9.
        assertEquals(6, lastState());
        // The app's unit (lb) is sent once, on the first frame.
        assertArrayEquals(new byte[]{(byte) 0xfd, 0, 1, 0, 0, 0, 0, 0, 0, 0, (byte) 0xfc}, scale.written());

        // A zero in byte 9 marks the frame stable, so this frame yields the stable weight and the
        // full measured data.
        scaleSends(6550, 0x20, 0);
        assertEquals(9, lastState());
        assertEquals(65.5, received.of(STABLE).get(0).getDoubleExtra("com.dravanex.scale.constant.STABLE_WEIGHT", 0), 1e-9);
        ScaleMeasuredBean bean = received.of(DATA).get(0).getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        assertEquals(MAC, received.of(DATA).get(0).getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(65.5, bean.getData().getWeight(), 1e-9);
        // The 0.1 tolerance allows for rounding; here 65.5 / 2.89 gives about 22.66.
        assertEquals(65.5 / (1.7 * 1.7), bean.getData().getBmi(), 0.1);
        assertTrue(bean.getData().getBodyfat() > 0);

        ScaleLefuBleService.stop(app);
        runWork();
        assertEquals(0, lastState());
    }

    @Test
    public void repeatsShortFramesAndAMissingUserAreDropped() throws Exception {
        // With a null user the start work still runs, but it neither broadcasts nor opens a GATT
        // connection.
        start(null);
        // Without a user nothing connects.
        assertTrue(received.all.isEmpty());
        assertTrue(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());

        start(user());
        scaleConnects();
        byte[] setup = scale.written();
        // Ten bytes, one short of a full frame, so it is dropped. assertSame then shows that
        // nothing was written since, because the shadow's latest written array is still the same
        // object.
        scale.send(0xcf, 0, 0, 1, 2, 0, 0, 0, 0, 1);
        // A 10-byte frame: no weight, and the unit is not sent yet.
        assertTrue(received.of(WEIGHT).isEmpty());
        assertSame(setup, scale.written());

        // Two equal stable frames yield only one stable-weight broadcast and one data broadcast,
        // so a repeat is suppressed.
        scaleSends(7000, 0, 0);
        scaleSends(7000, 0, 0);
        assertEquals(1, received.of(STABLE).size());
        assertEquals(1, received.of(DATA).size());
        // A new stable weight is told, but the measurement already gave its result.
        scaleSends(7100, 0, 0);
        assertEquals(2, received.of(STABLE).size());
        assertEquals(1, received.of(DATA).size());
    }
}
