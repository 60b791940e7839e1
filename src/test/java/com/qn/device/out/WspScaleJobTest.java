/*
 * Plays a WSP weight scale against the library inside Robolectric. connect() calls
 * QNBleApi.connectWspDevice, then comeUp() takes the newest shadow GATT, wraps the library's
 * callback in Recorder and brings the link up with the scale's services. Recorder logs every
 * characteristic write as uuid16:HEX and can answer WiFi setup frames, and scale() pushes
 * notifications as the scale would. The listener fills per-instance lists, which JUnit rebuilds
 * for each test method. The tests compare both the frames written to the scale and the events and
 * data reaching the app.
 */
package com.qn.device.out;

import static com.dravanex.scale.testing.Frames.bytes;
import static com.dravanex.scale.testing.Frames.frame;
import static com.dravanex.scale.testing.Frames.hex;
import static com.dravanex.scale.testing.TestHost.idle;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.testing.TestHost;
import com.dravanex.scale.wsp.QNWSPSendManager;
import com.dravanex.scale.wsp.ble.ScaleWspBleService;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNWspScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * J5: a WSP scale (type 140) played through Robolectric's Bluetooth shadows, driven from
 * QNBleApi.connectWspDevice to the app's QNWspScaleDataListener.
 */
@RunWith(RobolectricTestRunner.class)
public class WspScaleJobTest {
    /**
     * One address serves the advertised device and every shadow lookup, so each connect reuses the
     * same remote device.
     */
    private static final String MAC = "C4:7A:00:00:01:40";
    /**
     * Tail of the Bluetooth base UUID; uuid() prefixes 0000 and the 16-bit id, and Recorder reads
     * the id back with substring(4, 8).
     */
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    private Application app;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    private QNBleDevice device;
    /**
     * The newest connection, replaced by comeUp on every connect, including second sessions within
     * a test.
     */
    private BluetoothGatt gatt;
    /**
     * Characteristics by 16-bit id, rebuilt by each comeUp; scale() and Recorder look them up
     * here.
     */
    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    /** Every frame the app wrote, as "uuid16:HEX". */
    private final List<String> writes = new ArrayList<>();
    /** When not 0, the scale answers each WiFi setup frame with this status (1 is success). */
    private int wifiStatus;

    /**
     * Scale event codes in arrival order. The tests read 1 then 2 or 3 for WiFi setup success or
     * failure, 4 and 5 for registration, 6 and 7 for visit replies, 8 and 9 for deletion, and 10
     * for a profile sync.
     */
    private final List<Integer> events = new ArrayList<>();
    private final List<QNScaleData> measured = new ArrayList<>();
    private final List<QNScaleStoreData> stored = new ArrayList<>();
    /**
     * Indexes the scale hands back on a successful registration.
     */
    private final List<Integer> registeredIndex = new ArrayList<>();
    /**
     * SN strings and location-sync booleans from a bow scale, kept in one list to check their
     * order.
     */
    private final List<Object> bow = new ArrayList<>();

