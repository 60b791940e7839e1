/*
 * Exercises QNBleApi against played scales. setUp resets the library's singletons, lets
 * initialisation fail for lack of a licence and forces sdkReady, then builds a user and one
 * ScaleBleService. Each test listens, builds a device from an advertisement, connects, runs the
 * enqueued service work on that service and answers through ScaleGatt with checksummed frames.
 * Listener calls land in events, results, scaleData and stored, which the tests compare after
 * idling the main looper; idleFor advances the looper clock for delayed steps.
 */
package com.qn.device.out;

import static com.dravanex.scale.testing.Advertisements.completeName;
import static com.dravanex.scale.testing.Frames.concat;
import static com.dravanex.scale.testing.Frames.frame;
import static com.dravanex.scale.testing.TestHost.idle;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.dravanex.scale.config.DecoderAdapterManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.testing.LocalBroadcasts;
import com.dravanex.scale.testing.ScaleGatt;
import com.dravanex.scale.testing.TestHost;
import com.dravanex.scale.testing.WorkCapturingJobScheduler;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A BLE body-fat scale (device type 100) connected through QNBleApi, played through
 * Robolectric's Bluetooth shadows with the frames QNDecoderImpl reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkCapturingJobScheduler.class)
public class BleScaleConnectTest {

    /**
     * The address behind every device built here; ScaleGatt looks up the connection to it.
     */
    private static final String MAC = "C4:DD:57:00:00:01";

    /**
     * Listener callbacks in call order, as short strings, so a test can compare a whole sequence
     * or just check containment.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One code per QNResultCallback call; tests read the last entry for the latest request.
     */
    private final List<Integer> results = new ArrayList<>();
    private final QNResultCallback resultCallback = (code, msg) -> results.add(code);
    /**
     * These stay null until the scale reports a result or stored records; the eight-electrode test
     * relies on scaleData still being null after the first packet.
     */
    private QNScaleData scaleData;
    private List<QNScaleStoreData> stored;
    private Application ctx;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    private ScaleBleService service;
    private ScaleGatt scale;
    private QNUser user;

    @Before
    public void setUp() throws Exception {
        // Each test gets fresh singletons bound to this test's application.
        TestHost.resetSingletons();
        WorkCapturingJobScheduler.forgetQueuedWork();
        // The static flag outlives earlier tests, so it is cleared before init and set true by
        // hand afterwards.
        QNBleApi.sdkReady = false;

        ctx = TestHost.bluetoothPhone();
        adapter = TestHost.adapter();
        api = QNBleApi.getInstance(ctx);

        // No licence file: init fails, but it registers the connection receivers as it always does;
        // the test then goes behind the licence check.
        CountDownLatch initDone = new CountDownLatch(1);
        api.initSdk("test-app", "/no/such/licence.qn", (code, msg) -> initDone.countDown());
        // The latch waits for the callback wherever it runs, for at most ten seconds, and fails
        // the test if the callback never comes.
        assertTrue(initDone.await(10, TimeUnit.SECONDS));
        QNBleApi.sdkReady = true;
        // Lets anything init posted to the main looper run before the test goes on.
        idle();

        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // The result code from building the user is cleared below, so it never counts as a test's
        // latest result.
        user = api.buildUser("u1", 175, "male", birthday.getTime(), resultCallback);
        // The single service instance that runWork hands queued work to throughout a test.
        service = Robolectric.buildService(ScaleBleService.class).create().get();
        results.clear();
    }

    @Test
    public void connectMeasureStoreAndDisconnect() throws Exception {
        listen();
        // advert(null, 0x00) gives an unnamed scale of the first kind; -60 is the signal strength
        // passed in.
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback);
        connect(device);
        // The exact order: the connect call reports connecting, ScaleGatt's link-up reports
        // connected, and service discovery reports services.
        assertEquals(Arrays.asList("connecting", "connected", "services"), events);

