/*
 * Runs ScaleFoodBroadcastService's kitchen scale scan under Robolectric, feeding advertisements
 * through the LE scanner shadow. It checks the FOOD_DATA, FOOD_SCALE and connection-state
 * broadcasts, the units the RealScaleInfoManager listener receives, and the scanner callbacks left
 * registered. One-way scales (type 123) are only read. For a two-way scale (type 125) the phone
 * also advertises a UUID built from the scale's MAC, the phone's address, the model and the unit.
 * That advertisement is restarted every 3 s until the scale's frame carries this phone's address
 * bytes. QNAdvertiseManager's private state and the framework's running advertisers are read by
 * reflection.
 */
package com.dravanex.scale.measure.broadcast;

import static com.dravanex.scale.testing.Advertisements.advertise;
import static com.dravanex.scale.testing.Advertisements.completeName;
import static com.dravanex.scale.testing.Frames.concat;
import static com.dravanex.scale.testing.TestHost.idle;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.testing.LocalBroadcasts;
import com.dravanex.scale.testing.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Advertising kitchen scales through ScaleFoodBroadcastService, played through the LE scanner shadow. */
@RunWith(RobolectricTestRunner.class)
public class ScaleFoodBroadcastServiceTest {

    private static final String FOOD_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";
    private static final String FOOD_SCALE = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";
    private static final String STATE = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";
    private static final String X = "com.dravanex.scale.constant.EXTRA_";
    private static final String SCALE_MAC = "C1:C2:C3:C4:C5:C6";

    private Application app;
    private BluetoothAdapter adapter;
    private LocalBroadcasts received;
    /**
     * Units handed to the RealScaleInfoManager listener, in order.
     */
    private final List<Integer> units = new ArrayList<>();

    @After
    public void tearDown() {
        ScaleFoodBroadcastService.stopFoodScan(app);
        // One test also starts the app's own scan, so that is stopped too and no scan outlives a
        // test.
        BleScanService.stop(app);
    }

    @Before
    public void setUp() {
        app = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        // The last three bytes, DD EE FF, are what a two-way scale must carry in bytes 16-18 to
        // show it answers this phone, and they appear in the advertised UUID.
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        // Without this the adapter offers no LE advertiser, and the phone could not advertise to a
        // two-way scale.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        received = new LocalBroadcasts(app, FOOD_DATA, FOOD_SCALE, STATE);
        RealScaleInfoManager.getInstance().setRealScaleInfoListener((ScaleInfo info) -> units.add(info.getScaleUnit()));
    }

    /** One-way scale (type 123): weight bytes 5-6, version 7, model 8-9, status 10. */
    private static byte[] oneWay(int weight, int status) {
        // Status bits, as the expected strings show: 0x80 steady, 0x40 overload, 0x20 negative,
        // 0x10 tare, unit from bit 1 up; the head is zero-padded to 16 bytes before the name.
        byte[] head = {0x0F, (byte) 0xFF, 0x7A, 0x5F, 0x00, (byte) (weight >> 8), (byte) weight, 0x03, 0x12, 0x34, (byte) status};
        return concat(Arrays.copyOf(head, 16), completeName("KitchenScale"));
    }

    /** Two-way scale (type 125): marker 7-8, phone 16-18, weight 19-20, version 21, model 22-23, status 24. */
    private static byte[] twoWay(int p0, int p1, int p2, int weight, int status) {
        byte[] b = Arrays.copyOf(new byte[]{0x02, 0x01, 0x06, 0x18, (byte) 0xFF, 0x01, 0x02, 0x7A, 0x60}, 28);
        b[16] = (byte) p0; b[17] = (byte) p1; b[18] = (byte) p2;
        // Weight is big-endian: 1234 is 0x04D2, giving bytes 0x04 and 0xD2.
        b[19] = (byte) (weight >> 8); b[20] = (byte) weight; b[21] = 0x05;
        b[22] = 0x12; b[23] = 0x34; b[24] = (byte) status;
        return concat(b, completeName("KitchenScale"));
    }

