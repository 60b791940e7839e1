/*
 * Turns notifications from a Bluetooth body-composition scale into weight and body-composition
 * results, and runs the scale's Wi-Fi provisioning exchange. decode routes each notification by
 * characteristic UUID. A feature bitmap sets the support flags. Each weight packet marks whether
 * the next composition record is stored history or the live measurement. Composition packets queue
 * until enough have arrived for decodeMeasureData. Other UUIDs go to decodeData, where each scale
 * reply triggers the next provisioning command. sendWIFIInfo cuts the name, password and URLs into
 * pieces that buildWIFICmd and buildServerCmd send one per reply, tracked by the shared counters
 * mNum and serverNum.
 */
package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Base64;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.DoubleWspDecoderAdapter;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDefinedDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.utils.WspUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Per-connection state lives in the fields below and is read and written across separate
 * notifications, so the order in which the scale sends packets matters; mHandler, mUser, mScale,
 * mBleState and changeMeasureState are inherited from MeasureDecoder.
 */
public class WspDoubleDecoderImpl extends MeasureDecoder implements WspDecoder, DoubleWspDecoderAdapter {

    private static final String TAG = "WspDoubleDecoderImpl";
    /**
     * Receives every decoded result, error code and outgoing command; this class hands command
     * bytes to onWriteWIFIData rather than writing to the Bluetooth link itself.
     */
    private WSPDecoderCallBack mCallback;

    private ScaleInfo mScaleInfo;
    private BleScale mBleScale;

    //比例因子 weightRatio  heightRatio  massRatio
    private int weightRatio = 4;
    private int heightRatio = 0;
    /**
     * massRatio goes through WspUtils.transWeightKGRatio to scale muscle mass, lean mass and bone
     * in decodeMeasureData, as weightRatio does for weight; neither value is reassigned in this
     * class.
     */
    private int massRatio = 4;

    /**
     * Feature flags, each 0 or 1. These defaults hold until the 0x2A9B feature reply overwrites
     * every one of them from its bitmap; they are multiplied into cmdLenght as field sizes.
     */
    private int isSupportTime = 1;
    private int isSupportMultiUser = 1;
    private int isSupportBMR = 1;
    private int isSupportMuscleRate = 1;
    private int isSupportMuscleMass = 1;
    private int isSupportLBM = 1;
    private int isSupportSoftLeanMass = 0;
    private int isSupportWater = 1;
    private int isSupportResistance = 1;
    private int isSupportWeight = 0;
    private int isSupportHeight = 0;
    private int isSupportBone = 1;
    private int isSupportVisfat = 1;
    private int isSupportSubfat = 1;
    private int isSupportProtein = 1;
    private int isSupportBodyAge = 1;
    private int isSupportHeartRate = 1;
    private int isSupportScore = 1;
    private int isSupportAMR = 0;
    private int isSupportBodyShape = 1;
    private int isSupportHeartIndex = 1;


    /**
     * Target of the live measurement: a final, non-stored weight packet creates both, and the
     * composition record that follows fills in the rest, so the weight packet must come first.
     */
    private BleUser measureUser;
    private BleScaleData measureScaleData;

    /**
     * True when bit 5 of the last weight packet's flag byte is clear; such packets only report a
     * running weight.
     */
    private boolean isRealTimeData = false;

    /**
     * Bit 4 of the last weight packet's flag byte; it stays as set until the next weight packet
     * and decides whether decodeMeasureData fills the stored-history objects or the live ones.
     */
    private boolean isStoreData = false;

    private int cmdLenght;


    /**
     * Kept across packets: both change only when a weight packet has more than 17 bytes, and
     * leftWeight also keeps its old value when the raw field is 255.
     */
    private boolean isPregnantWoman = false;
    private double leftWeight = 0;

    //设备单位是否支持单位
    private boolean isSupportKG = false;
    private boolean isSupportLB = false;
    private boolean isSupportStAndLb = false;
    private boolean isSupportJIN = false;
    private boolean isSupportST = false;

    /**
     * Name and password pieces built by sendWIFIInfo; mNum counts the pieces of the current list
     * already sent and is reset to 0 before each list starts, so the name and the password go one
     * after the other.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    private int mNum;
    /**
     * Number of times the start command may still be sent. The 0x61 reply and each sendWIFIInfo
     * reset it to 3.
     */
    private int intervalNum = 3;
    /**
     * Gap between start-command sends. With intervalNum at 3 and no 0x61 reply, the runnable sends
     * at 0, 2000 and 4000 ms and reports 1242 on its run at 6000 ms.
     */
    private static final long INTERVAL_MILLS = 2000;

    /**
     * URL pieces and the key kept by sendWIFIInfo for the server stage; serverNum counts the sent
     * pieces of whichever URL list is in progress and is reset to 0 before each list.
     */
    private ArrayList<byte[]> serverUrlList;
    private ArrayList<byte[]> fotalUrlList;
    private String encryptionKey;
    private int serverNum = 0;

    /**
     * Stored-history records: a stored weight packet creates storeScaleData and storeUser, each
     * following composition record appends a bean to storeList, and the first live composition
     * record hands the list to onGetStoreData and empties it.
     */
    private BleScaleData storeScaleData;
    private BleUser storeUser;
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    //主体数据和阻抗数据来用的队列，保证拿到的数据完整
    private ConcurrentLinkedQueue<byte[]> bodyDatas = new ConcurrentLinkedQueue<>();
    /**
     * Base64 SSID pieces from 0x56 packets, held until a packet whose current index equals its
     * total.
     */
    private ConcurrentLinkedQueue<byte[]> ssidList = new ConcurrentLinkedQueue<>();

    /**
     * Each run sends start command 96 (0x60) with the number of name pieces, counts down
     * intervalNum and reschedules itself; only the 0x61 reply in decodeData removes it.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            // Budget spent: report 1242, move to state 21 and stop without rescheduling.
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                mCallback.getWifiException(1242);
                changeMeasureState(21);
                return;
            }
            // Each resend restarts the name pieces from index 0.
            mNum = 0;
            byte[] receiveCmd = CmdBuilder.buildCmd(96, mWIFINameList.size());
            mCallback.onWriteWIFIData(receiveCmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };


    /**
     * Returns the field itself, not a copy, so the caller sees later appends and the clear done
     * when a live record arrives.
     */
    public List<ScaleMeasuredBean> getStoreList() {
        return storeList;
    }