        scale.send(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x11, 30, 0, 0)); // config: ratio 100, battery
        // Idling 300 ms lets the delayed write after the config frame fall due; without it the
        // time command would not yet have been written.
        idleFor(Duration.ofMillis(300));
        assertEquals(0x20, scale.written()[0]);   // the time is set
        scale.send(frame(0x21, 0xff));
        idleFor(Duration.ofMillis(300));
        assertEquals(0x22, scale.written()[0]);   // stored records asked for
        scale.send(frame(0x10, 0xff, 0x19, 0x78, 0x00, 0, 0));               // 65.20 kg, unsteady
        scale.send(frame(0x10, 0xff, 0x19, 0x78, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0)); // result, 500 / 450 ohm
        // The acknowledgement is written as soon as the frame is handled, with no time passing,
        // unlike the time and records requests.
        assertEquals(0x1f, scale.written()[0]);   // measurement acknowledged
        // The current time in seconds from a fixed offset, minus 86400 s, so the stored record is
        // dated one day back; its four bytes go into the frame low byte first.
        long secs = (System.currentTimeMillis() / 1000) - 946656000L - 86400;
        scale.send(frame(0x23, 0xff, 1, 1, (int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24),
                0x1A, 0x0A, 0x01, 0xF4, 0x01, 0xC2, 0));                  // 66.66 kg yesterday

        // containsAll rather than equality, because other events also arrive and their order is
        // not pinned.
        assertTrue(events.containsAll(Arrays.asList("weight 65.2", "battery 80", "state 5", "state 6", "state 9")));
        assertEquals(65.2, scaleData.getWeight(), 0.001);
        assertEquals(500, scaleData.getResistance50());
        assertTrue(scaleData.getBodyfat() > 5 && scaleData.getBodyfat() < 40);
        // 65.2 kg over 1.75 m squared is about 21.29, hence the window from 21 to 21.5.
        assertTrue(scaleData.getBmi() > 21 && scaleData.getBmi() < 21.5);
        assertEquals(1, stored.size());
        assertEquals(66.66, stored.get(0).getWeight(), 0.001);

        events.clear();
        api.disconnectDevice(device, resultCallback);
        // Disconnecting is queued as service work like connecting, so nothing happens until
        // runWork; the 250 ms of idling then lets the delayed steps finish before the events are
        // checked.
        runWork();
        idleFor(Duration.ofMillis(250));
        assertEquals(Arrays.asList("disconnecting", "disconnected"), events);
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
    }

    @Test
    public void writesGoOutAgainAfterTheLinkDropsMidWrite() throws Exception {
        listen();
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback);
        connect(device);
        scale.send(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x01, 30, 0, 0));
        // The result's acknowledgement is being written when the link drops.
        shadowOf(scale.gatt).getGattCallback().onCharacteristicChanged(scale.gatt, scale.notify,
                frame(0x10, 0xff, 0x19, 0x78, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0));
        scale.disconnects();
        assertEquals(0x1f, scale.written()[0]);

        // The app connects again: the scale is told the time on the new link.
        connect(device);
        scale.send(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x01, 30, 0, 0));
        idleFor(Duration.ofMillis(300));
        assertEquals(0x20, scale.written()[0]);
    }

    @Test
    public void companyScaleOnTheHoltekServiceIsNoLefuScaleAndConnects() throws Exception {
        listen();
        byte[] lefu = advert(null, 0x00);
        // Byte 5 is the low byte of the 16-bit service UUID in the advertisement, turning ffa0
        // into ff80.
        lefu[5] = (byte) 0x80;                                             // the Lefu service ff80
        assertTrue(api.buildDevice(adapter.getRemoteDevice(MAC), -60, lefu, resultCallback).isLefuDevice());
        byte[] holtek = advert(null, 0x00);
        holtek[5] = (byte) 0xb0;                                           // the Holtek layout ffb0
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, holtek, resultCallback);
        assertFalse(device.isLefuDevice());
        // Connected directly rather than through connect(), because this scale offers the other
        // service and characteristic UUIDs used below and has no battery service.
        api.connectDevice(device, user, resultCallback);
        runWork();
        scale = new ScaleGatt(adapter, MAC, BleConst.UUID_IBT_SERVICES_1, BleConst.UUID_IBT_READ_1, BleConst.UUID_IBT_WRITE_1);
        assertEquals(Arrays.asList("connecting", "connected", "services"), events);
        scale.send(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x01, 30, 0, 0));
        scale.send(frame(0x14, 0xff));                                     // a Holtek module asks for the time
        assertEquals(0x20, scale.written()[0]);
        scale.send(frame(0x10, 0xff, 0x19, 0x78, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0));
        assertEquals(65.2, scaleData.getWeight(), 0.001);
    }

    @Test
    public void eightElectrodeScaleGivesSegmentDataAndStoredRecords() throws Exception {
        listen();
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x50), resultCallback));
        scale.send(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x01, 30, 0, 0));
        // two packets: LF20, LF100, RF20, RF100, LH20 then LH100, RH20, RH100, T20, T100 (x0.1 ohm)
        scale.send(frame(0x10, 0xff, 0x1B, 0x58, 0x01, 0x21, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0));
        // Nothing is reported after the first of the two packets; the result waits for the second.
        assertEquals(null, scaleData);
        scale.send(frame(0x10, 0xff, 0x1B, 0x58, 0x01, 0x22, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x02, 0x58, 0x01, 0xF4));
        assertEquals(70.0, scaleData.getWeight(), 0.001);
        // The packet values are tenths of an ohm: each hand's 20 kHz value is 0x0FA0, which is
        // 4000 or 400 ohm, and the two together make 800.
        assertEquals(800, scaleData.getResistance50()); // both hands' 20 kHz values
        assertTrue(scaleData.getBodyfat() > 0);

        // Dated one hour back rather than one day.
        long secs = (System.currentTimeMillis() / 1000) - 946656000L - 3600;
        int[] time = {(int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24)};
        scale.send(frame(0x23, 0xff, 0x11, 0x21, time[0], time[1], time[2], time[3], 0x1B, 0x58,
                0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0));
        // Two record frames together make one stored measurement; stored holds it only after the
        // second frame.
        scale.send(frame(0x23, 0xff, 0x11, 0x22, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC,
                0x02, 0x58, 0x01, 0xF4));
        assertEquals(1, stored.size());
        assertEquals(70.0, stored.get(0).getWeight(), 0.001);
        assertEquals(800, stored.get(0).getResistance50());
    }

    @Test
    public void wifiScaleIsGivenNetworkNameAndPasswordAfterConnecting() throws Exception {
        listen();
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x30), resultCallback);
        api.connectDeviceSetWiFi(device, user, new QNWiFiConfig("home-net", "secret-pw1", null), resultCallback);
        bringUp();
        idleFor(Duration.ofMillis(2000));                                  // the receiver sends the WiFi info 2 s after connecting
        // The start command carries 1 here; the second attempt below starts with 2, for a name
        // that takes two chunks.
        assertArrayEquals(frame(0x60, 1), scale.written());
        scale.send(frame(0x61, 1));
        assertWritten(0x62, "home-net");
        scale.send(frame(0x63, 1));
        assertEquals(0x64, scale.written()[0]);
        scale.send(frame(0x65, 1));
        assertWritten(0x66, "secret-pw1");
        scale.send(frame(0x67, 1));
        scale.send(frame(0x68, 1));
        assertTrue(events.containsAll(Arrays.asList("event 1", "state 10", "event 2", "state 11")));
    }

    @Test
    public void wifiSetUpCanBeTriedAgainAfterTheScaleLeftTheStartUnanswered() throws Exception {
        listen();
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x30), resultCallback);
        api.connectDeviceSetWiFi(device, user, new QNWiFiConfig("home-net", "secret-pw1", null), resultCallback);
        bringUp();
        idleFor(Duration.ofMillis(2000 + 3 * 400));                        // three start commands, none answered
        // After three unanswered starts the attempt ends with event 3 and state 12.
        assertTrue(events.containsAll(Arrays.asList("event 1", "event 3", "state 12")));
        events.clear();
        // A second attempt, for a network whose name takes two chunks, starts afresh.
        assertTrue(DecoderAdapterManager.getInstance().getDoubleDecoderAdapter()
                .sendWIFIInfo("a-network-with-a-long-name", "secret-pw1", 3, 4));
        idle();
        // The repeated start is written as soon as the looper idles, without the 2 s delay of the
        // first attempt.
        assertArrayEquals(frame(0x60, 2), scale.written());
        assertEquals(Arrays.asList("state 10", "event 1"), events);
    }

    @Test
    @Config(instrumentedPackages = "com.dravanex.scale.decoder.ble")   // its System.currentTimeMillis follows the looper clock
    public void userStandingSteadyGetsAFullResistanceMeasurement() throws Exception {
        listen();
        LocalBroadcasts measured = new LocalBroadcasts(ctx, "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA");
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback));
        for (int second = 0; second < 5; second++) {                       // 70.00 kg, the same each second
            scale.send(frame(0x10, 0xff, 0x1B, 0x58, 0x00, 0, 0));
            idleFor(Duration.ofSeconds(1));
        }
        // After five steady seconds, the result frame carries resistance, and the data broadcast
        // must mark the measurement as done.
        scale.send(frame(0x10, 0xff, 0x1B, 0x58, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0));
        ScaleMeasuredBean bean = measured.last("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA")
                .getParcelableExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA");
        // The flag is checked through the data's text form.
        assertTrue(bean.getData().toString().contains("hasMeasured=true"));
    }

    @Test
    public void emptyLastStoredRecordStillHandsOverTheRecordsBeforeIt() throws Exception {
        listen();
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback));
        long secs = (System.currentTimeMillis() / 1000) - 946656000L - 86400;
        scale.send(frame(0x23, 0xff, 2, 1, (int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24),
                0x1A, 0x0A, 0x01, 0xF4, 0x01, 0xC2, 0));                  // 66.66 kg yesterday
        scale.send(frame(0x23, 0xff, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)); // the last slot is empty
        // The empty slot adds nothing, but the record before it is still handed over.
        assertEquals(1, stored.size());
        assertEquals(66.66, stored.get(0).getWeight(), 0.001);
    }

    @Test
    public void oldYolandaScaleIsDecodedWithItsOwnProtocol() throws Exception {
        listen();
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert("Yolanda-CS10C", 0x00), resultCallback));
        scale.send(frame(0x10, 0x01, 0x02, 0x8C, 0x00, 0, 0));         // 652 in tenths of a kg
        assertTrue(events.contains("weight 65.2"));
        scale.send(frame(0x10, 0x01, 0x02, 0x8C, 0x01, 0x01, 0xF4));   // stable, resistance 500
        // The stable frame with resistance makes the code write the user command before the final
        // frame arrives.
        assertEquals(0x11, scale.written()[0]); // user info goes to the scale
        scale.send(frame(0x10, 0x01, 0x02, 0x8C, 0x02, 0, 0));
        assertEquals(65.2, scaleData.getWeight(), 0.001);
        // The final frame adds nothing to the stable frame's values: the weight is 652 tenths, or
        // 65.2 kg, and the resistance is 0x01F4, or 500.
        assertEquals(500, scaleData.getResistance50());
    }

    @Test
    public void scaleThatNeverAnswersGivesConnectTimeout() throws Exception {
        listen();
        api.connectDevice(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback),
                user, resultCallback);
        runWork();
        // Ten seconds pass on the looper clock with no ScaleGatt created, so the link never comes
        // up and the connect timeout fires.
        idleFor(Duration.ofMillis(10000));
        assertEquals(Arrays.asList("connecting", "error " + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode()), events);
    }

    @Test
    public void connectRefusalsAndWifiRegistration() throws Exception {
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x30), resultCallback);
        QNBleApi.sdkReady = false;
        // Each refused connect reports one error code through the callback and enqueues no work,
        // as the empty queue checked below shows.
        api.connectDevice(device, user, resultCallback);
        QNBleApi.sdkReady = true;
        api.connectDevice(device, user, resultCallback);           // no data listener yet
        listen();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // The test expects "other" to be refused as a gender, and the slim shape with no goal to
        // be refused by the shape and goal check.
        api.connectDevice(device, new QNUser().create("u2", 170, "other", birthday.getTime(), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null), resultCallback);
        api.connectDevice(device, new QNUser().create("u3", 170, "female", birthday.getTime(), 0,
                UserShape.SHAPE_SLIM, UserGoal.GOAL_NONE, 0, 0, 0, null), resultCallback);
        assertEquals(Arrays.asList(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(),
                CheckStatus.ERROR_USER_GENDER.getCode(), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode()), results);
        assertTrue(WorkCapturingJobScheduler.QUEUED_WORK.isEmpty());

        // The vendor's cloud is not configured, so registration fails; a registered MAC is OK at once.
        CountDownLatch answered = new CountDownLatch(1);
        int[] code = new int[1];
        api.registerWiFiBleDevice(device, (c, m) -> {
            code[0] = c;
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // With no cloud configured, the callback reports the registration error.
        assertEquals(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), code[0]);
        Field macs = QNBleApi.class.getDeclaredField("registeredMacs");
        macs.setAccessible(true);
        ((List<String>) macs.get(api)).add(MAC);
        api.registerWiFiBleDevice(device, resultCallback);
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
    }

    // ---- the app's side ----

    private void listen() {
        // Both listeners are set here; without the data listener connectDevice refuses, as the
        // refusal test shows.
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            public void onConnecting(QNBleDevice d) { events.add("connecting"); }
            public void onConnected(QNBleDevice d) { events.add("connected"); }
            public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
            public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
            public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
            public void onConnectError(QNBleDevice d, int errorCode) { events.add("error " + errorCode); }
        });
        api.setDataListener(new QNScaleDataListener() {
            public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
            public void onGetScaleData(QNBleDevice d, QNScaleData data) { scaleData = data; }
            public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) { stored = list; }
            public void onGetElectric(QNBleDevice d, int electric) { events.add("battery " + electric); }
            public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
            public void onScaleEventChange(QNBleDevice d, int scaleEvent) { events.add("event " + scaleEvent); }
        });
    }

    private void connect(QNBleDevice device) throws Exception {
        assertNotNull(device);
        api.connectDevice(device, user, resultCallback);
        // The connect request itself must succeed before the system and the scale are played.
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
        bringUp();
    }

    // ---- the system's and the scale's side ----

    /** Runs the queued service work, then plays the scale coming up with its services. */
    private void bringUp() throws Exception {
        runWork();
        // Alongside the scale's own service, a battery service is offered whose characteristic
        // reads 80.
        scale = new ScaleGatt(adapter, MAC, BleConst.UUID_IBT_SERVICES, BleConst.UUID_IBT_READ, BleConst.UUID_IBT_WRITE,
                ScaleGatt.readableService(BleConst.UUID_BATTERY_INFO_SERVICE, BleConst.UUID_BATTERY_INFO_READER,
                        new byte[]{80}));
    }

    private void runWork() throws Exception {
        WorkCapturingJobScheduler.runQueuedWork(service);
    }

    private void assertWritten(int cmd, String text) {
        byte[] written = scale.written();
        assertEquals(cmd, written[0]);
        // Skips the command, the length and the first payload byte at the front and the checksum
        // at the end, leaving only the text.
        assertEquals(text, new String(written, 3, written.length - 4));
    }

    /** Flags, service ffa0, company ffff data whose byte 11 gives the kind, and the name if any. */
    private static byte[] advert(String name, int kind) {
        // The kind sits at index 22: byte 11 of the company data, which starts after the ffff
        // company id at indexes 9 and 10.
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xa0, (byte) 0xff,
                16, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) kind, 0};
        // A name is appended as a complete-local-name element after the fixed head.
        return name == null ? head : concat(head, completeName(name));
    }
}