    private void startScan(boolean twoWay) {
        ScaleFoodBroadcastService.startFoodScan(app, twoWay);
        // The scan is only registered once the looper runs, so 500 ms pass before checking that
        // exactly one scanner callback exists.
        idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    /** The shadow keeps no data of a four-argument startAdvertising, so read what was sent. */
    private static String advertised() throws ClassNotFoundException {
        AdvertiseData data = (AdvertiseData) field(advertiseManager(), QNAdvertiseManager.class, "advertiseDataFoodiet");
        // The first service UUID of the foodiet advertise data, as text.
        return data.getServiceUuids().get(0).toString();
    }

    private static Object advertiseManager() throws ClassNotFoundException {
        // The nested holder's static field is read with a null owner.
        return field(null, Class.forName(QNAdvertiseManager.class.getName() + "$SingletonHolder"), "instance");
    }

    /** The framework's handle of the running advertisement: a new one on every (re)start. */
    private Object advertising() {
        Map<?, ?> running = (Map<?, ?>) field(adapter.getBluetoothLeAdvertiser(), BluetoothLeAdvertiser.class, "mLegacyAdvertisers");
        // Only one advertisement may be running; comparing the returned handle across steps shows
        // whether it was restarted.
        assertEquals(1, running.size());
        return running.values().iterator().next();
    }

    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test, so the helpers declare no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Each food reading as weight, version and the tare, negative, overload, steady flags: "500.0 3 TFFT". */
    private List<String> food() {
        List<String> list = new ArrayList<>();
        for (Intent i : received.of(FOOD_DATA)) {
            // Each reading carries the address of the scale that sent it.
            assertEquals(((com.dravanex.qnble.scanner.ScanResult) i.getParcelableExtra(X + "SCAN_RESULT_DATA")).getMac(),
                    i.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
            // The weight prints as a double, so 500 shows as 500.0.
            StringBuilder sb = new StringBuilder(i.getDoubleExtra(X + "WEIGHT", -1) + " " + i.getIntExtra(X + "SCALE_VERSION", -1) + " ");
            for (String flag : new String[]{"IS_WEIGHT_PEEL", "IS_WEIGHT_NEGATIVE", "IS_WEIGHT_OVERLOAD", "IS_STEADY"}) {
                sb.append(i.getBooleanExtra(X + flag, false) ? 'T' : 'F');
            }
            list.add(sb.toString());
        }
        return list;
    }

    @Test
    public void oneWayKitchenScaleReportsWeightsFlagsAndUnit() {
        startScan(false);
        // steady + peel, unit 2; then negative + overload, unit 2; then unit 5, nothing else
        advertise(SCALE_MAC, oneWay(500, 0x80 | 0x10 | 2 << 1));
        advertise(SCALE_MAC, oneWay(1234, 0x40 | 0x20 | 2 << 1));
        advertise(SCALE_MAC, oneWay(7, 5 << 1));

        // Version 3 comes from byte 7 of the one-way frame; status 5 << 1 sets no flag.
        assertEquals(List.of("500.0 3 TFFT", "1234.0 3 FTTF", "7.0 3 FFFF"), food());
        // The scale's unit is told when it changes, not on every advertisement.
        assertEquals(List.of(2, 5), units);
    }

    @Test
    public void otherAdvertisersArePassedOnAndStopEndsOnlyTheFoodScan() {
        // The app's scan runs under its own id beside the food scan; startScan still finds a
        // single scanner callback, so both use it.
        BleScanService.startScan(app, "other-scan");
        startScan(false);
        advertise("D1:D2:D3:D4:D5:D6", new byte[]{0x05, 0x09, 'Q', 'N', '-', 'X'});
        // A device that is not a kitchen scale is passed on as FOOD_SCALE with its scan result,
        // and gives no reading.
        Intent other = received.all.get(received.all.size() - 1);
        assertEquals(FOOD_SCALE, other.getAction());
        assertEquals("D1:D2:D3:D4:D5:D6",
                ((com.dravanex.qnble.scanner.ScanResult) other.getParcelableExtra(X + "SCAN_RESULT_DATA")).getMac());
        assertTrue(food().isEmpty());

        ScaleFoodBroadcastService.stopFoodScan(app);
        idle();
        // The app's own scan under another id goes on.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // After the stop, a kitchen scale frame no longer gives a reading.
        advertise(SCALE_MAC, oneWay(500, 0x80));
        assertTrue(food().isEmpty());
    }

    @Test
    public void stopRightAfterStartLeavesNoScanRunning() {
        ScaleFoodBroadcastService.startFoodScan(app, false);
        // Stopping before the start has taken effect must still leave no scanner callback once the
        // looper has run.
        ScaleFoodBroadcastService.stopFoodScan(app);
        idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void twoWayKitchenScaleIsAdvertisedToUntilItAnswersThisPhone() throws Exception {
        startScan(true);
        // Not yet connected (FFFFFF): the phone advertises scale mac | DDEEFF | model | unit.
        advertise(SCALE_MAC, twoWay(0xFF, 0xFF, 0xFF, 250, 0x80 | 0x10 | 1 << 1));
        Object first = advertising();
        // Model 0x12 0x34 comes from bytes 22-23 of the scale's frame, and unit 01 from status 1
        // << 1.
        assertEquals("c1c2c3c4-c5c6-ddee-ff12-340100000000", advertised());
        assertEquals(List.of("250.0 5 TFFT"), food());
        assertEquals(List.of(1), units);

        // Until the scale names this phone, the advertisement is restarted every 3 s.
        advertise(SCALE_MAC, twoWay(0xFF, 0xFF, 0xFF, 250, 0x80 | 1 << 1));
        // Less than 3 s have passed, so the first advertisement is still running.
        assertSame(first, advertising());
        idleFor(Duration.ofMillis(3000));
        advertise(SCALE_MAC, twoWay(0xFF, 0xFF, 0xFF, 250, 0x80 | 1 << 1));
        Object second = advertising();
        assertNotSame(first, second);

        // The scale answers this phone (bytes DD EE FF): data flows, restarts end.
        advertise(SCALE_MAC, twoWay(0xDD, 0xEE, 0xFF, 300, 0x20 | 3 << 1));
        // Twice the restart period passes and the handle stays the same once the scale has
        // answered.
        idleFor(Duration.ofMillis(6000));
        advertise(SCALE_MAC, twoWay(0xDD, 0xEE, 0xFF, 300, 0x20 | 3 << 1));
        assertSame(second, advertising());
        // All five frames so far gave a reading, including those sent before the scale answered.
        assertEquals(5, food().size());
        assertEquals("300.0 5 FTFF", food().get(4));
        // The unit changed from 1 to 3 once; the repeated 3 is not reported again.
        assertEquals(List.of(1, 3), units);

        // Another phone holds the scale: its frame is dropped and the scan ends with state 0.
        advertise(SCALE_MAC, twoWay(0x11, 0x22, 0x33, 999, 0x80));
        // Still five readings: the frame naming phone 11 22 33 gave none.
        assertEquals(5, food().size());
        Intent last = received.all.get(received.all.size() - 1);
        assertEquals(STATE, last.getAction());
        assertEquals(0, last.getIntExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", -1));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void mixedScanReadsEachScaleByItsOwnKindAndStopEndsTheReSend() throws Exception {
        for (boolean twoWayScan : new boolean[]{false, true}) {
            // Broadcasts from the previous round are cleared, so food() sees only this round's
            // readings.
            received.all.clear();
            startScan(twoWayScan);
            // A two-way scale not yet holding this phone (FFFFFF), then a one-way scale beside it.
            advertise(SCALE_MAC, twoWay(0xFF, 0xFF, 0xFF, 1234, 0x80 | 1 << 1));
            advertise("B1:B2:B3:B4:B5:B6", oneWay(808, 0x80 | 1 << 1));
            // In either scan mode the two-way frame reads as version 5 and the one-way frame as
            // version 3.
            assertEquals("two-way scan " + twoWayScan, List.of("1234.0 5 FFFT", "808.0 3 FFFT"), food());
            assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

            ScaleFoodBroadcastService.stopFoodScan(app);
            // 7 s is more than twice the 3 s restart period.
            idleFor(Duration.ofMillis(7000));
            // No re-advertise timer outlives the scan.
            assertEquals(false, field(advertiseManager(), QNAdvertiseManager.class, "resetAdvertise"));
        }
    }
}
