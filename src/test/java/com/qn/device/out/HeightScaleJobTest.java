package com.qn.device.out;

import static com.dravanex.scale.testing.Frames.frame;
import static com.dravanex.scale.testing.TestHost.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.heightscale.ble.HeightScaleBleService;
import com.dravanex.heightscale.constant.HeightScaleConstant;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.testing.ScaleGatt;
import com.dravanex.scale.testing.TestHost;
import com.dravanex.scale.testing.WorkCapturingJobScheduler;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNBleConnectionChangeListener;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Height scale (device type 160): connectDevice → HeightScaleBleService → HeightScaleBleServiceManager
 * → HeightScaleBleManager → HeightScaleDecoderImpl → MeasurePresenter → the app's listeners. The
 * test plays the system (runs the queued job work) and the scale (GATT events and frames).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkCapturingJobScheduler.class)
public class HeightScaleJobTest {
    private static final String MAC = "C4:7F:0E:12:34:56";

    private final List<String> events = new ArrayList<>();
    private final List<QNScaleData> results = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private QNBleApi api;
    private QNBleDevice device;
    private QNUser user;
    private BluetoothAdapter adapter;
    private ScaleGatt scale;
    private List<QNScaleStoreData> stored;

    @Before
    public void setUp() {
        api = QNBleApi.getInstance(TestHost.bluetoothPhone());
        adapter = TestHost.adapter();
        // Drops work queued by an earlier test, so runQueuedWork hands over only this test's jobs.
        WorkCapturingJobScheduler.forgetQueuedWork();

        // Init registers the connection receivers; its licence check fails here (no file), so the
        // test steps behind it.
        api.initSdk("test-app", "no-licence-file.qn", (code, msg) -> { });
        QNBleApi.sdkReady = true;
        api.setBleConnectionChangeListener(new QNBleConnectionChangeListener() {
            public void onConnecting(QNBleDevice d) { events.add("connecting"); }
            public void onConnected(QNBleDevice d) { events.add("connected"); }
            public void onServiceSearchComplete(QNBleDevice d) { events.add("services"); }
            public void onDisconnecting(QNBleDevice d) { events.add("disconnecting"); }
            public void onDisconnected(QNBleDevice d) { events.add("disconnected"); }
            public void onConnectError(QNBleDevice d, int errorCode) { errors.add(errorCode); }
        });
        api.setDataListener(null);
        api.setDataListener(new QNScaleDataListener() {
            public void onGetUnsteadyWeight(QNBleDevice d, double weight) { events.add("weight " + weight); }
            public void onGetScaleData(QNBleDevice d, QNScaleData data) { results.add(data); }
            public void onGetStoredScale(QNBleDevice d, List<QNScaleStoreData> list) {
                stored = list;
                StringBuilder sb = new StringBuilder("stored");
                for (QNScaleStoreData s : list) sb.append(' ').append(s.getWeight()).append('@').append(s.getMeasureTime().getTime());
                events.add(sb.toString());
            }
            public void onGetElectric(QNBleDevice d, int electric) { events.add("battery " + electric); }
            public void onScaleStateChange(QNBleDevice d, int status) { events.add("state " + status); }
            public void onScaleEventChange(QNBleDevice d, int scaleEvent) { }
        });

        // The advertisement a height scale sends: flags and the complete local name "QN-HS".
        byte[] adv = {2, 1, 6, 6, 9, 'Q', 'N', '-', 'H', 'S'};
        device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, adv, (code, msg) -> { });
        assertEquals(160, device.getDeviceType());
    }

    @After
    public void tearDown() throws Exception {
        // Ends the session, so the service manager singleton starts afresh in the next test.
        api.disconnectDevice(device, (code, msg) -> { });
        runQueuedWork();
        idleFor(Duration.ofMillis(300));
    }

    /** Connects as an app does and lets the scale's GATT link come up. */
    private void connectAndComeUp(boolean withHeightService) throws Exception {
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user = api.buildUser("u1", 170, "male", birthday.getTime(), (code, msg) -> { });
        List<Integer> codes = new ArrayList<>();
        api.connectDevice(device, user, (code, msg) -> codes.add(code));
        assertEquals(CheckStatus.OK.getCode(), (int) codes.get(0));
        // connectDevice only queues the job. The connect runs when the test hands that work over
        // here.
        runQueuedWork();

        // A random service UUID gives a scale without the height service, which the refusal test
        // relies on.
        scale = new ScaleGatt(adapter, MAC,
                withHeightService ? HeightScaleConstant.UUID_HEIGHT_SCALE_SERVICES : UUID.randomUUID(),
                HeightScaleConstant.UUID_HEIGHT_SCALE_READ, HeightScaleConstant.UUID_HEIGHT_SCALE_WRITE);
    }

    /** Plays the system: hands the work JobIntentService.enqueueWork queued to a fresh service. */
    private void runQueuedWork() throws Exception {
        // Every call uses a newly created service instance.
        WorkCapturingJobScheduler.runQueuedWork(Robolectric.buildService(HeightScaleBleService.class).create().get());
    }

    /** Status frame 0x12: scale type 0x26, version bytes, flags (bit0 weight /100, bit4 battery). */
    private static byte[] status(int flags, int storeCount) {
        // Flags 0x01 set only the /100 bit. With bit 4 clear, the listener hears battery -1.
        // storeCount is the number of history records the scale will send.
        return frame(0x12, 0x26, 0, 0, 0, 0, 0, 0, 3, flags, 2, 0, storeCount, 0);
    }

    /** Live frame 0x10: weight ×100, state, impedances, heart rate, height ×10, mode. */
    private static byte[] live(double kg, int state, int r50, int r500, double cm, int mode) {
        return live(kg, state, r50, r500, 0, cm, mode);
    }

    private static byte[] live(double kg, int state, int r50, int r500, int heart, double cm, int mode) {
        // Rounding rather than a cast keeps a product that falls just short in binary, such as
        // 65.3 × 100, from losing a unit. High bytes go first: 70.0 kg is 7000 (0x1B, 0x58) and
        // 180.0 cm is 1800 (0x07, 0x08).
        int w = (int) Math.round(kg * 100);
        int h = (int) Math.round(cm * 10);
        return frame(0x10, 0x26, w >> 8, w, state, r50 >> 8, r50, r500 >> 8, r500, heart, h >> 8, h, 0, 0, mode);
    }

    @Test
    public void heightScaleMeasurementReachesTheApp() throws Exception {
        connectAndComeUp(true);
        assertEquals(List.of("connecting", "connected", "services"), events);
        events.clear();

        scale.send(status(0x01, 0));
        scale.send(live(65.3, 0, 0, 0, 0, 0));
        scale.send(live(70.0, 0, 0, 0, 0, 0));
        scale.send(live(70.0, 1, 500, 450, 180.0, 0));
        // Each unsteady weight comes with state 6. The state-1 frame gives state 9 and exactly one
        // result.
        assertEquals(List.of("state 5", "battery -1", "state 6", "weight 65.3", "state 6", "weight 70.0", "state 9"),
                events);

        assertEquals(1, results.size());
        QNScaleData data = results.get(0);
        assertEquals(70.0, data.getWeight(), 1e-9);
        // 70 / 1.80² = 21.60, whereas 70 / 1.70² = 24.22.
        assertEquals(180.0, data.getHeight(), 1e-9);
        // BMI from the measured 180 cm, not from the user's 170 cm (24.2).
        assertEquals(21.6, data.getBmi(), 1e-9);
        // The composition is the one computed for the measured height.
        BleScaleData expected = new BleScaleData();
        expected.setWeight(70.0);
        expected.setResistance50(500);
        expected.setResistance500(450);
        // The expected composition uses the measured 180 cm, not the user's 170 cm.
        expected.initHeightScale(device.getDefaultAlgorithm(), user.toBleUser(user), 180.0);
        assertTrue(expected.getBodyfat() > 0 && expected.getWater() > 0 && expected.getBmr() > 0);
        assertEquals(expected.getBodyfat(), data.getBodyfat(), 1e-9);
        assertEquals(expected.getWater(), data.getWater(), 1e-9);
        assertEquals(expected.getMuscle(), data.getMuscle(), 1e-9);
        assertEquals(expected.getLbm(), data.getLbm(), 1e-9);
        assertEquals(expected.getBmr(), data.getBmr());

        events.clear();
        List<Integer> codes = new ArrayList<>();
        api.disconnectDevice(device, (code, msg) -> codes.add(code));
        runQueuedWork();
        idleFor(Duration.ofMillis(300));
        assertEquals(List.of("disconnecting", "disconnected"), events);
        assertEquals(List.of(CheckStatus.OK.getCode()), codes);
    }

    @Test
    public void heightAndWeightOnlyResultGivesBmiAlone() throws Exception {
        connectAndComeUp(true);
        events.clear();
        scale.send(status(0x01, 0));
        scale.send(live(70.0, 0, 0, 0, 0, 0));
        // Mode 1: the scale has finished and computes; the stable stage (7) follows 1.5 s later.
        scale.send(live(70.0, 4, 0, 0, 175.0, 1));
        idleFor(Duration.ofMillis(1500));
        // Mode 0: the height-and-weight result. A repeated final frame is not delivered again.
        scale.send(live(70.0, 4, 0, 0, 175.0, 0));
        scale.send(live(70.0, 4, 0, 0, 175.0, 0));
        // Two identical mode-0 frames still give one state 9 and one result.
        assertEquals(List.of("state 5", "battery -1", "state 6", "weight 70.0", "state 7", "state 9"), events);
        assertEquals(1, results.size());
        QNScaleData data = results.get(0);
        assertEquals(175.0, data.getHeight(), 1e-9);
        // 70 / 1.75² = 22.86, shown as 22.9. With both impedances 0, only BMI is filled, and body
        // fat, water and BMR stay 0.
        assertEquals(22.9, data.getBmi(), 1e-9);
        assertEquals(0.0, data.getBodyfat(), 0);
        assertEquals(0.0, data.getWater(), 0);
        assertEquals(0, data.getBmr());
    }

    @Test
    public void heartRateScaleIsSetUpAcknowledgedAndHandsOverItsHistory() throws Exception {
        connectAndComeUp(true);
        events.clear();
        // A heart-rate scale (bit 5) with two stored records.
        scale.send(status(0x21, 2));
        // User info: unit kg (1), power-off delay 16, height 170, age 30, male sent as 0.
        assertArrayEquals(frame(0x13, 0x26, 1, 16, 170, 30, 0), scale.written());
        idleFor(Duration.ofMillis(300));
        // The time frame follows the user info 300 ms later. Bytes 3-6 hold the seconds, low byte
        // first.
        byte[] time = scale.written();
        assertEquals(0x20, time[0]);
        long secs = (time[3] & 0xFFL) | (time[4] & 0xFFL) << 8 | (time[5] & 0xFFL) << 16 | (time[6] & 0xFFL) << 24;
        // Allows 2 s between building the frame and reading the clock here.
        assertEquals(System.currentTimeMillis() / 1000, secs, 2);
        idleFor(Duration.ofMillis(300));
        // The history request follows another 300 ms later.
        assertArrayEquals(frame(0x22, 0x26), scale.written());

        scale.send(history(1, 1_600_000_000L, 72.5, 500, 166.4));
        // The second record is one day (86 400 s) after the first.
        scale.send(history(2, 1_600_086_400L, 71.25, 510, 180.0));
        // Weighing done: acknowledged, and the result waits for the heart rate.
        scale.send(live(70.0, 1, 500, 450, 180.0, 0));
        // The state-1 frame is answered with 0x1f and 0x10, but no result is delivered yet.
        assertArrayEquals(frame(0x1f, 0x26, 0x10), scale.written());
        assertEquals(0, results.size());
        // The state-2 frame brings heart rate 72, and only now is the single result delivered.
        scale.send(live(70.0, 2, 500, 450, 72, 180.0, 0));
        assertEquals(List.of("state 5", "battery -1", "stored 72.5@1600000000000 71.25@1600086400000",
                "state 8", "state 9"), events);
        assertEquals(1, results.size());
        assertEquals(72, results.get(0).getHeartRate());
        assertEquals(21.6, results.get(0).getBmi(), 1e-9);
        assertTrue(results.get(0).getBodyfat() > 0 && results.get(0).getHeartIndex() > 0);

        // A stored record keeps the height it was measured at: its BMI comes from 166.4 cm, not the user's 170.
        stored.get(0).setUser(user);
        QNScaleData fromStore = stored.get(0).generateScaleData();
        assertEquals(166.4, fromStore.getHeight(), 1e-9);
        // 72.5 / 1.664² = 26.18, shown as 26.2. With 1.70 m it would be 25.09.
        assertEquals(26.2, fromStore.getBmi(), 1e-9);
    }

    @Test
    public void scaleSlowToAcknowledgeGetsOneCommandAtATime() throws Exception {
        connectAndComeUp(true);
        // The scale acknowledges each write only when the test says so.
        List<byte[]> writes = new ArrayList<>();
        List<Runnable> acks = new ArrayList<>();
        BluetoothGattCallback app = shadowOf(scale.gatt).getGattCallback();
        shadowOf(scale.gatt).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { app.onCharacteristicChanged(g, c, v); }
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(c.getValue());
                acks.add(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        // User info at once, the time at 300 ms and the history request at 600 ms: each waits for the last ack.
        scale.send(status(0x21, 2));
        idleFor(Duration.ofMillis(700));
        // With no ack, 700 ms pass and only the user info has been written. The time and history
        // writes wait.
        assertEquals(1, writes.size());
        acks.remove(0).run();
        assertEquals(0x20, writes.get(1)[0]);
        acks.remove(0).run();
        assertArrayEquals(frame(0x22, 0x26), writes.get(2));
        assertEquals(3, writes.size());
    }

    @Test
    public void emptyLastHistoryRecordStillHandsOverTheRecordsBeforeIt() throws Exception {
        connectAndComeUp(true);
        scale.send(status(0x01, 2));
        scale.send(history(1, 1_600_000_000L, 72.5, 500, 166.4));
        scale.send(history(2, 1_600_086_400L, 0, 0, 0));                  // the last slot is empty
        // The zero-weight last record is dropped, but the list is still delivered with the first
        // one.
        assertEquals(1, stored.size());
        assertEquals(72.5, stored.get(0).getWeight(), 1e-9);
    }

    @Test
    public void scaleWithoutTheHeightServiceIsRefusedAndLinkLossIsReported() throws Exception {
        connectAndComeUp(false);
        // The stack reports the link down after the manager's gatt.disconnect().
        scale.disconnects();
        assertEquals(List.of("connecting", "connected", "disconnecting", "disconnected"), events);
        // The refusal is reported exactly once through onConnectError, and no services event comes
        // before the disconnect.
        assertEquals(List.of(0x0200), errors);
        events.clear();

        // The job is given again; this time the scale is a height scale, and then walks away.
        WorkCapturingJobScheduler.forgetQueuedWork();
        connectAndComeUp(true);
        assertEquals(List.of("connecting", "connected", "services"), events);
        events.clear();
        // The scale ends the link itself: nothing reconnects it, so the app hears it is down.
        scale.disconnects();
        assertEquals(List.of("disconnecting", "disconnected"), events);
    }

    /** History frame 0x23: record index, seconds (little-endian), weight, impedances, height, mode. */
    private static byte[] history(int index, long secs, double kg, int r50, double cm) {
        // Weight and height use the same ×100 and ×10 scaling as live frames. The seconds go low
        // byte first, the other values high byte first.
        int w = (int) Math.round(kg * 100);
        int h = (int) Math.round(cm * 10);
        return frame(0x23, 0x26, index, (int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24),
                w >> 8, w, r50 >> 8, r50, 0, 0, 0, h >> 8, h, 2);
    }
}
