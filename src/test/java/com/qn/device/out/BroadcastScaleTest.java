/*
 * Tests the SDK's broadcast-scale path under Robolectric by building scale advertisements as raw
 * bytes, passing them through buildDevice and connectDevice, replaying further packets with
 * advertise and checking what the data listener collected. The tests share two lists: results,
 * which holds every callback code, and events, which the listener fills in arrival order with a
 * Double for an unsteady weight, a QNScaleData for a finished reading and a list for stored
 * records. setUp must run first, because it marks the SDK ready, gives the adapter the phone MAC
 * that QS1 packets are matched against, and builds the user. disconnect ends each session and
 * checks that no scan callback is left, so later silence means the session is over.
 */
package com.qn.device.out;

import static com.dravanex.scale.testing.Advertisements.advertise;
import static com.dravanex.scale.testing.TestHost.idle;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.testing.TestHost;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Broadcast scales (120/121, OKOK 122, QS1 124) played through the Robolectric scanner: the
 * readings reach the app's QNScaleDataListener through connectDevice, and disconnectDevice ends
 * the session.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastScaleTest {

    /**
     * qs1 copies the last three octets of this address into a packet, so a QS1 advertisement built
     * from it counts as bound to this phone.
     */
    static final String PHONE_MAC = "AA:BB:CC:DD:EE:FF";

    Application app;
    BluetoothAdapter adapter;
    QNBleApi api;
    QNUser user;
    /**
     * Tests read only the last entry, so earlier codes from buildUser or buildDevice are never
     * checked.
     */
    final List<Integer> results = new ArrayList<>();
    /**
     * Tests index into this list and cast each entry by position, so one extra or missing delivery
     * shifts every later cast.
     */
    final List<Object> events = new ArrayList<>();
    /**
     * Every API call reports through this one callback, so results mixes codes from building,
     * connecting and disconnecting.
     */
    final QNResultCallback callback = (code, msg) -> results.add(code);

    @Before
    public void setUp() {
        // Marks the SDK ready directly, with no initSdk call in this class.
        QNBleApi.sdkReady = true;
        app = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        // The QS1 tests rely on this address being the same as PHONE_MAC.
        shadowOf(adapter).setAddress(PHONE_MAC);
        api = QNBleApi.getInstance(app);
        // The birthday is thirty years before now, so the user's age is 30 on whatever day the
        // test runs.
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user = api.buildUser("u1", 175, "male", birthday.getTime(), callback);
        // Only weight, reading and stored-record callbacks record anything, so events holds
        // readings alone.
        api.setDataListener(new QNScaleDataListener() {
            @Override
            public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
                events.add(weight);
            }

            @Override
            public void onGetScaleData(QNBleDevice device, QNScaleData data) {
                events.add(data);
            }

            @Override
            public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) {
                events.add(storedDataList);
            }

            @Override
            public void onGetElectric(QNBleDevice device, int electric) {
            }

            @Override
            public void onScaleStateChange(QNBleDevice device, int status) {
            }

            @Override
            public void onScaleEventChange(QNBleDevice device, int scaleEvent) {
            }
        });
    }

    /**
     * A "QN-S3" advertisement (types 120/121): flags, name, then the company's manufacturer data;
     * raw byte 20 = flags (bit 0 steady, bits 1-2 unit, bit 7 unit-changeable), 21-22 weight
     * (0.01 kg, little-endian), 23-24 resistance, 27-28 model, 29-30 measure code.
     */
    static byte[] qnS3(boolean changeable, boolean steady, int unit, int weight, int resistance, int code) {
        // 31 bytes, the size of a legacy advertisement payload; bytes 25-26 are never set and stay
        // zero.
        byte[] b = new byte[31];
        // The manufacturer-data length byte 20 at index 10 covers indices 11 through 30, so the
        // structure ends exactly at the last byte.
        byte[] head = {2, 1, 6, 6, 9, 'Q', 'N', '-', 'S', '3', 20, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        System.arraycopy(head, 0, b, 0, head.length);
        // For example, steady with unit 1 gives 1 | 2 = 0x03, and a changeable unit adds 0x80. A
        // unit above 3 spills into bit 3.
        b[20] = (byte) ((steady ? 1 : 0) | unit << 1 | (changeable ? 0x80 : 0));
        // 7050 is 0x1B8A, which gives b[21] = 0x8A and b[22] = 0x1B, and the tests read it back as
        // 70.50 kg.
        b[21] = (byte) weight;
        b[22] = (byte) (weight >> 8);
        b[23] = (byte) resistance;
        b[24] = (byte) (resistance >> 8);
        b[27] = 0x34;
        b[28] = 0x12;
        // The measure code is big-endian, unlike the weight and resistance above.
        b[29] = (byte) (code >> 8);
        b[30] = (byte) code;
        return b;
    }

    /**
     * A "QS1" advertisement (type 124): flags, the company's manufacturer data, then the name; raw
     * bytes 7-8 AA BB, 15-18 time (s, little-endian), 19-21 the bound phone's MAC tail, 22 flags
     * (bit 0 steady, bit 5 resistance, bit 6 stored record), 23 stored counts (remaining << 4 |
     * index), 24-25 weight, 27-28 model, 29-30 measure code.
     */
    static byte[] qs1(String phoneMac, int flags, int counts, int weight, int code, long seconds) {
        // 36 bytes, because the name structure sits at indices 31-35 after a manufacturer
        // structure that fills 4-30.
        byte[] b = new byte[36];
        // Length 27 at index 3 covers indices 4 through 30, which is why the name is copied to 31.
        byte[] head = {2, 1, 6, 27, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA, (byte) 0xBB};
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = 0; i < 4; i++) {
            // The seconds are written little-endian over four bytes, and anything above 32 bits is
            // dropped.
            b[15 + i] = (byte) (seconds >> (8 * i));
        }
        // phoneMac needs six colon-separated hex octets, and octets four to six fill bytes 19-21.
        // "00:00:00:FF:FF:FF" gives FF FF FF, which a test treats as a scale bound to no phone.
        String[] mac = phoneMac.split(":");
        for (int i = 0; i < 3; i++) {
            b[19 + i] = (byte) Integer.parseInt(mac[3 + i], 16);
        }
        // The tests use 0x20 | 1 for a steady reading with resistance and add 0x40 to mark a
        // stored record.
        b[22] = (byte) flags;
        // For example, 0x21 is remaining 2, index 1; 0x12 is remaining 1, index 2.
        b[23] = (byte) counts;
        // Little-endian in 0.01 kg: the tests expect 2000 to arrive as 20.0.
        b[24] = (byte) weight;
        b[25] = (byte) (weight >> 8);
        b[27] = 0x78;
        b[28] = 0x56;
        b[29] = (byte) (code >> 8);
        b[30] = (byte) code;
        byte[] name = {4, 9, 'Q', 'S', '1'};
        System.arraycopy(name, 0, b, 31, name.length);
        return b;
    }

    /**
     * An "OKOK" advertisement (type 122): manufacturer data whose company bytes are AA 75, then the
     * name; raw byte 4 sequence, 5-6 weight (big-endian), 7 resistance / 10, 10 flags (bit 0
     * steady).
     */
    static byte[] okok(boolean steady, int seq, int weight, int resistance) {
        // The manufacturer structure fills indices 0-16, and the name structure fills 17-22.
        byte[] b = new byte[23];
        // Weight is big-endian here: 6512 is 0x19 0x70, and the test expects 65.12. Resistance is
        // divided by 10 to fit one byte, so 500 becomes 50 and the test gets 500 back; values
        // above 2559 overflow the byte.
        byte[] head = {16, (byte) 0xFF, (byte) 0xAA, 0x75, (byte) seq, (byte) (weight >> 8), (byte) weight,
                (byte) (resistance / 10), 0x00, 0x01, (byte) (steady ? 1 : 0)};
        System.arraycopy(head, 0, b, 0, head.length);
        byte[] name = {5, 9, 'O', 'K', 'O', 'K'};
        System.arraycopy(name, 0, b, 17, name.length);
        return b;
    }

    /**
     * Connects through the public API and plays a first advertisement: the broadcast manager counts
     * the scale as connected only after it has decoded one packet, so readings count from the
     * second.
     */
    QNBleDevice connect(BluetoothDevice scale, byte[] first) {
        // The first packet is what lets buildDevice set the type, which tests then check as 120 or
        // 122.
        QNBleDevice device = api.buildDevice(scale, -60, first, callback);
        api.connectDevice(device, user, callback);
        // idle runs the queued main-looper work so that connectDevice's code is in results before
        // the check.
        idle();
        assertEquals(Integer.valueOf(CheckStatus.OK.getCode()), results.get(results.size() - 1));
        // With QN-S3 and OKOK this replay adds no event, and the next packet is the first in
        // events. With QS1 it already adds the unsteady weight 20.0.
        advertise(scale, first);
        return device;
    }

    void disconnect(QNBleDevice device) {
        api.disconnectDevice(device, callback);
        // Gives the delayed disconnect work 300 ms to run before the checks.
        idleFor(Duration.ofMillis(300));
        assertEquals(Integer.valueOf(CheckStatus.OK.getCode()), results.get(results.size() - 1));
        // With no scan callback left, later advertisements cannot reach the listener.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void broadcastScaleReadingsReachTheListenerUntilDisconnect() {
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:55");
        QNBleDevice device = connect(scale, qnS3(false, false, 1, 3000, 0, 0));
        assertEquals(120, device.getDeviceType());

        advertise(scale, qnS3(false, false, 1, 6512, 0, 0));
        // The steady packet is sent twice, but events.size() must be 2, so a repeated steady
        // reading is delivered only once.
        advertise(scale, qnS3(false, true, 1, 7050, 500, 7));
        advertise(scale, qnS3(false, true, 1, 7050, 500, 7));
        assertEquals(2, events.size());
        assertEquals(65.12, (Double) events.get(0), 1e-9);
        QNScaleData data = (QNScaleData) events.get(1);
        assertEquals(70.5, data.getWeight(), 1e-9);
        assertEquals(500, data.getResistance50());
        // A body-fat value above zero needs both the 500 resistance and the user built in setUp.
        assertTrue(data.getBodyfat() > 0);

        disconnect(device);
        // This packet differs in weight and code from the last one, yet after disconnect it adds
        // nothing.
        advertise(scale, qnS3(false, true, 1, 7100, 500, 8));
        assertEquals(2, events.size());
    }

    @Test
    public void qs1ScaleIsAnsweredByAdvertisingAndDeliversStoredRecords() {
        // Without this flag the adapter reports no multiple-advertisement support, and the test
        // needs the phone's reply advertisement to be counted.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:66");
        QNBleDevice device = connect(scale, qs1(PHONE_MAC, 0, 0, 2000, 0, 0));
        assertTrue(device.isBroadcastDevice());
        // the phone answers the scale by advertising while the session runs
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        // Flags 0x21 mark a steady reading with resistance, which becomes the QNScaleData at
        // events index 1.
        advertise(scale, qs1(PHONE_MAC, 0x20 | 1, 0, 7050, 3, 0));
        // An hour before now, in seconds, so the stored times lie in the past.
        long seconds = System.currentTimeMillis() / 1000 - 3600;
        // Records 1 and 2 arrive as one list of two, in packet order, only after the second
        // packet.
        advertise(scale, qs1(PHONE_MAC, 0x40 | 0x20 | 1, 0x21, 6800, 0, seconds));
        advertise(scale, qs1(PHONE_MAC, 0x40 | 0x20 | 1, 0x12, 6900, 0, seconds + 60));
        assertEquals(20.0, (Double) events.get(0), 1e-9);
        QNScaleData data = (QNScaleData) events.get(1);
        assertEquals(70.5, data.getWeight(), 1e-9);
        assertTrue(data.getBodyfat() > 0);
        @SuppressWarnings("unchecked")
        List<QNScaleStoreData> stored = (List<QNScaleStoreData>) events.get(2);
        assertEquals(2, stored.size());
        assertEquals(68.0, stored.get(0).getWeight(), 1e-9);
        assertEquals(69.0, stored.get(1).getWeight(), 1e-9);
        // The second record was sent at seconds + 60, so subtracting 60 000 ms must give seconds *
        // 1000.
        assertEquals(seconds * 1000, stored.get(1).getMeasureTime().getTime() - 60_000);
        assertEquals(3, events.size());
        // a later batch hands over its own record alone
        advertise(scale, qs1(PHONE_MAC, 0x40 | 0x20 | 1, 0x11, 7000, 0, seconds + 120));
        @SuppressWarnings("unchecked")
        List<QNScaleStoreData> later = (List<QNScaleStoreData>) events.get(3);
        assertEquals(1, later.size());
        assertEquals(70.0, later.get(0).getWeight(), 1e-9);

        disconnect(device);
        // Disconnecting also stops the phone's answering advertisement.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void qs1SessionLeavesNoReAdvertiseLoopBehind() {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // a scale bound to no phone yet (FFFFFF) keeps the connect loop running while the session lasts
        disconnect(connect(adapter.getRemoteDevice("C0:11:22:33:44:67"), qs1("00:00:00:FF:FF:FF", 0, 0, 2000, 0, 0)));
        idleFor(Duration.ofSeconds(7));
        // Duration.ZERO here means the main looper has no pending task, so no re-advertise loop
        // outlived the session.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void okokScaleWeightReachesTheListener() {
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:77");
        QNBleDevice device = connect(scale, okok(false, 1, 1000, 0));
        assertEquals(122, device.getDeviceType());

        advertise(scale, okok(false, 1, 6512, 0));
        advertise(scale, okok(true, 2, 7050, 500));
        assertEquals(65.12, (Double) events.get(0), 1e-9);
        QNScaleData data = (QNScaleData) events.get(1);
        assertEquals(70.5, data.getWeight(), 1e-9);
        assertEquals(500, data.getResistance50());

        disconnect(device);
    }

    @Test
    public void sessionEndsWhenTheScaleFallsSilentOrAnotherPhoneOwnsIt() {
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:99");
        connect(scale, qnS3(false, false, 1, 3000, 0, 0));
        // another scale's advertisements are not this session's
        advertise(adapter.getRemoteDevice("C0:11:22:33:44:9A"), qnS3(false, false, 1, 5000, 0, 0));
        assertTrue(events.isEmpty());
        // Six seconds with no packet from the connected scale end the session and remove its scan
        // callback.
        idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        BluetoothDevice qs1 = adapter.getRemoteDevice("C0:11:22:33:44:9B");
        // Connecting to a QS1 scale already delivers its first weight, so events holds one entry.
        connect(qs1, qs1(PHONE_MAC, 0, 0, 2000, 0, 0));
        assertEquals(1, events.size());
        // This packet names a different phone tail (44:55:66), so no event is added and the
        // session ends.
        advertise(qs1, qs1("11:22:33:44:55:66", 0, 0, 2500, 0, 0));
        assertEquals(1, events.size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void anotherScansFailureLeavesTheSessionRunning() {
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:AA");
        QNBleDevice device = connect(scale, qnS3(false, false, 1, 3000, 0, 0));
        // Another caller's scan is refused for want of the location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs a second scan under another tag after the location permission is taken away; that
        // scan fails.
        BleScanService.startScan(app, "other-scan");
        idle();
        advertise(scale, qnS3(false, false, 1, 6512, 0, 0));
        // Exactly one unsteady weight proves the other scan's failure did not stop this session's
        // scan.
        assertEquals(List.of(65.12), events);
        disconnect(device);
    }

    @Test
    public void broadcastDeviceGeneratesSteadyDataAndSyncsUnitOnlyWhereItCan() {
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        BluetoothDevice scale = adapter.getRemoteDevice("C0:11:22:33:44:88");
        // A broadcast device is built straight from one packet, with no connectDevice session.
        QNBleBroadcastDevice steady = api.buildBroadcastDevice(scale, -60, qnS3(false, true, 1, 7050, 500, 7), callback);
        QNScaleData data = steady.generateScaleData(user, callback);
        assertEquals(Integer.valueOf(CheckStatus.OK.getCode()), results.get(results.size() - 1));
        assertEquals(70.5, data.getWeight(), 1e-9);
        assertTrue(data.getBodyfat() > 0);

        QNBleBroadcastDevice unsteady = api.buildBroadcastDevice(scale, -60, qnS3(false, false, 1, 6000, 0, 0), callback);
        // An unsteady packet gives null together with ERROR_NOCOMPLETE_MEASURE.
        assertNull(unsteady.generateScaleData(user, callback));
        assertEquals(Integer.valueOf(CheckStatus.ERROR_NOCOMPLETE_MEASURE.getCode()), results.get(results.size() - 1));

        // a 120 scale has a fixed unit
        steady.syncUnit(2, callback);
        assertEquals(Integer.valueOf(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode()), results.get(results.size() - 1));
        // A refused unit change sends no advertisement.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // so has a device not built from a 120/121 scan
        new QNBleBroadcastDevice().syncUnit(2, callback);
        assertEquals(Integer.valueOf(CheckStatus.ERROR_NOSUPPORT_MODIFY.getCode()), results.get(results.size() - 1));

        QNBleBroadcastDevice changeable = api.buildBroadcastDevice(scale, -60, qnS3(true, false, 1, 6000, 0, 0), callback);
        assertEquals(Boolean.TRUE, changeable.getSupportUnitChange());
        // Unit 4 is rejected as an illegal argument, while 2 is accepted below.
        changeable.syncUnit(4, callback);
        assertEquals(Integer.valueOf(CheckStatus.ERROR_ILLEGAL_ARGUMENT.getCode()), results.get(results.size() - 1));
        changeable.syncUnit(2, callback);
        assertEquals(Integer.valueOf(CheckStatus.OK.getCode()), results.get(results.size() - 1));
        // The accepted unit is stored in the API config and sent with one advertisement request.
        assertEquals(2, api.getConfig().getUnit());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }
}
