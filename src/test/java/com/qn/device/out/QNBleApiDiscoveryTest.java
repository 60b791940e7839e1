/*
 * Drives device discovery end to end under Robolectric: each test starts a scan through the api,
 * plays raw advertisement bytes into the LE scanner shadow with advertise, and records every
 * discovery listener call as a line in events and every result code in codes. Assertions then
 * compare those lists, in order, with what each advertisement should yield. Helper builders lay
 * out the advertisement bytes for each scale kind. The last test feeds the same bytes straight to
 * the build methods without scanning. setUp resets shared singletons and marks the SDK ready
 * before each test, so no licence is needed.
 */
package com.qn.device.out;

import static com.dravanex.scale.testing.Advertisements.advertise;
import static com.dravanex.scale.testing.Advertisements.completeName;
import static com.dravanex.scale.testing.Frames.bytes;
import static com.dravanex.scale.testing.Frames.concat;
import static com.dravanex.scale.testing.TestHost.idle;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

import com.dravanex.scale.testing.TestHost;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleDeviceDiscoveryListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Discovery (QNBleApi → BleScanService → DeviceReceiver → listener) and building devices from raw
 * advertisements. The scanner is played through Robolectric's LE scanner shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiDiscoveryTest {

    private static final String BLE_MAC = "C4:00:00:00:01:00";
    private static final String WSP_MAC = "C4:00:00:00:01:40";
    private static final String BROADCAST_MAC = "C4:00:00:00:01:20";
    private static final String KITCHEN_MAC = "C4:00:00:00:01:30";
    /**
     * A non-scale advertiser: discovery must report nothing for it and buildDevice must refuse it.
     */
    private static final String PHONE_MAC = "C4:00:00:00:00:99";

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    /**
     * One line per listener call, in arrival order, so a single list comparison checks both what
     * was reported and the sequence.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Result codes from every call given the shared callback, appended in call order; 0 is
     * success.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback callback = (code, msg) -> codes.add(code);

    private final QNBleDeviceDiscoveryListener listener = new QNBleDeviceDiscoveryListener() {
        @Override
        public void onDeviceDiscover(QNBleDevice d) {
            // Lines read "device <mac> <model id> <device type>"; the broadcast and kitchen lines
            // below carry the weight in place of the type.
            events.add("device " + d.getMac() + " " + d.getModeId() + " " + d.getDeviceType());
        }

        @Override
        public void onStartScan() {
            events.add("start");
        }

        @Override
        public void onStopScan() {
            events.add("stop");
        }

        @Override
        public void onScanFail(int code) {
            events.add("fail " + code);
        }

        @Override
        public void onBroadcastDeviceDiscover(QNBleBroadcastDevice d) {
            events.add("broadcast " + d.getMac() + " " + d.getModeId() + " " + d.getWeight());
        }

        @Override
        public void onKitchenDeviceDiscover(QNBleKitchenDevice d) {
            events.add("kitchen " + d.getMac() + " " + d.getModeId() + " " + d.getWeight());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Process-wide singletons hold the first test's application: start each test afresh.
        TestHost.resetSingletons();
        app = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        // Marks the SDK initialised without a licence, so discovery and build calls pass their
        // init check; discoveryRefusalsAndScanFailures clears it to see the refusal.
        QNBleApi.sdkReady = true;
        api = QNBleApi.getInstance(app);
    }

    /** Flags, a 16-bit service uuid and manufacturer data of company 0xFFFF. */
    private static byte[] serviceScale(int uuid16, byte[] payload) {
        // Three AD structures: flags (length 2, type 1, value 6), a complete 16-bit uuid list
        // (length 3, type 3) with the uuid's low byte first, and manufacturer data (type 0xFF)
        // whose length byte counts the type, the two company bytes and the payload. For uuid
        // 0xFFA0 and a 12-byte payload this gives 02 01 06 03 03 A0 FF 0F FF FF FF, then the
        // payload.
        return concat(bytes(2, 1, 6, 3, 3, uuid16 & 0xFF, uuid16 >> 8, payload.length + 3, 0xFF, 0xFF, 0xFF), payload);
    }

    /** BLE body-fat scale: service 0xFFA0, model bytes first, byte 11 a plain subtype. */
    private static byte[] bleScale() {
        // The first two payload bytes become the model id: 0x12, 0x34 is reported as "1234", and
        // the tests expect device type 100 for this layout.
        return serviceScale(0xFFA0, bytes(0x12, 0x34, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x00));
    }

    /** WSP scale: service 0x181D with more than 14 manufacturer bytes. */
    private static byte[] wspScale() {
        // Fifteen payload bytes, one over the fourteen the comment names; 0x56, 0x78 become model
        // id "5678", and the expected type is 140.
        return serviceScale(0x181D, bytes(0x56, 0x78, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    /** "QN-S3" broadcast scale, raw bytes laid out as ScaleBleUtils and BaseBroadcastData read them. */
    private static byte[] broadcastScale(double kg) {
        // Flags, the name, then a manufacturer AD whose length 0x14 covers its type, the two
        // company bytes and the 17 zero bytes that the fixed offsets below overwrite.
        byte[] raw = concat(bytes(2, 1, 6), completeName("QN-S3"), bytes(0x14, 0xFF, 0xFF, 0xFF), new byte[17]);
        // The weight is stored in hundredths of a kilogram: 62.35 kg gives 6235, which is 0x185B.
        int w = (int) Math.round(kg * 100);
        raw[20] = 0x01;                 // steady, unit kg, bit 7 clear: type 120
        // Low byte first: for 6235, raw[21] is 0x5B and raw[22] is 0x18; the cast keeps only the
        // low eight bits.
        raw[21] = (byte) w;
        raw[22] = (byte) (w >> 8);
        raw[27] = 0x02;                 // model id "0102"
        raw[28] = 0x01;
        return raw;
    }

    /** "KitchenScale" with its marker 7A5F at raw bytes 2-3. */
    private static byte[] kitchenScale(int grams) {
        // One manufacturer AD whose length 0x10 covers its type and the 15 bytes after it (11
        // listed bytes plus six zeros make 17 in all), followed by the name. The weight in grams
        // sits big-endian at raw bytes 5-6, so 500 becomes 0x01, 0xF4. Raw bytes 8-9 give model id
        // "0A0B".
        byte[] raw = concat(bytes(0x10, 0xFF, 0x7A, 0x5F, 0, grams >> 8, grams & 0xFF, 1, 0x0A, 0x0B, 0x80),
                new byte[6], completeName("KitchenScale"));
        return raw;
    }

    private static byte[] phone() {
        // Flags, a name and manufacturer data with a company id other than 0xFFFF, and no scale
        // service uuid; the expected events and build results show that it is ignored.
        return concat(bytes(2, 1, 6), completeName("Phone"), bytes(5, 0xFF, 0x4C, 0x00, 1, 2));
    }

    private void startDiscovery() {
        // The listener must be set before starting, otherwise start is refused with
        // ERROR_MISS_DISCOVERY_LISTENER.
        api.setBleDeviceDiscoveryListener(listener);
        api.startBleDeviceDiscovery(callback);
        // Runs work queued on the main looper by the start before any advertisement is played.
        idle();
    }

    @Test
    public void scalesAdvertisingReachTheDiscoveryListener() {
        startDiscovery();
        advertise(BLE_MAC, bleScale());
        advertise(WSP_MAC, wspScale());
        advertise(BROADCAST_MAC, broadcastScale(62.35));
        advertise(KITCHEN_MAC, kitchenScale(500));
        advertise(PHONE_MAC, phone());
        // Stopping reports code 0 to the callback as starting did, giving the two zeros checked
        // below.
        api.stopBleDeviceDiscovery(callback);
        idle();

        assertEquals(Arrays.asList(0, 0), codes);
        assertEquals(Arrays.asList(
                "start",
                "device " + BLE_MAC + " 1234 100",
                "device " + WSP_MAC + " 5678 140",
                "broadcast " + BROADCAST_MAC + " 0102 62.35",
                // the SDK connects broadcast scales too (connectDevice on type 120), so the
                // QNBleDevice is reported as well
                "device " + BROADCAST_MAC + " 0102 120",
                "kitchen " + KITCHEN_MAC + " 0A0B 500.0",
                "stop"), events);
        // stopped: further advertisements reach nothing
        events.clear();
        advertise(BLE_MAC, bleScale());
        assertEquals(new ArrayList<String>(), events);
    }

    @Test
    public void scalesBoundToAPhoneAreFoundWhenThePhoneGivesNoAddress() {
        // Precondition: the shadow adapter gives no local address here, which is the case this
        // test covers.
        assertNull(adapter.getAddress());
        // A two-way "KitchenScale" (marker 7A60 at raw bytes 7-8) not yet bound to a phone (FFFFFF).
        byte[] twoWayKitchen = concat(bytes(2, 1, 6, 0x18, 0xFF, 1, 2, 0x7A, 0x60, 0, 0, 0, 0, 0, 0, 0,
                0xFF, 0xFF, 0xFF, 0x01, 0xF4, 5, 0x0A, 0x0B, 0x80, 0, 0, 0), completeName("KitchenScale"));
        startDiscovery();
        // A broadcast scale built by BroadcastScaleTest.qs1 with an all-FF address argument; the
        // expected event is a QNBleDevice of type 124 with model 5678.
        advertise(BROADCAST_MAC, BroadcastScaleTest.qs1("FF:FF:FF:FF:FF:FF", 0, 0, 2000, 0, 0));
        advertise(KITCHEN_MAC, twoWayKitchen);
        // No stop is called here, so the list ends at the kitchen event; both scales are reported
        // although the phone address is null.
        assertEquals(Arrays.asList("start", "device " + BROADCAST_MAC + " 5678 124",
                "kitchen " + KITCHEN_MAC + " 0A0B 500.0"), events);
    }

    @Test
    public void oneReportPerDeviceUnlessDuplicatesAllowedAndDurationStopsTheScan() {
        // 1000 ms is below the floor, so the scan runs for 3000 ms, as the next assertions show.
        api.getConfig().setDuration(1000);
        startDiscovery();
        advertise(BLE_MAC, bleScale());
        // The second sighting of the same address is dropped while duplicates are off, which
        // leaves one device line.
        advertise(BLE_MAC, bleScale());
        // a duration under 3 s is raised to 3 s
        idleFor(Duration.ofMillis(2900));
        assertEquals(Arrays.asList("start", "device " + BLE_MAC + " 1234 100"), events);
        // Reaching 3000 ms in total fires the timed stop, so "stop" becomes the last event.
        idleFor(Duration.ofMillis(100));
        assertEquals("stop", events.get(events.size() - 1));

        // a new scan forgets the devices seen; with duplicates every sighting is reported
        events.clear();
        // Both settings take effect at the next start; with duration 0 no timed stop is set, as a
        // full minute passes below with no "stop" line.
        api.getConfig().setAllowDuplicates(true);
        api.getConfig().setDuration(0);
        startDiscovery();
        advertise(BLE_MAC, bleScale());
        advertise(BLE_MAC, bleScale());
        idleFor(Duration.ofMinutes(1));
        assertEquals(Arrays.asList("start", "device " + BLE_MAC + " 1234 100", "device " + BLE_MAC + " 1234 100"), events);
    }

    @Test
    public void stopWithoutCallbackWhileABroadcastScaleIsConnected() {
        // Empty callbacks: this test checks only scan events and codes, not measurements.
        api.setDataListener(new QNScaleDataListener() {
            public void onGetUnsteadyWeight(QNBleDevice d, double weight) { }
            public void onGetScaleData(QNBleDevice d, QNScaleData data) { }
            public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { }
            public void onGetElectric(QNBleDevice d, int electric) { }
            public void onScaleStateChange(QNBleDevice d, int status) { }
            public void onScaleEventChange(QNBleDevice d, int scaleEvent) { }
        });
        startDiscovery();
        // Builds a broadcast-scale device from raw bytes and connects it while the scan is still
        // running.
        api.connectDevice(api.buildDevice(adapter.getRemoteDevice(BROADCAST_MAC), -50, broadcastScale(62.35), callback),
                null, callback);
        // A null callback is accepted: the scan still stops, the listener still hears "stop", and
        // no code is added for the stop.
        api.stopBleDeviceDiscovery(null);
        idle();
        assertEquals(Arrays.asList(0, 0), codes);
        assertEquals(Arrays.asList("start", "stop"), events);
    }

    @Test
    public void discoveryRefusalsAndScanFailures() {
        // Three refusals in a row, each conditioned on the one before: SDK not ready, then ready
        // but no listener, then listener set but Bluetooth off.
        QNBleApi.sdkReady = false;
        api.startBleDeviceDiscovery(callback);
        QNBleApi.sdkReady = true;
        api.startBleDeviceDiscovery(callback);
        api.setBleDeviceDiscoveryListener(listener);
        shadowOf(adapter).setEnabled(false);
        api.startBleDeviceDiscovery(callback);
        assertEquals(Arrays.asList(CheckStatus.ERROR_NOT_INIT_SDK.getCode(),
                CheckStatus.ERROR_MISS_DISCOVERY_LISTENER.getCode(),
                CheckStatus.ERROR_BLUETOOTH_CLOSED.getCode()), codes);
        // None of the refused starts reaches the listener, even after queued main-looper work
        // runs.
        idle();
        assertEquals(new ArrayList<String>(), events);

        // the system's scanner fails: the app hears the code (6 is kept quiet), later results are dropped
        shadowOf(adapter).setEnabled(true);
        startDiscovery();
        // Copies the LE scan callbacks registered with the scanner shadow; the one at index 0 is
        // driven directly to play a system scan failure.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        callbacks.get(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        // After the failure, this advertisement produces no device line.
        advertise(BLE_MAC, bleScale());
        callbacks.get(0).onScanFailed(6);
        idle();
        assertEquals(Arrays.asList("start", "fail " + ScanCallback.SCAN_FAILED_INTERNAL_ERROR), events);
    }

    @Test
    public void buildDevicesFromRawAdvertisements() {
        BluetoothDevice ble = adapter.getRemoteDevice(BLE_MAC);
        // buildDevice reads the same advertisement layout as discovery and keeps the rssi it is
        // given, -50 here.
        QNBleDevice device = api.buildDevice(ble, -50, bleScale(), callback);
        assertEquals(BLE_MAC + " 1234 100 -50", device.getMac() + " " + device.getModeId() + " " + device.getDeviceType() + " " + device.getRssi());
        QNBleDevice wsp = api.buildDevice(adapter.getRemoteDevice(WSP_MAC), -50, wspScale(), callback);
        assertEquals(140, wsp.getDeviceType());
        // Not a scale: the result is null, and the callback gets ERROR_ILLEGAL_ARGUMENT, the first
        // code in the list checked at the end.
        assertNull(api.buildDevice(adapter.getRemoteDevice(PHONE_MAC), -50, phone(), callback));
        // Built from an address and a model id alone, with no advertisement; model "1234" still
        // maps to type 100.
        QNBleDevice flutter = api.buildFlutterDevice(BLE_MAC, "1234");
        assertEquals(BLE_MAC + " 1234 100", flutter.getMac() + " " + flutter.getModeId() + " " + flutter.getDeviceType());

        BluetoothDevice broadcast = adapter.getRemoteDevice(BROADCAST_MAC);
        BluetoothDevice kitchen = adapter.getRemoteDevice(KITCHEN_MAC);
        QNBleBroadcastDevice b = api.buildBroadcastDevice(broadcast, -50, broadcastScale(70.5), callback);
        // 7050 hundredths gives 70.5, and the unit byte 0x01 is reported as unit 1.
        assertEquals(BROADCAST_MAC + " 70.5 1", b.getMac() + " " + b.getWeight() + " " + b.getUnit());
        QNBleKitchenDevice k = api.buildKitchenDevice(kitchen, -50, kitchenScale(1234), callback);
        // 1234 grams are stored as 0x04, 0xD2 and come back as 1234.0.
        assertEquals(KITCHEN_MAC + " 1234.0", k.getMac() + " " + k.getWeight());
        // Each typed builder refuses the other kind's bytes with ERROR_DEVICE_TYPE, and the
        // kitchen builder refuses non-scale bytes with ERROR_ILLEGAL_ARGUMENT.
        assertNull(api.buildBroadcastDevice(kitchen, -50, kitchenScale(1234), callback));
        assertNull(api.buildKitchenDevice(broadcast, -50, broadcastScale(70.5), callback));
        assertNull(api.buildKitchenDevice(ble, -50, phone(), callback));
        // Eight calls give six codes. Read in order, the list matches the phone refusal, the two
        // successful typed builds, the two type mismatches and the last refusal, so the two
        // successful buildDevice calls add no code.
        assertEquals(Arrays.asList(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode(), 0, 0,
                CheckStatus.ERROR_DEVICE_TYPE.getCode(), CheckStatus.ERROR_DEVICE_TYPE.getCode(),
                CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), codes);
    }
}
