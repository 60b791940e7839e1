/*
 * Exercises the QNBleApi calls that work without a scale connection: building users, turning
 * app-supplied BLE frames into data-listener events through a protocol handler, log delivery, unit
 * conversion, and the notification and server-data calls. setUp marks the SDK ready, so every call
 * passes its init check without a licence. Result codes collect in order in codes. refused asserts
 * a null result together with the most recent code, so each refusal is checked against the call
 * just made.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.testing.TestHost;
import com.qn.device.constant.CheckStatus;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNBleProtocolDelegate;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The QNBleApi jobs that need no scale connection, run behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class QNBleApiJobsTest {

    private static final Date BIRTHDAY = new Date(631152000000L); // 1990-01-01
    private QNBleApi api;
    private final List<Integer> codes = new ArrayList<>();
    private final QNResultCallback cb = (code, msg) -> codes.add(code);

    @Before
    public void setUp() {
        Context context = TestHost.bluetoothPhone();
        api = QNBleApi.getInstance(context);
        QNBleApi.sdkReady = true;
    }

    private int last() {
        // The most recent code; throws if no call has reported yet.
        return codes.get(codes.size() - 1);
    }

    /**
     * Keeps only unsteady weights, which is enough to see which listener the handler reaches; all
     * other events are dropped.
     */
    private static class WeightListener implements QNScaleDataListener {
        final List<Double> weights = new ArrayList<>();

        public void onGetUnsteadyWeight(QNBleDevice device, double weight) {
            weights.add(weight);
        }
        public void onGetScaleData(QNBleDevice device, QNScaleData data) { }
        public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> list) { }
        public void onGetElectric(QNBleDevice device, int electric) { }
        public void onScaleStateChange(QNBleDevice device, int status) { }
        public void onScaleEventChange(QNBleDevice device, int scaleEvent) { }
    }

    private void refused(Object result, CheckStatus status) {
        assertNull(result);
        assertEquals(status.getCode(), last());
    }

    private QNUser user() {
        return api.buildUser("u1", 175, "male", BIRTHDAY, cb);
    }

    @Test
    public void buildUserGivesAUserThroughEveryOverload() {
        QNIndicateConfig indicate = new QNIndicateConfig();
        indicate.setShowBmi(true);
        // Full overload: athlete type 1, shape and goal both set, then a 0.5 value, user index 3,
        // user key 1234 and the indicate config.
        QNUser full = api.buildUser("u1", 168, "female", BIRTHDAY, 1, UserShape.SHAPE_SLIM,
                UserGoal.GOAL_LOSE_FAT, 0.5, 3, 1234, indicate, cb);
        // The user reaches the scale side with what the scale needs.
        com.dravanex.scale.model.BleUser bleUser = full.toBleUser(full);
        assertEquals(0, bleUser.getGender());
        assertEquals(168, bleUser.getHeight());
        assertEquals(3, bleUser.getUserIndex());
        assertEquals(1234, bleUser.getUserKey());
        assertTrue(bleUser.getIndicateConfig().isShowBmi());
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, cb));
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, 1, cb));
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, UserShape.SHAPE_STRONG, UserGoal.GOAL_GAIN_MUSCLE, cb));
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, 0, UserShape.SHAPE_NORMAL, UserGoal.GOAL_STAY_HEALTHY, cb));
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 1.5, cb));
        assertNotNull(api.buildUser("u1", 175, "male", BIRTHDAY, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 1, 1, cb));
        // Seven builds give seven codes, all OK: each buildUser reports once on success.
        assertEquals(7, codes.size());
        for (int code : codes) {
            assertEquals(CheckStatus.OK.getCode(), code);
        }
    }

    @Test
    public void buildUserRefusesBadInput() {
        // One day ahead of now, so this birthday lies in the future.
        Date future = new Date(System.currentTimeMillis() + 86400000L);
        UserShape n = UserShape.SHAPE_NONE;
        UserGoal g = UserGoal.GOAL_NONE;
        // An unknown gender string and null are both refused with ERROR_USER_GENDER.
        refused(api.buildUser("u", 170, "other", BIRTHDAY, cb), CheckStatus.ERROR_USER_GENDER);
        refused(api.buildUser("u", 170, null, BIRTHDAY, cb), CheckStatus.ERROR_USER_GENDER);
        refused(api.buildUser(null, 170, "male", BIRTHDAY, cb), CheckStatus.ERROR_USER_ID_EMPTY);
        refused(api.buildUser("u", 170, "male", null, cb), CheckStatus.ERROR_USER_BIRTHDAY);
        refused(api.buildUser("u", 170, "male", future, cb), CheckStatus.ERROR_USER_BIRTHDAY);
        // Athlete type 2 is refused; 0 and 1 pass in the test above.
        refused(api.buildUser("u", 170, "male", BIRTHDAY, 2, cb), CheckStatus.ERROR_USER_ATHLETE_TYPE);
        // Shape and goal must be set together: a shape without a goal and a goal without a shape
        // are both refused.
        refused(api.buildUser("u", 170, "male", BIRTHDAY, UserShape.SHAPE_SLIM, g, cb), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE);
        refused(api.buildUser("u", 170, "male", BIRTHDAY, n, UserGoal.GOAL_LOSE_FAT, cb), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE);
        // A null shape, a negative double argument and a negative value in either of the last two
        // int arguments are all illegal arguments.
        refused(api.buildUser("u", 170, "male", BIRTHDAY, 0, null, g, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        refused(api.buildUser("u", 170, "male", BIRTHDAY, 0, n, g, -0.1, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        refused(api.buildUser("u", 170, "male", BIRTHDAY, 0, n, g, 0, -1, 0, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        refused(api.buildUser("u", 170, "male", BIRTHDAY, 0, n, g, 0, 0, -1, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
    }

    @Test
    public void protocolHandlerTurnsTheAppsBleDataIntoListenerEvents() {
        WeightListener listener = new WeightListener();
        List<byte[]> written = new ArrayList<>();
        List<String> writtenTo = new ArrayList<>();
        // A listener set before is replaced, not joined.
        WeightListener replaced = new WeightListener();
        api.setDataListener(replaced);
        // The second set wins: only this listener receives the weight below.
        api.setDataListener(listener);
        // Unit 2 is lb, as the conversion test shows; the handler echoes it in the unit config
        // frame.
        api.getConfig().setUnit(2);
        QNBleDevice device = api.buildFlutterDevice("F0:FE:6B:00:00:01", "0000");
        // The delegate stands in for the app's own BLE stack: writes are captured with their
        // service/characteristic pair, and reads are ignored.
        QNBleProtocolHandler handler = api.buildProtocolHandler(device, user(), new QNBleProtocolDelegate() {
            public void writeCharacteristicValue(String service, String characteristic, byte[] data) {
                writtenTo.add(service + "/" + characteristic);
                written.add(data);
            }
            public void readCharacteristic(String service, String characteristic) { }
        }, cb);
        assertNotNull(handler);
        assertEquals(CheckStatus.OK.getCode(), last());

        String service = BleConst.UUID_IBT_SERVICES.toString();
        String read = BleConst.UUID_IBT_READ.toString();
        // The scale's configuration frame (0x12): the SDK answers with the unit config (0x13) in lb.
        handler.onGetBleData(service, read, new byte[]{0x12, 0x0f, (byte) 0xff, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0x33});
        assertEquals(1, written.size());
        assertEquals(service + "/" + BleConst.UUID_IBT_WRITE, writtenTo.get(0));
        assertEquals(0x13, written.get(0)[0]);
        // Byte 3 of the reply holds the configured unit, 2 for lb.
        assertEquals(2, written.get(0)[3]);
        // A live weight frame (0x10) of 70.00 kg reaches the app's data listener.
        handler.onGetBleData(service, read, new byte[]{0x10, 0x0a, (byte) 0xff, 0x1b, 0x58, 0, 0, 0, 0, (byte) 0x9e});
        // The weight is checked after idle, which runs work posted to the main looper.
        TestHost.idle();
        assertEquals(List.of(70.0), listener.weights);
        assertEquals(List.of(), replaced.weights);
    }

    @Test
    public void protocolHandlerRefusals() {
        QNBleProtocolDelegate delegate = new QNBleProtocolDelegate() {
            public void writeCharacteristicValue(String s, String c, byte[] d) { }
            public void readCharacteristic(String s, String c) { }
        };
        QNBleDevice device = api.buildFlutterDevice("F0:FE:6B:00:00:01", "0000");
        QNUser user = user();
        // Clears the OK code from buildUser so that only refusal codes remain.
        codes.clear();
        // No data listener set yet.
        refused(api.buildProtocolHandler(device, user, delegate, cb), CheckStatus.ERROR_MISS_DATA_LISTENER);
        api.setDataListener(new WeightListener());
        refused(api.buildProtocolHandler(null, user, delegate, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        // An empty address makes the device an illegal argument.
        refused(api.buildProtocolHandler(api.buildFlutterDevice("", "0000"), user, delegate, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        refused(api.buildProtocolHandler(device, null, delegate, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        refused(api.buildProtocolHandler(device, user, null, cb), CheckStatus.ERROR_ILLEGAL_ARGUMENT);
        // create skips buildUser's checks, so the handler build itself refuses the bad gender and,
        // below, the shape without a goal.
        QNUser badGender = new QNUser().create("u", 170, "x", BIRTHDAY, 0, UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
        refused(api.buildProtocolHandler(device, badGender, delegate, cb), CheckStatus.ERROR_USER_GENDER);
        QNUser noAlgorithm = new QNUser().create("u", 170, "male", BIRTHDAY, 0, UserShape.SHAPE_SLIM, UserGoal.GOAL_NONE, 0, 0, 0, null);
        refused(api.buildProtocolHandler(device, noAlgorithm, delegate, cb), CheckStatus.ERROR_USER_SHAPE_GOAL_TYPE);
    }

    @Test
    public void logListenerReceivesTheSdksLogLines() {
        List<String> lines = new ArrayList<>();
        // The SDK's log lines go to the listener; building a user logs a line containing its id.
        api.setLogListener(lines::add);
        user();
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains("u1")));
        // Null removes the listener, after which log lines reach nothing.
        api.setLogListener(null);
        lines.clear();
        user();
        assertTrue(lines.isEmpty());
    }

    @Test
    public void configAndWeightConversion() {
        assertNotNull(api.getConfig());
        // Units 0 and 1 both print kilograms; 2 gives 70 × 2.2046 ≈ 154.3 lb; 4 doubles to 140.0
        // jin; 8 splits 154.3 lb into 11 st (154 lb) and 0.3 lb; 16 gives 154.3 / 14 ≈ 11.0 st.
        assertEquals("70.0kg", api.convertWeightWithTargetUnit(70, 0));
        assertEquals("70.0kg", api.convertWeightWithTargetUnit(70, 1));
        assertEquals("154.3lb", api.convertWeightWithTargetUnit(70, 2));
        assertEquals("140.0jin", api.convertWeightWithTargetUnit(70, 4));
        assertEquals("11st:0.3lb", api.convertWeightWithTargetUnit(70, 8));
        assertEquals("11.0st", api.convertWeightWithTargetUnit(70, 16));
    }

    @Test
    public void notificationInfoAndServerDataOnceReady() {
        // Accepted once the SDK is ready, unlike the refusal before init.
        api.setNotificationInfo("title", "content", cb);
        assertEquals(CheckStatus.OK.getCode(), last());
        // Server data that does not decrypt gives no scale data.
        assertNull(api.generateScaleData(user(), "0000", 70, 500, 450, 0, "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwd", new Date()));
        // A null string is handled the same way, giving null rather than a result.
        assertNull(api.generateScaleData(user(), "0000", 70, 500, 450, 0, null, new Date()));
    }
}