    /**
     * Takes the category from the scanned scale and the unit from the ScaleConfigManager
     * singleton's current config; the feature flags keep their defaults until the feature reply.
     */
    public WspDoubleDecoderImpl(BleScale scale, BleUser user, WSPDecoderCallBack callback) {
        super(scale, user, callback);
        mCallback = callback;
        mScale = scale;//扫描到的秤

        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(scale.getScaleCategory());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(config.getScaleUnit());

    }

    /**
     * Routes one notification by comparing the lowercase full UUID string with the Bluetooth SIG
     * codes 0x2A9B (feature), 0x2A9D (weight), 0x2A9C (composition), 0x2A9F (user control point)
     * and 0x2A25 (serial number); any other UUID goes to decodeData. A null value is ignored.
     * originUserIndex is only echoed in the user-visit reply and passed on to decodeData.
     */
    @Override
    public void decode(BluetoothGattCharacteristic characteristic, int originUserIndex) {
        byte[] data = characteristic.getValue();
        if (data == null) {
            return;
        }
        if (characteristic.getUuid().toString().equals("00002a9b-0000-1000-8000-00805f9b34fb")) {
            //秤属性
            if (data.length < 4) {
                return;
            }
            // The first four bytes are combined with data[3] passed first; bits 0 to 10 and 18 to
            // 27 are read as single flags, and bits 11 to 17 are skipped.
            long bodyStatus = ConvertUtils.bytes2Long(data[3], data[2], data[1], data[0]);
            isSupportTime = (int) (bodyStatus & 0x01);
            isSupportMultiUser = (int) ((bodyStatus >> 1) & 0x01);
            isSupportBMR = (int) ((bodyStatus >> 2) & 0x01);
            isSupportMuscleRate = (int) ((bodyStatus >> 3) & 0x01);
            isSupportMuscleMass = (int) ((bodyStatus >> 4) & 0x01);
            isSupportLBM = (int) ((bodyStatus >> 5) & 0x01);
            isSupportSoftLeanMass = (int) ((bodyStatus >> 6) & 0x01);
            isSupportWater = (int) ((bodyStatus >> 7) & 0x01);
            isSupportResistance = (int) ((bodyStatus >> 8) & 0x01);
            isSupportWeight = (int) ((bodyStatus >> 9) & 0x01);
            isSupportHeight = (int) ((bodyStatus >> 10) & 0x01);
            isSupportBone = (int) ((bodyStatus >> 18) & 0x01);
            isSupportVisfat = (int) ((bodyStatus >> 19) & 0x01);
            isSupportSubfat = (int) ((bodyStatus >> 20) & 0x01);
            isSupportProtein = (int) ((bodyStatus >> 21) & 0x01);
            isSupportBodyAge = (int) ((bodyStatus >> 22) & 0x01);
            isSupportHeartRate = (int) ((bodyStatus >> 23) & 0x01);
            isSupportScore = (int) ((bodyStatus >> 24) & 0x01);
            isSupportAMR = (int) ((bodyStatus >> 25) & 0x01);
            isSupportBodyShape = (int) ((bodyStatus >> 26) & 0x01);
            isSupportHeartIndex = (int) ((bodyStatus >> 27) & 0x01);


            // Sum of the field sizes for the flags that are set. With every flag in the sum set to
            // 1: 4 + 7 + 1 + 2 + 2 + 2 + 2 + 2 + 4 + 2 + 1 + 2 + 2 + 1 + 1 + 2 + 1 + 1 = 39, the
            // same minimum that decodeMeasureData requires of a joined record.
            cmdLenght = 4 + isSupportTime * 7 + isSupportMultiUser * 1 + isSupportBMR * 2 + isSupportMuscleRate * 2
                    + isSupportMuscleMass * 2 + isSupportLBM * 2 + isSupportWater * 2 + isSupportResistance * 4
                    + isSupportBone * 2 + isSupportVisfat * 1 + isSupportSubfat * 2 + isSupportProtein * 2 + isSupportBodyAge * 1
                    + isSupportHeartRate * 1 + isSupportScore * 2 + isSupportBodyShape * 1 + isSupportHeartIndex * 1;

            QNLogUtils.logAndWrite(TAG, "人体成分支持属性回复结果=" + ConvertUtils.bytesToHexStr(data));

            // With the features known, ask the callback to read the weight and composition
            // characteristics, then enter the start-measure state.
            mCallback.readWeightData();
            mCallback.readBodyData();

            changeMeasureState(DecoderConst.STATE_START_MEASURE);
        } else if (characteristic.getUuid().toString().equals("00002a9d-0000-1000-8000-00805f9b34fb")) {
            //体重数据
            if (data.length < 3) {
                return;
            }
            // Flag byte: bit 4 marks stored history, bit 5 is clear for a running weight, bit 6
            // means a fat measurement is starting and bit 7 means heart rate is starting. Three
            // bytes are enough for these early cases.
            int flag = data[0];
            isStoreData = ((flag >> 4) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否是存储数据：" + isStoreData);
            isRealTimeData = ((flag >> 5) & 0x01) == 0;
            QNLogUtils.logAndWrite(TAG, "是否是实时数据：" + isRealTimeData);
            boolean isStartMeasureFat = ((flag >> 6) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否启动测脂：" + isStartMeasureFat);
            boolean isStartMeasureHeart = ((flag >> 7) & 0x01) == 1;
            QNLogUtils.logAndWrite(TAG, "是否启动心率：" + isStartMeasureHeart);

            // Weight is bytes 1 and 2 (data[2] passed first) scaled by the ratio; if the ratio
            // comes back as 0, the weight stays 0 and is still reported below.
            double weight = 0f;
            double realWeightRatio = WspUtils.transWeightKGRatio(weightRatio);
            if (realWeightRatio != 0) {
                weight = WspUtils.decodeWeight(ConvertUtils.bytes2Int(data[2], data[1]), realWeightRatio);
            } else {
                QNLogUtils.logAndWrite(TAG, "KG体重分辨率错误，realWeightRatio=" + realWeightRatio + "，weightRatio" + weightRatio);
            }

            // A fat start reports the current weight as stable and returns, so this packet does
            // not clear bodyDatas.
            if (isStartMeasureFat) {
                mCallback.getStableWeightData(weight);
                changeMeasureState(DecoderConst.STATE_BODYFAT);

                return;
            }

            // A heart-rate start only changes the state and returns; no weight is reported and
            // bodyDatas is kept.
            if (isStartMeasureHeart) {
                changeMeasureState(DecoderConst.STATE_HEART_RATE);

                return;
            }

            // Packets of 3 to 12 bytes end here after the flag handling; the copy has the same
            // length as the packet.
            byte[] realDatas = new byte[data.length];
            if (realDatas.length < 13) {
                return;
            }
            System.arraycopy(data, 0, realDatas, 0, data.length);

            // Bytes 15 to 17 exist only from 18 bytes up. Bit 0 of byte 15 is the pregnancy flag.
            // Bytes 16 and 17 give the left weight in tenths, so raw 523 becomes 52.3, while raw
            // 255 leaves the previous value in place.
            if (realDatas.length > 17) {
                isPregnantWoman = (realDatas[15] & 0x01) == 1;
                int rawLeftWeight = ConvertUtils.bytes2Int(realDatas[17], realDatas[16]);
                QNLogUtils.logAndWrite(TAG, "左重量为：" + rawLeftWeight);
                if (rawLeftWeight != 255) { // 255为不支持
                    leftWeight = rawLeftWeight * 0.1;
                }
            }
            QNLogUtils.logAndWrite(TAG, "isPregnantWoman=" + isPregnantWoman + ",leftWeight=" + leftWeight);

            // A running weight only updates the state and reports the value; no data object is
            // built, and the earlier stored or live objects remain.
            if (isRealTimeData) {
                changeMeasureState(DecoderConst.STATE_REAL_TIME);
                mCallback.onGetRealTimeWeight(weight, isPregnantWoman, leftWeight);
            } else {
                // BMI is bytes 11 and 12 in tenths. The time is a two-byte year in bytes 3 and 4,
                // then month, day, hour, minute and second, with the month shifted to Calendar's
                // 0-based form. Fields not set, such as milliseconds, keep the current clock's
                // value.
                double bmi = ConvertUtils.bytes2Int(realDatas[12], realDatas[11]) * 0.1;
                int newYear = ConvertUtils.bytes2Int(realDatas[4], realDatas[3]);
                int month = realDatas[5];
                int day = realDatas[6];
                int hours = realDatas[7];
                int minutes = realDatas[8];
                int seconds = realDatas[9];
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, newYear);
                calendar.set(Calendar.MONTH, month - 1);//month
                calendar.set(Calendar.DATE, day);
                calendar.set(Calendar.HOUR_OF_DAY, hours);
                calendar.set(Calendar.MINUTE, minutes);
                calendar.set(Calendar.SECOND, seconds);
                // The zone and daylight offsets are added, so in a UTC+8 zone a scale time of
                // 10:00 becomes 18:00; a result later than now is replaced by now.
                int zone = calendar.get(Calendar.ZONE_OFFSET);
                int dst = calendar.get(Calendar.DST_OFFSET);
                calendar.add(Calendar.MILLISECOND, zone + dst);

                // Byte 10 is read unsigned, so 0xFF gives 255 rather than -1.
                int userIndex = realDatas[10] & 0x0ff;
                long currentTime = System.currentTimeMillis();
                Date measureTime;
                if (calendar.getTimeInMillis() > currentTime) {
                    measureTime = new Date(currentTime);
                } else {
                    measureTime = calendar.getTime();
                }

                // Stored record: build fresh stored objects with the base class helpers and set
                // the scale's time; nothing is reported until the composition record arrives.
                if (isStoreData) {
                    storeScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    storeUser = buildUser();
                    storeScaleData.setBmi(bmi);
                    storeScaleData.setPregnantWoman(isPregnantWoman);
                    storeScaleData.setLeftWeight(leftWeight);
                    storeScaleData.setMeasureTime(measureTime);
                    storeUser.setUserIndex(userIndex);


                } else {
                    // Live final weight: build fresh live objects and report the weight as stable
                    // right away.
                    measureScaleData = buildData(weight, Calendar.getInstance().getTime(), 0, 0, true);
                    measureUser = buildUser();
                    measureScaleData.setBmi(bmi);
                    measureScaleData.setPregnantWoman(isPregnantWoman);
                    measureScaleData.setLeftWeight(leftWeight);
                    measureScaleData.setMeasureTime(measureTime);
                    measureUser.setUserIndex(userIndex);
                    if (!isStartMeasureFat) {//测脂不回调稳定体重
                        mCallback.getStableWeightData(weight);
                    }
                }
            }

            QNLogUtils.logAndWrite(TAG, "体重返回数据：" + ConvertUtils.bytesToHexStr(data));
            //清除之前的数据
            QNLogUtils.logAndWrite(TAG, "清除bodyDatas数据");
            bodyDatas.clear();

        } else if (characteristic.getUuid().toString().equals("00002a9c-0000-1000-8000-00805f9b34fb")) {
            //人体成分
            bodyDatas.offer(data);
            QNLogUtils.logAndWrite(TAG, "人体成分返回数据：" + ConvertUtils.bytesToHexStr(data) + "---数据包数---" + bodyDatas.size());
            if (mScale.isSupportWSPEight()) {
                if (bodyDatas.size() == 3) {
                    byte[] data1 = bodyDatas.poll();
                    byte[] data2 = bodyDatas.poll();
                    byte[] data3 = bodyDatas.poll();
                    byte[] realDatas = new byte[data1.length + data2.length + data3.length];
                    System.arraycopy(data1, 0, realDatas, 0, data1.length);
                    System.arraycopy(data2, 0, realDatas, data1.length, data2.length);
                    System.arraycopy(data3, 0, realDatas, data1.length + data2.length, data3.length);
                    if (realDatas.length < 59) {
                        return;
                    }
                    //已经接收到全部数据
                    decodeMeasureData(realDatas, true);
                }
            } else {
                if (bodyDatas.size() == 2) {
                    byte[] data1 = bodyDatas.poll();
                    byte[] data2 = bodyDatas.poll();
                    byte[] realDatas = new byte[data1.length + data2.length];
                    System.arraycopy(data1, 0, realDatas, 0, data1.length);
                    System.arraycopy(data2, 0, realDatas, data1.length, data2.length);
                    if (realDatas.length < 39) {
                        return;
                    }
                    decodeMeasureData(realDatas, false);
                }
            }
        } else if (characteristic.getUuid().toString().equals("00002a9f-0000-1000-8000-00805f9b34fb")) {
            //用户控制点
            if (data.length < 3) {
                return;
            }
            // Response code 0x20, followed by the request code in byte 1 and the result in byte 2.
            if (data[0] == 0x20) {
                // Register reply: success needs result 1 and a fourth byte holding the index. That
                // index is written into mUser and sync is flagged before the callback is asked to
                // visit that user. Any other result is reported as a failure carrying only the
                // user id.
                if (data[1] == 0x01) {
                    // 用户注册回复
                    UserRegisterResult userRegisterResult = new UserRegisterResult();
                    boolean isSuccess = data[2] == 0x01 && data.length > 3;
                    userRegisterResult.setSuccess(isSuccess);
                    if (isSuccess) {
                        userRegisterResult.setUserIndex(data[3] & 0xff);
                        userRegisterResult.setUserId(mUser.getUserId());
                        mUser.setUserIndex(data[3] & 0xff);
                        mUser.setNeedSyncUserInfo(true);
                        mCallback.visitUser();
                        QNLogUtils.logAndWrite(TAG, "注册用户成功,userIndex=" + (data[3] & 0xff));
                    } else {
                        userRegisterResult.setUserId(mUser.getUserId());
                        QNLogUtils.logAndWrite(TAG, "注册用户失败，超过秤端最大用户");
                    }
                    mCallback.getUserRegisterResult(userRegisterResult);

                } else if (data[1] == 0x02) {
                    // 用户访问回复
                    UserVisitResult userQueryResult = new UserVisitResult();
                    // The visit result carries the caller's originUserIndex, not an index taken
                    // from the packet.
                    userQueryResult.setUserIndex(originUserIndex);
                    userQueryResult.setVisitResult(data[2] & 0xff);
                    mCallback.getUserVisitResult(userQueryResult);
                    QNLogUtils.logAndWrite(TAG, "用户(" + originUserIndex + ")访问结果：" + (data[2] & 0xff) + "，1-访问成功 4-访问失败(UserIndex 错误）5-访问失败（Key错误)");
                }
            }
        } else if (characteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb")) {
            //SN设备序列号
            String sn = ConvertUtils.asciiToStr(data);
            // The serial number arrives as ASCII text and is passed on whole.
            QNLogUtils.logAndWrite(TAG, "读取的SN=" + sn);
            mCallback.getSNString(sn);
        } else {
            //自定义协议
            decodeData(data, originUserIndex);
        }
    }


    /**
     * Decodes a joined composition record and fills either the store object or the live object,
     * depending on the last weight packet. Expects at least 39 bytes. Field offsets are fixed and
     * do not change with the feature bits.
     */
    private void decodeMeasureData(byte[] realDatas, boolean isEightWsp) {
        // Offsets 2 to 38 are fixed. Body fat, muscle, water, subcutaneous fat, protein and score
        // are in tenths; BMR is raw; muscle mass, lean mass and bone use the mass ratio.
        double realMassRaitio = WspUtils.transWeightKGRatio(massRatio);
        double bodyFat = ConvertUtils.bytes2Int(realDatas[3], realDatas[2]) * 0.1;
        // Timestamp from bytes 4 to 10, shifted by the zone offsets and capped at now exactly as
        // in the weight packet; a capped time is logged.
        int year = ConvertUtils.bytes2Int(realDatas[5], realDatas[4]);
        int month = realDatas[6];
        int day = realDatas[7];
        int hours = realDatas[8];
        int minutes = realDatas[9];
        int seconds = realDatas[10];
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        int zone = calendar.get(Calendar.ZONE_OFFSET);
        int dst = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, zone + dst);

        long currentTime = System.currentTimeMillis();
        Date measureTime;
        if (calendar.getTimeInMillis() > currentTime) {
            measureTime = new Date(currentTime);
            QNLogUtils.logAndWrite(TAG, "秤返回的异常时间戳：" + calendar.getTime().toString());
        } else {
            measureTime = calendar.getTime();
        }
        QNLogUtils.logAndWrite(TAG, "收到数据时间戳:", measureTime.getTime());
        int bmr = ConvertUtils.bytes2Int(realDatas[13], realDatas[12]);
        double muscle = ConvertUtils.bytes2Int(realDatas[15], realDatas[14]) * 0.1;
        double muscleMass = ConvertUtils.bytes2Int(realDatas[17], realDatas[16]) * realMassRaitio;
        double lbm = ConvertUtils.bytes2Int(realDatas[19], realDatas[18]) * realMassRaitio;
        double water = ConvertUtils.bytes2Int(realDatas[21], realDatas[20]) * 0.1;
        int resistance50;
        int resistance500;
        // Resistance-disrupt scales send two values that are mixed back here: resistance50 = 3 ×
        // resistance1000 − 1.5 × resistance120 and resistance500 = 1.5 × resistance120 −
        // resistance1000, rounded half up. With 401 and 500: 1500 − 601.5 = 898.5 becomes 899, and
        // 601.5 − 500 = 101.5 becomes 102.
        if (mScale.isResistanceDisrupt()) {
            int resistance120 = ConvertUtils.bytes2Int(realDatas[23], realDatas[22]);
            int resistance1000 = ConvertUtils.bytes2Int(realDatas[25], realDatas[24]);
            QNLogUtils.logAndWrite(TAG, " 收到阻抗resistance50=" + resistance120 + ",resistance500=" + resistance1000);
            // String.valueOf gives BigDecimal the double's printed form, so a half such as 898.5
            // rounds up as written.
            resistance50 = new BigDecimal(String.valueOf(resistance1000 * 3 - resistance120 * 1.5)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            resistance500 = new BigDecimal(String.valueOf(resistance120 * 1.5 - resistance1000)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        } else {
            resistance50 = ConvertUtils.bytes2Int(realDatas[23], realDatas[22]);
            resistance500 = ConvertUtils.bytes2Int(realDatas[25], realDatas[24]);
        }

        QNLogUtils.logAndWrite(TAG, "阻抗是否扰乱:" + mScale.isResistanceDisrupt() + "收到阻抗:resistance50=" + (resistance50) + ",resistance500=" + (resistance500));

        // Single-byte fields are read unsigned; the heart index is one byte in tenths, so 0x4B
        // gives 7.5.
        double bone = ConvertUtils.bytes2Int(realDatas[27], realDatas[26]) * realMassRaitio;
        int visFat = realDatas[28] & 0xff;
        double subFat = ConvertUtils.bytes2Int(realDatas[30], realDatas[29]) * 0.1;
        double protein = ConvertUtils.bytes2Int(realDatas[32], realDatas[31]) * 0.1;
        int bodyAge = realDatas[33] & 0xff;
        int heartRate = realDatas[34] & 0xff;
        double bodyScore = ConvertUtils.bytes2Int(realDatas[36], realDatas[35]) * 0.1;
        int bodyShape = realDatas[37] & 0xff;
        double heartIndex = ((realDatas[38] & 0xff)) * 0.1;

        // isStoreData comes from the last weight packet, so a stored record joins the history list
        // while a live one completes the measurement.
        if (isStoreData) {
            initScaleData(storeScaleData, measureTime, bmr, muscle, muscleMass, lbm, water
                    , resistance50, resistance500,
                    bodyFat, bone, visFat, subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex,
                    mScale.getAlgorithm());

            // Called after initScaleData so that the eight-electrode method replaces the algorithm
            // set there.
            if (isEightWsp) {
                setEightScaleResitance(storeScaleData, realDatas);
            }
            ScaleMeasuredBean bean = buildBean(storeScaleData, storeUser);
            bean.setScaleProtocolType(1);
            storeList.add(bean);
            QNLogUtils.logAndWrite(TAG, "人体成分返回存储数据：" + ConvertUtils.bytesToHexStr(realDatas));
        } else {
            //先将存储清空
            if (!storeList.isEmpty()) {
                // Stored history is handed over first, as a copy, so clearing storeList leaves the
                // callback's list intact.
                ArrayList<ScaleMeasuredBean> dataList = new ArrayList<>();
                dataList.addAll(storeList);
                mCallback.onGetStoreData(dataList);
                storeList.clear();
            }
            initScaleData(measureScaleData, measureTime, bmr, muscle, muscleMass, lbm, water
                    , resistance50, resistance500,
                    bodyFat, bone, visFat, subFat, protein, bodyAge, heartRate, bodyScore, bodyShape, heartIndex,
                    mScale.getAlgorithm());

            if (isEightWsp) {
                setEightScaleResitance(measureScaleData, realDatas);
            }
            ScaleMeasuredBean bean = buildBean(measureScaleData, measureUser);
            bean.setScaleProtocolType(1);
            // Only the first live record reports while the state stays completed; later records
            // still refill measureScaleData but call nothing.
            if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                mCallback.onGetData(bean);
            }
            QNLogUtils.logAndWrite(TAG, "人体成分返回测量数据：" + ConvertUtils.bytesToHexStr(realDatas));
        }
    }

    //其他数据解析
    public void decodeData(byte[] data, int originUserIndex) {
        // Dispatches custom packets on byte 0. Each case reads only the bytes its length check
        // allows; the piece acknowledgements 0x63, 0x67, 0x6b and 0x71 read only byte 0.
        if (data == null || data.length == 0) {
            return;
        }

        switch (data[0]) {
            // Replies to custom 0x20 requests: byte 1 names the request and byte 2 holds the
            // result. Most are only logged, and success is 0 for some requests and 1 for others,
            // as the log texts state.
            case (byte) 0x20:
                if (data.length < 3) {
                    break;
                }
                if (data[1] == (byte) 0x03) {
                    // The unit change is only logged; no field or callback changes.
                    int weightUnit = data[2] & 0xff;
                    QNLogUtils.logAndWrite(TAG, "秤体改变单位数据返回，weightUnit=" + weightUnit);
                } else if (data[1] == (byte) 0x04) {
                    //OTA 升级结果
                    QNLogUtils.logAndWrite(TAG, "OTA 升级结果：" + data[2] + ",0 未执行，1 已执OWs行");
                } else if (data[1] == (byte) 0x05) {
                    //自定义协议删除用户
                    boolean result = data[2] == 0x00;
                    QNLogUtils.logAndWrite(TAG, "自定义协议删除用户，result=" + result);
                    UserDefinedDeleteResult userDeleteResult = new UserDefinedDeleteResult();
                    userDeleteResult.setDeleteSuccess(result);
                    mCallback.getUserDefinedDeleteResult(userDeleteResult);
                } else if (data[1] == (byte) 0x06) {
                    //自定义协议通知秤延迟息屏时间
                    QNLogUtils.logAndWrite(TAG, "自定义协议通知秤延迟息屏时间，result=" + data[2] + ", 0为成功，1为失败");
                } else if (data[1] == (byte) 0x07) {
                    //自定义更新用户测量最新数据
                    QNLogUtils.logAndWrite(TAG, "自定义更新用户测量最新数据，result=" + data[2] + ", 0为成功，1为失败");
                } else if (data[1] == (byte) 0x08) {
                    //自定义 APP 设置秤端位置信息
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端位置信息，result=" + data[2] + ", 0为成功，1为失败");
                    mCallback.getScaleLocationResult(data[2] == 0x00);
                } else if (data[1] == (byte) 0x09) {
                    //自定义 APP 设置秤端用户名
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置秤端用户名，result=" + data[2] + ", 0为成功，1为失败");
                } else if (data[1] == (byte) 0x0a) {
                    // This reply needs a fourth byte for its two-byte value.
                    if (data.length > 3) {
                        QNLogUtils.logAndWrite(TAG, "自定义APP设置/读取秤端控制显示指标，回复的指标为=" + ConvertUtils.bytes2Int(data[3], data[2]));
                    }
                } else if (data[1] == (byte) 0x0e) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP控制固定语音播放，result=" + data[2] + ", 1为成功，0为失败");
                } else if (data[1] == (byte) 0x0f) {
                    QNLogUtils.logAndWrite(TAG, "自定义APP设置用户语音功能，result=" + data[2] + ", 1为成功，0为失败");
                } else if (data[1] == (byte) 0x10) {
                    //设备支持的单位信息回复
                    byte unit = data[2];
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 => " + unit);
                    // These are bits 0 to 4 of byte 2; for example, 0x13 sets KG, LB and ST.
                    isSupportKG = ((unit) & (0x01)) == 1;
                    isSupportLB = ((unit >> 1) & (0x01)) == 1;
                    isSupportStAndLb = ((unit >> 2) & (0x01)) == 1;
                    isSupportJIN = ((unit >> 3) & (0x01)) == 1;
                    isSupportST = ((unit >> 4) & (0x01)) == 1;
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportKG => " + isSupportKG);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportLB => " + isSupportLB);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportStAndLb => " + isSupportStAndLb);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportJIN => " + isSupportJIN);
                    QNLogUtils.logAndWrite(TAG, "app读取设备可支持的单位信息 isSupportST => " + isSupportST);
                    mCallback.onReadWspDeviceInfo(isSupportST);
                }
                break;
            // Wi-Fi scan result. Byte 1 is a signed RSSI. Byte 2 holds the total piece count in
            // its high nibble and this piece's number in its low nibble. The Base64 piece runs
            // from byte 3 up to, but not including, the last byte. Every piece is acknowledged
            // with byte 2.
            case (byte) 0x56:
                if (data.length < 4) {
                    break;
                }
                int rssi = data[1];
                int totalPackage = (data[2] >> 4) & 0x0f;
                int currentPackage = data[2] & 0xf;
                // length - 4 leaves out bytes 0 to 2 and the final byte, so a 4-byte packet yields
                // an empty piece.
                byte[] ssidDatas = new byte[data.length - 4];
                System.arraycopy(data, 3, ssidDatas, 0, ssidDatas.length);
                ssidList.offer(ssidDatas);
                mCallback.writeWifiReply(data[2]);
                // On the last piece the queue must hold exactly the total count. For 0x21 followed
                // by 0x22, two pieces are queued and joined; a lost or stale piece makes the
                // counts differ, and the whole set is dropped.
                if (totalPackage == currentPackage) {
                    StringBuilder s = new StringBuilder();
                    if (ssidList.isEmpty() || ssidList.size() != totalPackage) {
                        ssidList.clear();
                    } else {
                        List<Byte> addDatas = new ArrayList<>();
                        for (int i = 0; i < totalPackage; i++) {
                            byte[] ssidData = ssidList.poll();
                            for (byte ssidDatum : ssidData) {
                                addDatas.add(ssidDatum);
                            }
                        }
                        // Unboxes the joined Byte list back into a byte array for Base64.decode;
                        // the decoded text uses the platform default charset.
                        Byte[] byteData = addDatas.toArray(new Byte[addDatas.size()]);
                        byte[] finalDatas = new byte[byteData.length];
                        for (int i = 0; i < byteData.length; i++) {
                            finalDatas[i] = byteData[i];
                        }
                        s.append(new String(Base64.decode(finalDatas, Base64.NO_WRAP)));
                    }
                    // A dropped set or an empty decode reports nothing; the RSSI comes from the
                    // last piece.
                    if (!TextUtils.isEmpty(s.toString())) {
                        WSPWiFIInfo wiFiInfos = new WSPWiFIInfo();
                        wiFiInfos.setRssi(rssi);
                        wiFiInfos.setWifiName(s.toString());
                        mCallback.onFetchWifiInfo(wiFiInfos);
                        QNLogUtils.logAndWrite(TAG, "收到WiFi信息：" + wiFiInfos);
                    }
                }
                break;
            case (byte) 0x58:
                mCallback.writeWifiScanOver();
                break;
            case (byte) 0x61://启动wifi配网
                // Any 0x61 reply, success or not, stops the start-command retries and refills
                // their budget; on success byte 2 is 1 and the first name piece is sent.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    mCallback.getWifiException(1243);
                    return;
                }
                buildWIFICmd(true);
                break;
            case (byte) 0x63://设置wifi wifi名称返回
                // Acknowledges a name piece and is ignored until one has been sent. When mNum
                // reaches the piece count, the password stage starts with command 100 (0x64) and
                // its piece count; otherwise the next name piece goes out.
                if (mWIFINameList == null || mNum == 0) {
                    return;
                }
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (mWIFISecretList != null) {
                        mNum = 0;
                        byte[] receiveCmd = CmdBuilder.buildCmd(100, mWIFISecretList.size());
                        mCallback.onWriteWIFIData(receiveCmd);
                    } else {
                        changeMeasureState(21);
                        mCallback.getWifiException(1243);
                    }
                } else {
                    buildWIFICmd(true);
                }
                break;
            case (byte) 0x65://设置wifi wifi密钥返回
                // 0x65 answers the password-stage start; on success the first password piece is
                // sent.
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    mCallback.getWifiException(1243);
                    return;
                }
                buildWIFICmd(false);
                break;

            case (byte) 0x67:
                if (mWIFISecretList == null || mNum == 0) {
                    return;
                }
                // With an empty password, buildWIFICmd still sends one payload-free command
                // numbered 1, so mNum becomes 1 against a size of 0 and the greater-than test lets
                // the sequence move on. After the last piece, the server stage starts with command
                // 104 (0x68) and the server piece count.
                if (mNum == mWIFISecretList.size() || mNum > mWIFISecretList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                    byte[] receiveCmd = CmdBuilder.buildCmd(104, serverUrlList.size());
                    mCallback.onWriteWIFIData(receiveCmd);
                    QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                } else {
                    buildWIFICmd(false);
                }

                break;

            case (byte) 0x69:
                // 0x69 answers the server-stage start: failure gives state 31 and 1243, and
                // success sends the first server URL piece.
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                    mCallback.getWifiException(1243);
                    return;
                }
                buildServerCmd(0);
                break;
            case (byte) 0x6b:

                // Each server piece acknowledgement sends the next piece; after the last,
                // serverNum is reset and the OTA stage starts with command 110 (0x6e) and its
                // piece count.
                if (serverUrlList == null || serverNum == 0) {
                    return;
                }
                if (serverNum == serverUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmd(110, fotalUrlList.size());
                    mCallback.onWriteWIFIData(cmd);
                } else {
                    buildServerCmd(0);
                }

                break;
            case (byte) 0x6f:
                // 0x6f answers the OTA-stage start; success sends the first OTA URL piece through
                // the same serverNum counter.
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    mCallback.getWifiException(1243);
                    return;
                }
                buildServerCmd(1);
                break;
            case (byte) 0x71:
                //fotaUrlList
                if (fotalUrlList == null || serverNum == 0) {
                    return;
                }
                // After the last OTA piece, command 114 (0x72) with sub-value 1 carries the
                // encryption key as ASCII values.
                if (serverNum == fotalUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmdOther(114, 0x01, ConvertUtils.bytes2Ints(ConvertUtils.strToAscii(encryptionKey)));
                    mCallback.onWriteWIFIData(cmd);
                } else {
                    buildServerCmd(1);
                }

                break;

            case (byte) 0x73:
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                    mCallback.getWifiException(1243);
                    return;
                }
                // Key accepted: server configuration ends here with state 32; the join result is
                // handled under 0x74.
                changeMeasureState(32);
                QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                break;
            case (byte) 0x74://启动设备连接wifi
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端配网失败");
                    mCallback.getWifiException(1240);
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端配网成功");
                    changeMeasureState(22);
                    mCallback.setWIFISuccess();
                }
                // Whatever the result, command 117 (0x75) with value 1 is written after the result
                // is reported.
                byte[] receiveCmd = CmdBuilder.buildCmd(117, 0x01);
                mCallback.onWriteWIFIData(receiveCmd);
                break;
            case (byte) 0x77:
                //查询WiFi网络连接状态
                if (data.length < 3) {
                    break;
                }
                // The status is passed on as true only when byte 2 is 1.
                if (data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi未连接");
                } else {
                    QNLogUtils.logAndWrite(TAG, "秤端与wifi已连接");
                }
                mCallback.getWIFIConnectStatus(data[2] == 0x01);
                break;
            default:
                break;
        }
    }


    /**
     * Copies the profile fields from mUser into a new object, so each record keeps the values in
     * force at its weight packet; the user index is not copied and is set by the caller from the
     * packet.
     */
    private BleUser buildUser() {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        user.setAlgorithm(mUser.getAlgorithm());
        return user;
    }

    /**
     * Checks the input in this order, each failure setting its own state and returning false: null
     * name (201), name over 32 characters (201), password over 64 ASCII bytes (202), empty server
     * URL (26), empty OTA URL (28), empty key (29). On success it stores the pieces, resets
     * serverNum and intervalNum, enters state 20 and posts the start runnable. A true result means
     * the exchange has begun, not that it worked.
     */
    @Override
    public boolean sendWIFIInfo(WSPWiFIInfo wspWifiInfo) {
        String name = wspWifiInfo.getWifiName();
        String secret = wspWifiInfo.getWifiPassword();
        String serverUrl = wspWifiInfo.getServerUrl();
        String fotaUrl = wspWifiInfo.getFotaUrl();
        String encryptionKey = wspWifiInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + name + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (name == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }
        byte[] secretByte;
        if (TextUtils.isEmpty(secret)) {
            secretByte = new byte[0];
        } else {
            secretByte = ConvertUtils.strToAscii(secret);
        }

        // The name is Base64-encoded before being cut into pieces, so an 8-byte name becomes 12
        // characters; the 32 limit below is checked on the original name's characters.
        final byte[] nameByte = ConvertUtils.strToAscii(Base64.encodeToString(name.getBytes(), Base64.NO_WRAP));
        if (wspWifiInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        }
        if (secretByte.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        }
        if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        }
        if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        }
        if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }
        // An empty password gives an empty list, which later makes buildWIFICmd send a single
        // payload-free command.
        ArrayList<byte[]> nameList = ConvertUtils.splitArray(nameByte, 16, 16);
        ArrayList<byte[]> secretByteList;
        if (secretByte.length > 0) {
            secretByteList = ConvertUtils.splitArray(secretByte, 16, 16);
        } else {
            secretByteList = new ArrayList<>();
        }
        mWIFINameList = nameList;
        mWIFISecretList = secretByteList;
        this.encryptionKey = encryptionKey;
        byte[] serverByte = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlByte = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> serverUrlArrays = ConvertUtils.splitArray(serverByte, 16, 16);
        ArrayList<byte[]> fotaUrlArray = ConvertUtils.splitArray(fotaUrlByte, 16, 16);
        serverUrlList = serverUrlArrays;
        fotalUrlList = fotaUrlArray;
        serverNum = 0;
        intervalNum = 3;
        changeMeasureState(20);
        // Runs the first send on the handler's thread; the runnable then reschedules itself every
        // INTERVAL_MILLS.
        mHandler.post(startWifiRunnable);

        return true;
    }

    /**
     * Sends the piece at index mNum under command 98 (0x62) for the name or 102 (0x66) for the
     * password, numbering it mNum + 1 because mNum is incremented first. If mNum is already past
     * the end, nothing is sent and the sequence waits; a null list also sends nothing.
     */
    private void buildWIFICmd(boolean isName) {
        int headCmd;
        ArrayList<byte[]> list;
        if (isName) {
            headCmd = 98;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            headCmd = 102;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }
        byte[] receiveCmd;
        if (!list.isEmpty()) {
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            byte[] bytes = list.get(mNum);
            int[] values = ConvertUtils.bytes2Ints(bytes);
            mNum++;
            receiveCmd = CmdBuilder.buildCmd(headCmd, mNum, values);
        } else {
            // An empty list still sends one command, numbered 1 and carrying no piece.
            mNum++;
            receiveCmd = CmdBuilder.buildCmd(headCmd, mNum);
        }
        mCallback.onWriteWIFIData(receiveCmd);
    }

    /**
     * Type 0 sends a server URL piece with command 106 (0x6a), and any other type sends an OTA URL
     * piece with 112 (0x70). serverNum is the shared index, incremented before it numbers the
     * command. Unlike buildWIFICmd, an empty or null list sends nothing and the exchange waits.
     */
    private void buildServerCmd(int type) {
        int cmd;
        ArrayList<byte[]> list;
        if (type == 0) {
            cmd = 106;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmd = 112;
            list = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }
        if (serverNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        byte[] urlByte = list.get(serverNum);
        int[] values = ConvertUtils.bytes2Ints(urlByte);
        serverNum += 1;
        byte[] receiveCmd = CmdBuilder.buildCmd(cmd, serverNum, values);
        mCallback.onWriteWIFIData(receiveCmd);
    }

    /**
     * Reads ten segment resistances from bytes 39 to 58, two bytes each in tenths, and leaves the
     * data untouched unless all 59 bytes are present. Setting method 7 last replaces the algorithm
     * written by initScaleData, so this must run after that call.
     */
    private void setEightScaleResitance(BleScaleData bleScaleData, byte[] realDatas) {
        if (realDatas.length < 59) {
            QNLogUtils.logAndWrite(TAG, "八电极收到的数据有误");
            return;
        }
        double ratio = 0.1;
        double resistanceLF20 = ConvertUtils.bytes2Int(realDatas[40], realDatas[39]) * ratio;
        double resistanceLF100 = ConvertUtils.bytes2Int(realDatas[42], realDatas[41]) * ratio;
        double resistanceRF20 = ConvertUtils.bytes2Int(realDatas[44], realDatas[43]) * ratio;
        double resistanceRF100 = ConvertUtils.bytes2Int(realDatas[46], realDatas[45]) * ratio;
        double resistanceLH20 = ConvertUtils.bytes2Int(realDatas[48], realDatas[47]) * ratio;
        double resistanceLH100 = ConvertUtils.bytes2Int(realDatas[50], realDatas[49]) * ratio;
        double resistanceRH20 = ConvertUtils.bytes2Int(realDatas[52], realDatas[51]) * ratio;
        double resistanceRH100 = ConvertUtils.bytes2Int(realDatas[54], realDatas[53]) * ratio;
        double resistanceT20 = ConvertUtils.bytes2Int(realDatas[56], realDatas[55]) * ratio;
        double resistanceT100 = ConvertUtils.bytes2Int(realDatas[58], realDatas[57]) * ratio;
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLF20：" + resistanceLF20);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLF100：" + resistanceLF100);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRF20：" + resistanceRF20);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRF100：" + resistanceRF100);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLH20：" + resistanceLH20);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceLH100：" + resistanceLH100);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRH20：" + resistanceRH20);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceRH100：" + resistanceRH100);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceT20：" + resistanceT20);
        QNLogUtils.logAndWrite(TAG, "八电极节段阻抗 resistanceT100：" + resistanceT100);

        bleScaleData.setResistanceLF20(resistanceLF20);
        bleScaleData.setResistanceLF100(resistanceLF100);
        bleScaleData.setResistanceRF20(resistanceRF20);
        bleScaleData.setResistanceRF100(resistanceRF100);
        bleScaleData.setResistanceLH20(resistanceLH20);
        bleScaleData.setResistanceLH100(resistanceLH100);
        bleScaleData.setResistanceRH20(resistanceRH20);
        bleScaleData.setResistanceRH100(resistanceRH100);
        bleScaleData.setResistanceT20(resistanceT20);
        bleScaleData.setResistanceT100(resistanceT100);
        //此秤须传此参数，表示使用的八电极
        bleScaleData.setMethod(7);
    }

    /**
     * Writes one composition record into an existing data object. The raw resistances always go
     * into the true-resistance fields, while the plain resistance fields are zeroed when body fat
     * is 0.
     */
    private void initScaleData(BleScaleData scaleData, Date measureTime, int bmr, double muscle, double muscleMass, double lbm, double water
            , int resistance50, int resistance500,
                               double bodyFat, double bone, int visFat, double subFat,
                               double protein, int bodyAge, int heartRate, double bodyScore, int bodyShape, double heartIndex,
                               int algorithm) {
        scaleData.setBodyfat(bodyFat);
        scaleData.setMeasureTime(measureTime);
        scaleData.setBmr(bmr);
        scaleData.setMuscle(muscle);
        scaleData.setMuscleMass(muscleMass);
        scaleData.setLbm(lbm);
        scaleData.setWater(water);

        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);

        // Zero body fat zeroes only the reported resistances; the true values set above are kept.
        if (bodyFat == 0) {
            resistance50 = 0;
            resistance500 = 0;
        }

        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);


        scaleData.setBone(bone);
        scaleData.setVisfat(visFat);
        scaleData.setSubfat(subFat);
        scaleData.setProtein(protein);
        scaleData.setBodyAge(bodyAge);
        scaleData.setHeartRate(heartRate);
        scaleData.setScore(bodyScore);
        scaleData.setBodyShape(bodyShape);
        scaleData.setHeartIndex(heartIndex);

        // The algorithm passed in is written last; setEightScaleResitance may replace it
        // afterwards.
        scaleData.setMethod(algorithm);
    }


    @Override
    public void decodeData(UUID uuid, byte[] data) {

    }
}
