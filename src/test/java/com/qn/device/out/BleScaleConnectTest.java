package com.qn.device.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.measure.ble.ScaleBleService;
import com.dravanex.scale.measure.ble.ScaleBleServiceManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A BLE body-fat scale (device type 100) connected through QNBleApi, played through
 * Robolectric's Bluetooth shadows with the frames QNDecoderImpl reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleScaleConnectTest.WorkCapture.class)
public class BleScaleConnectTest {

    private static final String MAC = "C4:DD:57:00:00:01";
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Keeps the work JobIntentService.enqueueWork hands the scheduler, so the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkCapture extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> WORK = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(new Intent(work.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, work);
        }
    }

    private final List<String> events = new ArrayList<>();
    private final List<Integer> results = new ArrayList<>();
    private final QNResultCallback resultCallback = (code, msg) -> results.add(code);
    private QNScaleData scaleData;
    private List<QNScaleStoreData> stored;
    private Application ctx;
    private BluetoothAdapter adapter;
    private QNBleApi api;
    private ScaleBleService service;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notifyChar;
    private QNUser user;

    @Before
    public void setUp() throws Exception {
        // Each test gets fresh singletons bound to this test's application.
        setStatic(Class.forName("com.qn.device.out.QNBleApi$InstanceHolder"), "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(ScaleBleServiceManager.class, "instance", null);
        WorkCapture.WORK.clear();
        QNBleApi.sdkReady = false;

        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        api = QNBleApi.getInstance(ctx);

        // No licence file: init fails, but it registers the connection receivers as it always does;
        // the test then goes behind the licence check.
        CountDownLatch initDone = new CountDownLatch(1);
        api.initSdk("test-app", "/no/such/licence.qn", (code, msg) -> initDone.countDown());
        assertTrue(initDone.await(10, TimeUnit.SECONDS));
        QNBleApi.sdkReady = true;
        idle();

        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        user = api.buildUser("u1", 175, "male", birthday.getTime(), resultCallback);
        service = Robolectric.buildService(ScaleBleService.class).create().get();
        results.clear();
    }

    @Test
    public void connectMeasureStoreAndDisconnect() throws Exception {
        listen();
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback);
        connect(device);
        assertEquals(Arrays.asList("connecting", "connected", "services"), events);

        notify(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x11, 30, 0, 0)); // config: ratio 100, battery
        idleFor(300);
        assertEquals(0x20, shadowOf(gatt).getLatestWrittenBytes()[0]);   // the time is set
        notify(frame(0x21, 0xff));
        idleFor(300);
        assertEquals(0x22, shadowOf(gatt).getLatestWrittenBytes()[0]);   // stored records asked for
        notify(frame(0x10, 0xff, 0x19, 0x78, 0x00, 0, 0));               // 65.20 kg, unsteady
        notify(frame(0x10, 0xff, 0x19, 0x78, 0x01, 0x01, 0xF4, 0x01, 0xC2, 0)); // result, 500 / 450 ohm
        assertEquals(0x1f, shadowOf(gatt).getLatestWrittenBytes()[0]);   // measurement acknowledged
        long secs = (System.currentTimeMillis() / 1000) - 946656000L - 86400;
        notify(frame(0x23, 0xff, 1, 1, (int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24),
                0x1A, 0x0A, 0x01, 0xF4, 0x01, 0xC2, 0));                  // 66.66 kg yesterday

        assertTrue(events.containsAll(Arrays.asList("weight 65.2", "battery 80", "state 5", "state 6", "state 9")));
        assertEquals(65.2, scaleData.getWeight(), 0.001);
        assertEquals(500, scaleData.getResistance50());
        assertTrue(scaleData.getBodyfat() > 5 && scaleData.getBodyfat() < 40);
        assertTrue(scaleData.getBmi() > 21 && scaleData.getBmi() < 21.5);
        assertEquals(1, stored.size());
        assertEquals(66.66, stored.get(0).getWeight(), 0.001);

        events.clear();
        api.disconnectDevice(device, resultCallback);
        runWork();
        idleFor(250);
        assertEquals(Arrays.asList("disconnecting", "disconnected"), events);
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
    }

    @Test
    public void eightElectrodeScaleGivesSegmentDataAndStoredRecords() throws Exception {
        listen();
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x50), resultCallback));
        notify(frame(0x12, 0xff, 0, 0, 0, 0, 0, 0, 30, 0x01, 30, 0, 0));
        // two packets: LF20, LF100, RF20, RF100, LH20 then LH100, RH20, RH100, T20, T100 (x0.1 ohm)
        notify(frame(0x10, 0xff, 0x1B, 0x58, 0x01, 0x21, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0));
        assertEquals(null, scaleData);
        notify(frame(0x10, 0xff, 0x1B, 0x58, 0x01, 0x22, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x02, 0x58, 0x01, 0xF4));
        assertEquals(70.0, scaleData.getWeight(), 0.001);
        assertEquals(800, scaleData.getResistance50()); // both hands' 20 kHz values
        assertTrue(scaleData.getBodyfat() > 0);

        long secs = (System.currentTimeMillis() / 1000) - 946656000L - 3600;
        int[] time = {(int) secs, (int) (secs >> 8), (int) (secs >> 16), (int) (secs >> 24)};
        notify(frame(0x23, 0xff, 0x11, 0x21, time[0], time[1], time[2], time[3], 0x1B, 0x58,
                0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0));
        notify(frame(0x23, 0xff, 0x11, 0x22, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC, 0x0F, 0xA0, 0x0D, 0xAC,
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
        idleFor(2000);                                  // the receiver sends the WiFi info 2 s after connecting
        assertArrayEquals(frame(0x60, 1), shadowOf(gatt).getLatestWrittenBytes());
        notify(frame(0x61, 1));
        assertWritten(0x62, "home-net");
        notify(frame(0x63, 1));
        assertEquals(0x64, shadowOf(gatt).getLatestWrittenBytes()[0]);
        notify(frame(0x65, 1));
        assertWritten(0x66, "secret-pw1");
        notify(frame(0x67, 1));
        notify(frame(0x68, 1));
        assertTrue(events.containsAll(Arrays.asList("event 1", "state 10", "event 2", "state 11")));
    }

    @Test
    public void oldYolandaScaleIsDecodedWithItsOwnProtocol() throws Exception {
        listen();
        connect(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert("Yolanda-CS10C", 0x00), resultCallback));
        notify(frame(0x10, 0x01, 0x02, 0x8C, 0x00, 0, 0));         // 652 in tenths of a kg
        assertTrue(events.contains("weight 65.2"));
        notify(frame(0x10, 0x01, 0x02, 0x8C, 0x01, 0x01, 0xF4));   // stable, resistance 500
        assertEquals(0x11, shadowOf(gatt).getLatestWrittenBytes()[0]); // user info goes to the scale
        notify(frame(0x10, 0x01, 0x02, 0x8C, 0x02, 0, 0));
        assertEquals(65.2, scaleData.getWeight(), 0.001);
        assertEquals(500, scaleData.getResistance50());
    }

    @Test
    public void scaleThatNeverAnswersGivesConnectTimeout() throws Exception {
        listen();
        api.connectDevice(api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x00), resultCallback),
                user, resultCallback);
        runWork();
        idleFor(10000);
        assertEquals(Arrays.asList("connecting", "error " + CheckStatus.ERROR_BLE_CONNECT_OVERTIME.getCode()), events);
    }

    @Test
    public void connectRefusalsAndWifiRegistration() throws Exception {
        QNBleDevice device = api.buildDevice(adapter.getRemoteDevice(MAC), -60, advert(null, 0x30), resultCallback);
        QNBleApi.sdkReady = false;
        api.connectDevice(device, user, resultCallback);
        QNBleApi.sdkReady = true;
        api.connectDevice(device, user, resultCallback);           // no data listener yet
        listen();
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        api.connectDevice(device, new QNUser().create("u2", 170, "other", birthday.getTime(), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null), resultCallback);
        api.connectDevice(device, new QNUser().create("u3", 170, "female", birthday.getTime(), 0,
                UserShape.SHAPE_SLIM, UserGoal.GOAL_NONE, 0, 0, 0, null), resultCallback);
        assertEquals(Arrays.asList(CheckStatus.ERROR_NOT_INIT_SDK.getCode(), CheckStatus.ERROR_MISS_DATA_LISTENER.getCode(),
                CheckStatus.ERROR_USER_GENDER.getCode(), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE.getCode()), results);
        assertTrue(WorkCapture.WORK.isEmpty());

        // The vendor's cloud is not configured, so registration fails; a registered MAC is OK at once.
        CountDownLatch answered = new CountDownLatch(1);
        int[] code = new int[1];
        api.registerWiFiBleDevice(device, (c, m) -> {
            code[0] = c;
            answered.countDown();
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(CheckStatus.ERROR_REGISTER_DEVICE.getCode(), code[0]);
        Field macs = QNBleApi.class.getDeclaredField("registeredMacs");
        macs.setAccessible(true);
        ((List<String>) macs.get(api)).add(MAC);
        api.registerWiFiBleDevice(device, resultCallback);
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
    }

    // ---- the app's side ----

    private void listen() {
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
        assertEquals(CheckStatus.OK.getCode(), (int) results.get(results.size() - 1));
        bringUp();
    }

    // ---- the system's and the scale's side ----

    /** Runs the queued service work, then plays the scale coming up with its services. */
    private void bringUp() throws Exception {
        runWork();
        BluetoothDevice remote = adapter.getRemoteDevice(MAC);
        List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService scale = new BluetoothGattService(BleConst.UUID_IBT_SERVICES, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(BleConst.UUID_IBT_READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        scale.addCharacteristic(notifyChar);
        scale.addCharacteristic(new BluetoothGattCharacteristic(BleConst.UUID_IBT_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattService battery = new BluetoothGattService(BleConst.UUID_BATTERY_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleConst.UUID_BATTERY_INFO_READER, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        level.setValue(new byte[]{80});
        battery.addCharacteristic(level);
        shadowOf(gatt).addDiscoverableService(scale);
        shadowOf(gatt).addDiscoverableService(battery);
        shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
    }

    private void runWork() throws Exception {
        Method onHandleWork = ScaleBleService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        for (Intent work : new ArrayList<>(WorkCapture.WORK)) {
            if (work.getComponent().getClassName().equals(ScaleBleService.class.getName())) {
                onHandleWork.invoke(service, work);
            }
        }
        WorkCapture.WORK.clear();
        idle();
    }

    private void notify(byte[] value) {
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar, value);
        idle();
    }

    private void assertWritten(int cmd, String text) {
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        assertEquals(cmd, written[0]);
        assertEquals(text, new String(written, 3, written.length - 4));
    }

    /** [cmd, total length, payload..., low byte of the sum]. */
    private static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        f[1] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Flags, service ffa0, company ffff data whose byte 11 gives the kind, and the name if any. */
    private static byte[] advert(String name, int kind) {
        byte[] head = {2, 0x01, 0x06, 3, 0x03, (byte) 0xa0, (byte) 0xff,
                16, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) kind, 0};
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes();
        byte[] record = Arrays.copyOf(head, head.length + (name == null ? 0 : nameBytes.length + 2));
        if (name != null) {
            record[head.length] = (byte) (nameBytes.length + 1);
            record[head.length + 1] = 0x09;
            System.arraycopy(nameBytes, 0, record, head.length + 2, nameBytes.length);
        }
        return record;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