    /**
     * Keeps measurements, stored records, events and the bow and registration results; unsteady
     * weight, battery and state changes are ignored.
     */
    private final QNWspScaleDataListener listener = new QNWspScaleDataListener() {
        public void wspRegisterUserComplete(QNBleDevice d, QNUser user) { registeredIndex.add(user.getIndex()); }
        public void wspLocationSyncStatus(QNBleDevice d, boolean success) { bow.add(success); }
        public void wspReadSnComplete(QNBleDevice d, String sn) { bow.add(sn); }
        public void onGetUnsteadyWeight(QNBleDevice d, double weight) { }
        public void onGetScaleData(QNBleDevice d, QNScaleData data) { measured.add(data); }
        public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored.addAll(list); }
        public void onGetElectric(QNBleDevice d, int electric) { }
        public void onScaleStateChange(QNBleDevice d, int status) { }
        public void onScaleEventChange(QNBleDevice d, int scaleEvent) { events.add(scaleEvent); }
    };

    @Before
    public void setUp() throws Exception {
        // The library's singletons outlive a test method: start each one afresh.
        TestHost.resetSingletons();
        app = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        // Passes the ready check without calling initSdk.
        QNBleApi.sdkReady = true;
        api = QNBleApi.getInstance(app);
        api.setDataListener(listener);
        // A non-bow WSP scale; bowScaleReportsSnAndLocation builds its own.
        device = wspDevice(false);
    }

    /** The job: a visitor weighs in, the app uses QNWSPSendManager and searchWifi on the link. */
    @Test
    public void visitorMeasurementReachesAppAndSendManagerWritesToScale() {
        QNWspConfig cfg = new QNWspConfig();
        // Index 0 with key 0 is accepted only with visitor mode on; connectRefusesBadArguments
        // shows index 0 alone gives 1019.
        cfg.setCurUser(user(0, 0));
        cfg.setVisitor(true);
        connect(cfg);

        // Time sync, then the visitor (index 0xAA, key 9999) is visited and its profile synced.
        assertTrue(writes.get(0).startsWith("2a2b:"));
        // 9999 is 0x270F, written low byte first as 0F27 after the visitor index AA.
        assertTrue(writes.contains("2a9f:02AA0F27"));

        // Flag 0x20 gives a live measurement here, unlike 0x30 in the stored-records test.
        scale("2a9d", weightFrame(0x20, 70.0));
        // The 39-byte body record arrives as 20 + 19 bytes, and one measurement is reported once
        // both fragments are in.
        scale("2a9c", Arrays.copyOfRange(bodyFrame(), 0, 20));
        scale("2a9c", Arrays.copyOfRange(bodyFrame(), 20, 39));
        assertEquals(1, measured.size());
        assertEquals(70.0, measured.get(0).getWeight(), 0.001);

        writes.clear();
        QNWSPSendManager.getInstance(app).notifyScaleDelayDisconnect();
        QNWSPSendManager.getInstance(app).updateScaleMeasureRecord(60.0);
        QNWSPSendManager.getInstance(app).startOTA(2, 0x12345);
        ScaleWspBleService.searchWifi(app);
        idle();
        // searchWifi writes at once; QNWSPSendManager's commands go by local broadcast.
        assertEquals(Arrays.asList("ffe2:5504015A", "ffe2:06010007", "ffe2:07AAB00465",
                "ffe2:0401020001234570"), writes);

        // Starts at -1 so a callback that never fires fails the assertion.
        int[] code = {-1};
        api.disconnectDevice(device, (c, m) -> code[0] = c);
        // The disconnect finishes within 200 ms of scheduler time; only then is the GATT checked
        // as closed.
        idleFor(Duration.ofMillis(200));
        assertEquals(0, code[0]);
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** Stored records handed over on disconnect reach onGetStoredScale. */
    @Test
    public void storedRecordsReachAppAfterScaleDisconnects() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(0, 0));
        cfg.setVisitor(true);
        connect(cfg);

        // Flag 0x30 instead of 0x20: the record is held back while the link stays up.
        scale("2a9d", weightFrame(0x30, 65.0));
        scale("2a9c", Arrays.copyOfRange(bodyFrame(), 0, 20));
        scale("2a9c", Arrays.copyOfRange(bodyFrame(), 20, 39));
        assertTrue(stored.isEmpty());

        // The scale drops the link itself, and the held record is handed over on this disconnect.
        shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(1, stored.size());
        assertEquals(65.0, stored.get(0).getWeight(), 0.001);
    }

    /** Pending deletes go first, registration follows their result; both report success and failure. */
    @Test
    public void deleteThenRegisterReportsEvents() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(0, 1234));
        cfg.setRegist(true);
        // Users 2 and 3 become bits 1 and 2, mask 0x06, seen as 06 in the delete frame below.
        cfg.setDeleteUsers(Arrays.asList(2, 3));
        connect(cfg);
        // Users 2 and 3 as bits 1 and 2 of the mask; no registration before the delete result.
        assertTrue(writes.contains("ffe2:0506000B"));
        // 2a9f frames starting 01 are registrations; none may go out before the delete is
        // answered.
        assertTrue(writes.stream().noneMatch(w -> w.startsWith("2a9f:01")));

        writes.clear();
        // Status 0x00 on the delete reply is success (8), and the registration with key 1234 =
        // 0x04D2, written D204, follows.
        scale("ffe1", bytes(0x20, 0x05, 0x00));
        assertEquals(Arrays.asList(8), events);
        assertEquals(Arrays.asList("2a9f:01D204"), writes);

        writes.clear();
        // The registration reply carries status 0x01 and the new index 3.
        scale("2a9f", bytes(0x20, 0x01, 0x01, 0x03));
        assertEquals(Arrays.asList(8, 4), events.subList(0, 2));
        assertEquals(Arrays.asList(3), registeredIndex);
        // The new user is visited under its new index and its profile synced (10).
        assertTrue(writes.contains("2a9f:0203D204"));
        assertEquals(Arrays.asList(8, 4, 10), events);

        // A second session where the scale refuses both.
        events.clear();
        // cfg is reused, so regist stays set and only user 2 is to be deleted.
        cfg.setDeleteUsers(Arrays.asList(2));
        connect(cfg);
        // Status 0x01 refuses the delete (9) and 0x00 refuses the registration (5);
        // registeredIndex gains nothing.
        scale("ffe1", bytes(0x20, 0x05, 0x01));
        scale("2a9f", bytes(0x20, 0x01, 0x00));
        assertEquals(Arrays.asList(9, 5), events);
        assertEquals(Arrays.asList(3), registeredIndex);
    }

    /** A pending delete goes out with the WiFi settings; its result registers no user that has an index. */
    @Test
    public void deleteResultRegistersNoRegularUser() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(2, 1234));
        cfg.setDeleteUsers(Arrays.asList(3));
        cfg.setWifiConfig(new QNWiFiConfig("home-net", "secret-pass", "http://data.example"));
        cfg.setOtaUrl("http://ota.example");
        cfg.setEncryption("0123456789abcdef");
        connect(cfg);
        // The delete goes out with the WiFi settings, which are sent only after scheduler time
        // passes; 2000 ms covers it.
        idleFor(Duration.ofMillis(2000));
        // User 3 alone is bit 2, mask 0x04.
        assertTrue(writes.contains("ffe2:05040009"));
        writes.clear();
        events.clear();
        scale("ffe1", bytes(0x20, 0x05, 0x00));
        assertEquals(Arrays.asList(8), events);
        assertTrue(String.join(",", writes), writes.stream().noneMatch(w -> w.startsWith("2a9f:01")));
    }

    /** A start without scale or user, before any link, ends the service quietly; the next start connects. */
    @Test
    public void startWithoutScaleOrUserEndsQuietly() {
        // No device and no user: the service stops without opening a GATT, and the connect that
        // follows still starts with the time write.
        ScaleWspBleService.start(app, null, null);
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(0, 0));
        cfg.setVisitor(true);
        connect(cfg);
        assertTrue(writes.get(0).startsWith("2a2b:"));
    }

    /** A read the scale has not answered yet holds back the next command. */
    @Test
    public void commandWaitsForThePendingRead() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(0, 0));
        cfg.setVisitor(true);
        connect(cfg);
        writes.clear();
        // The weight features (2a9e) are asked for; the scale has not answered when a WiFi search is asked for.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_send_wsp_cmd").putExtra("extra_wsp_cmd_type", 809));
        idle();
        ScaleWspBleService.searchWifi(app);
        assertEquals(Arrays.asList(), writes);
        // Answering the pending read with a 4-byte zero value frees the queue, and the held WiFi
        // search becomes the single write.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, chars.get("2a9e"), bytes(0, 0, 0, 0), BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals(1, writes.size());
    }

    /** A regular user (index 1..8) is visited with its key; its profile is synced only with isChange. */
    @Test
    public void regularUserVisitReportsEvents() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(2, 1234));
        connect(cfg);
        // Only the visit: no profile (height 2a8e among it) is written, and no sync (10) is told.
        assertTrue(writes.contains("2a9f:0202D204"));
        assertTrue(writes.stream().noneMatch(w -> w.startsWith("2a8e:")));
        // Visit replies with status 0x01 and 0x05 give events 6 and 7.
        scale("2a9f", bytes(0x20, 0x02, 0x01));
        scale("2a9f", bytes(0x20, 0x02, 0x05));
        assertEquals(Arrays.asList(6, 7), events);

        events.clear();
        // isChange adds the profile to the visit; height 172 is 0x00AC, written AC00.
        cfg.setChange(true);
        connect(cfg);
        assertTrue(writes.contains("2a8e:AC00"));
        assertEquals(Arrays.asList(10), events);
        scale("2a9f", bytes(0x20, 0x02, 0x01));
        scale("2a9f", bytes(0x20, 0x02, 0x05));
        assertEquals(Arrays.asList(10, 6, 7), events);
    }

    /** The WiFi settings from QNWspConfig are written to the scale frame by frame. */
    @Test
    public void wifiSettingsAreWrittenToScale() {
        QNWspConfig cfg = new QNWspConfig();
        cfg.setWifiConfig(new QNWiFiConfig("home-net", "secret-pass", "http://data.example"));
        cfg.setOtaUrl("http://ota.example");
        cfg.setEncryption("0123456789abcdef");
        // Recorder answers each even setup frame 0x60..0x72 with status 1.
        wifiStatus = 1;
        connect(cfg);
        // The setup does not start at connect time; it runs only once scheduler time passes.
        assertTrue(events.isEmpty());

        idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList(1, 2), events);
        String all = String.join(",", writes);
        // The network name goes out Base64-encoded, the password as raw bytes.
        assertTrue(all, all.contains(hex(Base64.encodeToString("home-net".getBytes(), Base64.NO_WRAP).getBytes())));
        assertTrue(all, all.contains(hex("secret-pass".getBytes())));
        // Only the first 16 characters of the longer addresses are checked: a longer value spans
        // more than one write, and the joined log puts commas between writes.
        assertTrue(all, all.contains(hex("http://data.exam".getBytes())));
        assertTrue(all, all.contains(hex("http://ota.examp".getBytes())));
        assertTrue(all, all.contains(hex("0123456789abcdef".getBytes())));

        // A scale that refuses the setup reports failure (3).
        events.clear();
        // Status 2 makes the scale refuse each setup frame.
        wifiStatus = 2;
        connect(cfg);
        idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList(1, 3), events);
    }

    /** connectDeviceSetWiFi needs a server address; the OTA address and key are the config's placeholders. */
    @Test
    public void connectDeviceSetWiFiSetsUpTheScalesWifi() throws InterruptedException {
        // Init (refused: no licence file) registers the connection receiver that keeps the WiFi settings.
        CountDownLatch initDone = new CountDownLatch(1);
        api.initSdk("test-app", "/no/such/licence.qn", (c, m) -> initDone.countDown());
        // initSdk reports through its callback; the latch waits up to 10 s for it.
        assertTrue(initDone.await(10, TimeUnit.SECONDS));
        // Set again after initSdk, because setUp's value no longer covers the calls that follow.
        QNBleApi.sdkReady = true;
        List<Integer> codes = new ArrayList<>();
        // No server address is refused with ERROR_WIFI_PARAMS; the second call is accepted with 0.
        api.connectDeviceSetWiFi(device, user(0, 0), new QNWiFiConfig("home-net", "secret-pass", null), (c, m) -> codes.add(c));
        api.connectDeviceSetWiFi(device, user(0, 0), new QNWiFiConfig("home-net", "secret-pass", "http://data.example"),
                (c, m) -> codes.add(c));
        assertEquals(Arrays.asList(CheckStatus.ERROR_WIFI_PARAMS.getCode(), 0), codes);
        wifiStatus = 1;
        // connectDeviceSetWiFi opened the link itself, so only comeUp runs here, without
        // connect().
        comeUp();
        idleFor(Duration.ofMillis(2000));
        assertEquals(Arrays.asList(1, 2), events);
        String all = String.join(",", writes);
        // A fresh config supplies the default OTA address and key that connectDeviceSetWiFi sends.
        QNWspConfig placeholders = new QNWspConfig();
        for (String sent : Arrays.asList("secret-pass", "http://data.exam", placeholders.getOtaUrl().substring(0, 16),
                placeholders.getEncryption())) {
            assertTrue(all, all.contains(hex(sent.getBytes())));
        }
    }

    /** A bow scale reads its SN and takes the location; both results reach the WSP listener. */
    @Test
    public void bowScaleReportsSnAndLocation() {
        // Bit 3 of payload byte 8 set makes this a bow scale.
        device = wspDevice(true);
        QNWspConfig cfg = new QNWspConfig();
        cfg.setCurUser(user(0, 0));
        cfg.setVisitor(true);
        cfg.setReadSN(true);
        // With latitude first, each value signed with three integer digits and four decimals,
        // these give +022.5431+113.2500, hex-encoded after opcode 08.
        cfg.setLongitude("113.25");
        cfg.setLatitude("22.5431");
        connect(cfg);
        assertTrue(String.join(",", writes), writes.stream().anyMatch(
                w -> w.startsWith("ffe2:08" + hex("+022.5431+113.2500".getBytes()))));
        // The SN is the 2a25 value that comeUp sets.
        assertEquals(Arrays.asList((Object) "SN0001"), bow);

        // Status 0x00 on opcode 0x08 reports the location sync as true.
        scale("ffe1", bytes(0x20, 0x08, 0x00));
        assertEquals(Arrays.asList((Object) "SN0001", true), bow);
    }

    @Test
    public void connectRefusesBadArguments() {
        QNWspConfig cfg = new QNWspConfig();
        // A device from fromFlutter rather than an advertisement is refused with 1017.
        assertEquals(1017, connectCode(new QNBleDevice().fromFlutter(MAC, "0000"), cfg));

        // Index 0 without visitor or registration, and index 9 above the regular 1..8, both give
        // 1019.
        cfg.setCurUser(user(0, 1234));
        assertEquals(1019, connectCode(device, cfg));
        cfg.setCurUser(user(9, 1234));
        assertEquals(1019, connectCode(device, cfg));

        // Registration needs a key in range: 0 and 10000 are refused with 1018, while 1234 and
        // 9999 pass in other tests.
        cfg.setRegist(true);
        cfg.setCurUser(user(0, 0));
        assertEquals(1018, connectCode(device, cfg));
        cfg.setCurUser(user(0, 10000));
        assertEquals(1018, connectCode(device, cfg));
        // regist together with isChange gives 1006.
        cfg.setChange(true);
        assertEquals(1006, connectCode(device, cfg));

        QNWspConfig wifi = new QNWspConfig();
        wifi.setWifiConfig(new QNWiFiConfig("home-net", "secret-pass", "http://data.example"));
        wifi.setOtaUrl("http://ota.example");
        // A 15-character key is refused with 1006; the accepted key elsewhere has 16.
        wifi.setEncryption("0123456789abcde");
        assertEquals(1006, connectCode(device, wifi));

        QNWspConfig noGender = new QNWspConfig();
        // Gender "x" is neither male nor female.
        noGender.setCurUser(new QNUser().create("user-1", 172, "x", new java.util.Date(86400000L * 365 * 20), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 1, 1234, null));
        assertEquals(CheckStatus.ERROR_USER_GENDER.getCode(), connectCode(device, noGender));

        // None of the refused calls opened a GATT connection.
        assertTrue(shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().isEmpty());
    }

    // ---- the scale ----

    private int connectCode(QNBleDevice d, QNWspConfig cfg) {
        // Reads only a result delivered during the call; -1 means the callback had not run by the
        // time it returned.
        int[] code = {-1};
        api.connectWspDevice(d, cfg, (c, m) -> code[0] = c);
        return code[0];
    }

    private void connect(QNWspConfig cfg) {
        // The call only opens the link; comeUp then plays the scale's side.
        assertEquals(0, connectCode(device, cfg));
        comeUp();
    }

    /** The scale's link comes up with its services, and every write is recorded. */
    private void comeUp() {
        BluetoothDevice bd = adapter.getRemoteDevice(MAC);
        List<BluetoothGatt> gatts = shadowOf(bd).getBluetoothGatts();
        // Each connect adds a GATT to the device; the last one belongs to this session.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Recorder sits between the shadow and the library's callback, so writes are logged and
        // WiFi frames answered.
        shadowOf(gatt).setGattCallback(new Recorder(app));
        // New characteristics each time, so values from an earlier session do not carry over.
        chars.clear();
        BluetoothGattService time = service("1805", "2a2b");
        BluetoothGattService user = service("181c", "2a9f", "2a8c", "2a8e", "2a85", "2a80", "2aff");
        BluetoothGattService weight = service("181d", "2a9d", "2a9e");
        BluetoothGattService body = service("181b", "2a9c", "2a9b");
        BluetoothGattService custom = service("ffe0", "ffe1", "ffe2");
        BluetoothGattService info = service("180a", "2a25");
        // Preset values for the library to read: the 2a9b feature bits and the 2a25 serial that
        // the bow test expects.
        chars.get("2a9b").setValue(bytes(0xff, 0xff, 0xff, 0x0f));
        chars.get("2a25").setValue("SN0001".getBytes());
        for (BluetoothGattService s : Arrays.asList(time, user, weight, body, custom, info)) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        // Clears frames left from an earlier session before the link comes up.
        writes.clear();
        // idle() runs everything the connection event sets off before the caller checks the
        // writes.
        shadowOf(bd).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    private BluetoothGattService service(String id, String... charIds) {
        BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : charIds) {
            // Every characteristic allows read, write, notify and indicate, so the library can use
            // any of them.
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The 2902 client configuration descriptor lets the library turn on notifications or
            // indications.
            ch.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
            chars.put(c, ch);
        }
        return s;
    }

    /** The scale sends a notification or indication on the characteristic. */
    private void scale(String charId, byte[] value) {
        // Goes through the callback now on the GATT, which is the Recorder, so the library sees a
        // scale notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chars.get(charId), value);
        idle();
    }

    /** Logs each write and, as a WiFi scale, answers setup frames 0x60..0x72. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            app.onCharacteristicRead(g, c, v, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            app.onCharacteristicChanged(g, c, v);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue();
            // Logged before the library's callback runs, so a write it triggers from here is
            // logged after this one.
            writes.add(c.getUuid().toString().substring(4, 8) + ":" + hex(v));
            app.onCharacteristicWrite(g, c, status);
            // The first byte, read unsigned, is the command.
            int cmd = v[0] & 0xff;
            // Only even commands in 0x60..0x72 are setup frames. The reply uses the next odd
            // number with wifiStatus as its status, so 0x60 gets 0x61.
            if (wifiStatus != 0 && cmd >= 0x60 && cmd <= 0x72 && cmd % 2 == 0) {
                app.onCharacteristicChanged(g, chars.get("ffe1"), frame(cmd + 1, wifiStatus));
                // After the last setup frame 0x72, the scale also sends 0x74 with 0x01.
                if (cmd == 0x72) {
                    app.onCharacteristicChanged(g, chars.get("ffe1"), frame(0x74, 0x01));
                }
            }
        }
    }

    // ---- frames ----

    /** Weight record: flag, weight in 0.05 kg, time, user index, BMI. */
    private static byte[] weightFrame(int flag, double kg) {
        // 70.0 / 0.05 = 1400 = 0x0578, sent low byte first as 0x78, 0x05.
        int raw = (int) Math.round(kg / 0.05);
        // 0xaa is the visitor index used in these tests.
        return bytes(flag, raw & 0xff, raw >> 8, 0xe8, 0x07, 5, 6, 7, 8, 9, 0xaa, 0xe6, 0x00);
    }

    /** Body composition record, 39 bytes, sent in two fragments. */
    private static byte[] bodyFrame() {
        // Bytes not set below stay zero.
        byte[] b = new byte[39];
        b[2] = (byte) 200;           // fat 20.0 %
        b[4] = (byte) 0xe8;
        b[5] = 0x07;
        b[6] = 5;
        b[7] = 6;
        b[8] = 7;
        b[22] = (byte) 0xf4;         // resistance 500
        b[23] = 0x01;
        b[24] = (byte) 0x90;         // resistance 400
        b[25] = 0x01;
        return b;
    }

    private static UUID uuid(String id) {
        // For example, 2a9d becomes 00002a9d-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + id + BASE);
    }

    /** A WSP advertisement: service 181d, company ffff, 20 payload bytes (byte 8 bit 3 = bow). */
    private QNBleDevice wspDevice(boolean bow) {
        // Length 0x17 = 23 covers type 0xff, company 0xffff and 20 payload bytes. The bow flag
        // sits at record index 19, which is payload byte 8.
        byte[] record = bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0x1d, 0x18, 0x17, 0xff, 0xff, 0xff,
                0x00, 0x01, 0, 0, 0, 0, 0, 0, bow ? 0x08 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // buildDevice reads the record with RSSI -60, and its result code is ignored.
        return api.buildDevice(adapter.getRemoteDevice(MAC), -60, record, (c, m) -> { });
    }

    private static QNUser user(int index, int secret) {
        // Only index and secret vary between the users these tests build; name, height 172 and
        // gender male stay fixed.
        return new QNUser().create("user-1", 172, "male", new java.util.Date(86400000L * 365 * 20), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, index, secret, null);
    }
}
