/*
 * Decodes the notification frames of a Bluetooth body scale and runs the command exchange that
 * answers them. decode handles a one-byte battery read and passes every other frame to decodeData,
 * which branches on the first byte: frame 18 sets scale type, versions, weight ratio and unit
 * flags and then sends unit and time commands; frame 33 either requests stored records or writes
 * production model data; frame 16 carries live weight and final results; frame 35 carries stored
 * records. Frame 18 has to arrive before the others, because scaleType and weightRatio come from
 * it and every later command and weight uses them. The branches share the last live weight and its
 * timestamp, the eight-electrode resistance fields, storeList, the measurement state from
 * changeMeasureState, and the delayed tasks on mHandler.
 */
package com.dravanex.scale.decoder.ble;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ProductionConfig;
import com.dravanex.scale.config.ProductionManager;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class QNDecoderImpl extends MeasureDecoder implements QNDecoder {
    private static final String TAG = "QNDecoderImpl";
    /**
     * 回调
     */
    protected QNDecoderCallback callback;

    /**
     * Created with the scale's category and configured unit. Frame 18 adds the two version numbers
     * and hands it to the registered real-scale-info listener.
     */
    private ScaleInfo mScaleInfo;

    /**
     * 体重比率
     */
    private double weightRatio = 100f;
    /**
     * Set from byte 2 of frame 18 and passed to every CmdBuilder call. Type 0xff turns on the
     * extra capability bits. Type 32 always supports battery reads, and type 33 counts as a
     * heart-rate scale.
     */
    private int scaleType;
    /**
     * Stays 0 until the first frame 18 reaches its end. The time and model runnables read this
     * field when they run, not when they are posted, so they see the value assigned after they
     * were scheduled.
     */
    private long currentTime = 0L;
    /**
     * 发送数据延期时间
     */
    private final long DELAY_SEND_TIME = 250;

    /**
     * Makes the battery read, or the placeholder value, happen only once for this decoder, on the
     * first live-weight frame.
     */
    private boolean hasReadBattery = false;

    /**
     * Each live frame removes this task and reposts it while the weight is positive. It therefore
     * fires only after DELAY_PREPARE_MEASURE_FAT passes with no new live frame.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            // The state check stops a late firing from pulling the state back once a result or
            // another stage has been reached. A zero last weight means the scale is empty.
            if (lastRealTimeWeight != 0 && callback != null && mBleState == DecoderConst.STATE_REAL_TIME) {
                //更新状态机
                changeMeasureState(DecoderConst.STATE_BODYFAT);
            }
        }
    };

    /**
     * Makes the start-measure transition happen only once, and only if the state is 1 when a
     * full-length frame 18 arrives.
     */
    private boolean hasSendStartMeasure;
    /**
     * The weight from the latest live frame. A result frame counts its resistance as fully
     * measured only if it reports this same weight.
     */
    private double lastRealTimeWeight;
    /**
     * Reset only when the live weight changes, so "now minus this" is how long the current weight
     * has held steady.
     */
    private long lastRealTimeWeightTime;
    /**
     * Set from bit 1 or bit 2 of frame 18's byte 10 and used by setScaleConfig to decide whether
     * unit 4 can be sent.
     */
    private boolean isSupportJin;
    private boolean isSupportStLb;
    private boolean isSupportSt;
    /**
     * Read from bit 5 of byte 10, but only when scaleType is 0xff. Otherwise it keeps its earlier
     * value, which starts as false.
     */
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    private boolean isSupportModifyWeightRatio;
    private boolean isSupportRegularKG;
    /**
     * 是否支持超重
     */
    private boolean isSupportOverWeightDisplay;

    /**
     * Eight-electrode resistances. On live frames the first five come from the earlier packet and
     * the last five from the final packet, and each raw value is multiplied by kRatio (raw 5123
     * becomes 512.3).
     */
    private double LF20K, LF100K, RF20K, RF100K, LH20K, LH100K, RH20K, RH100K, T20K, T100K;
    /**
     * Turns raw 16-bit resistance counts into tenths. The live fields and the stored-record locals
     * both use it.
     */
    private double kRatio = 0.1;
    /**
     * 是否支持修改心率系数
     */
    private boolean isSupportHeartModify;

    /**
     * Holds eight-electrode stored-record packets by their index, the low nibble of byte 4. A
     * later packet with the same index replaces the earlier entry, so pairing always uses the
     * latest packet of each index.
     */
    private HashMap<Integer, byte[]> pkgMap = new HashMap<>();

    /**
     * Stored records build up here across frames 35. The same list object is passed to
     * onGetStoreData each time a final record is reached.
     */
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();

    /**
     * 判断是否是心率秤
     *
     * @return true代表是心率称
     */
    private boolean isHeartRateScale() {
        // True for scale type 33, or when frame 18 on a type-0xff scale set the heart bit. This
        // decides whether result frames finish at once or wait for a heart-rate stage.
        return scaleType == 33
               || isSupportHeart;
    }

    /**
     * Only category and unit are known here. Versions and capabilities wait for frame 18.
     */
    public QNDecoderImpl(BleScale mScale, BleUser mUser, QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
        callback = mCallback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(scaleConfig.getScaleUnit());
    }

    /**
     * Only a single-byte frame on the battery characteristic is treated as a battery level. A
     * battery frame of any other length goes to decodeData like every other frame.
     */
    @RequiresApi(api = 18)
    @Override
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        //如果是读特征值 返回的电量数据
        if (uuid.equals(BleConst.UUID_BATTERY_INFO_READER)
            && data.length == 0x01) {
            // The mask gives an unsigned 0–255 level (byte 0xFF gives 255, not -1).
            callback.onGetBatteryInfo(data[0] & 0xFF);
            return;
        }
        decodeData(uuid, data);
    }

    /**
     * Copies the app user's profile. When the frame is longer than 14 bytes it overwrites id,
     * gender, height, birthday, fat and BMI with values the scale reported. Fat and BMI arrive as
     * tenths, so a raw 253 becomes 25.3.
     */
    private BleUser buildUser(byte[] data) {
        BleUser user = new BleUser();
        user.setAthleteType(mUser.getAthleteType());
        user.setBirthday(mUser.getBirthday());
        user.setHeight(mUser.getHeight());
        user.setGender(mUser.getGender());
        user.setUserId(mUser.getUserId());
        user.setClothesWeight(mUser.getClothesWeight());
        if (data.length > 14) {
            user.setScaleUserId(data[11] + "");
            // Scale value 1 maps to gender 0 and anything else to 1. setScaleConfig does the
            // reverse (gender 1 is sent as 0), so the two stay consistent.
            user.setGender((data[12] & 0xFF) == 0x01 ? 0 : 1);
            user.setHeight(data[13] & 0xFF);
            int age = data[14] & 0xFF;
            // The scale sends only an age, so the birthday is rebuilt from it through
            // mUser.getDateByAge.
            user.setBirthday(mUser.getDateByAge(age));
            int fatValue = ConvertUtils.bytes2Int(data[15], data[16]);
            // 第16, 17位 脂肪
            user.setFat(fatValue * 0.1);
            int bmiValue = ConvertUtils.bytes2Int(data[17], data[18]);
            // 第18, 19位 BMI
            user.setBmi(bmiValue * 0.1);
        }
        return user;
    }

    private int timeSendCount = 0;
    private Runnable receiveRealTimeDataOutTime = new Runnable() {
        @Override
        public void run() {
            // Sends the time command at most three times, every 250 ms, until frame 0x21 resets
            // timeSendCount and removes this runnable; the counter keeps rising and the task keeps
            // rescheduling itself until then.
            if (timeSendCount < 3) {
                byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                callback.onWriteBleData(null, timeCmd);
            }
            timeSendCount++;
            //250毫秒后 再次发送时间
            mHandler.postDelayed(this, DELAY_SEND_TIME);
        }
    };

    /**
     * Does nothing unless a production config is set. If one is, the model command goes out at 300
     * ms and the scale-data command at 500 ms, so the model is always written first. The config is
     * held in a local, so the 500 ms task still has it after frame 65 clears the manager's copy.
     */
    private void writeScaleModel(UUID uuid) {
        final ProductionConfig productionConfig = ProductionManager.getInstance().getProductionConfig();
        if (null != productionConfig) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] modelCmd = CmdBuilder.buildModelData(scaleType, mScale.getMac(), currentTime);
                    callback.onWriteModelData(uuid, modelCmd);
                }
            }, 300);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //是否修改电量
                    boolean needSetBattery;
                    // scaleVersion and bleVersion were stored by frame 18. For example, 26 and 24
                    // set the battery flag, while 25 and 30 do not, because both limits must be
                    // exceeded.
                    if (scaleVersion > 25 && bleVersion > 23) {
                        needSetBattery = true;
                    } else {
                        needSetBattery = false;
                    }
                    byte[] scaleCmd = CmdBuilder.buildScaleData(isSupportHeartModify, scaleType, mScale.getMac(),
                                                                needSetBattery, currentTime,
                                                                productionConfig.getInternalModel(),
                                                                productionConfig.getMaxWeight(),
                                                                productionConfig.getMinWeight(),
                                                                productionConfig.getOverWeight(),
                                                                productionConfig.getBatteryType(),
                                                                productionConfig.getHeartRateFlag());

                    callback.onWriteModelData(uuid, scaleCmd);
                }
            }, 500);
        }
    }

    /**
     * Sends command 19 with the requested unit when the scale supports it, and a fallback
     * otherwise. Unit 4 falls back to 1, units 8 and 16 fall back to 2, and unknown values become
     * 1. For example, targetUnit 16 on a scale without st support sends 2. The command also
     * carries light interval, height, age and the inverted gender.
     */
    private void setScaleConfig(UUID uuid, int targetUnit, int interval) {
        byte unit;
        switch (targetUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                unit = isSupportJin ? (byte) 4 : (byte) 1;
                break;
            case 8:
                unit = isSupportStLb ? (byte) 8 : (byte) 2;
                break;
            case 16:
                unit = isSupportSt ? (byte) 16 : (byte) 2;
                break;
            default:
                unit = 1;
        }
        byte[] cmd = CmdBuilder.buildCmd(19, scaleType, unit, interval,
                                         mUser.getHeight(), mUser.calcAge(), mUser.getGender() == 1 ? 0 : 1);
        //发送单位
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * Both values are cut to whole tenths and split into high and low bytes for command 31. For
     * example, bodyfat 23.57 becomes 235, sent as 0 and 235. BMI 21.4 becomes 214.
     */
    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        int _bodyfat = (int) (bodyfat * 10);
        int _bmi = (int) (bmi * 10);
        byte[] cmd = CmdBuilder.buildCmd(31, scaleType, 16,
                                         _bodyfat >> 8, _bodyfat & 0xFF, bodyfatLevel, _bmi >> 8, _bmi & 0xFF, bmiLevel);
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * 解析数据
     *
     * @param uuid 蓝牙chara uuid
     * @param data 回调的数据
     */
    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        byte[] receiveCmd;
        int heartRate;
        // The first byte selects the frame kind. An empty array would fail here, and the null
        // check does not cover that case.
        switch (data[0]) {
            case 16: //0x10:实时数据
                // Every frame 16 carries the weight in bytes 3–4, whatever its stage. Byte 5 then
                // selects the stage: 0 is live weight, 1 is a result with resistance, and 2 is a
                // result with heart rate.
                int realTimeWeight = ConvertUtils.bytes2Int(data[3], data[4]);
                // decodeWeight comes from MeasureDecoder and scales the raw count by weightRatio,
                // which is 100 by default until frame 18 sets 100 or 10.
                double weight = decodeWeight(realTimeWeight, weightRatio);
                if (data[5] == 0x00) {
                    if (!hasReadBattery) {
                        hasReadBattery = true;
                        // Scales that cannot report battery still get one callback, with
                        // NONE_BATTERY_VALUE, so the listener always hears once.
                        if (scaleType == 32 || isSupportBattery) {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        } else {
                            //不支持电量读取的设备 默认返回-1
                            callback.onGetBatteryInfo(DecoderConst.NONE_BATTERY_VALUE);
                        }
                    }
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);
                    // The time is taken only when the weight changes, so it marks when this
                    // weight was first seen.
                    if (lastRealTimeWeight != weight) {
                        lastRealTimeWeightTime = System.currentTimeMillis();
                    }
                    lastRealTimeWeight = weight;
                    double leftWeight = 0;
                    // Only frames whose byte 1 equals 14 carry a second weight in bytes 11–12. For
                    // all other frames leftWeight stays 0.
                    if (data[1] == 14) {
                        int by_left_weight = ConvertUtils.bytes2Int(data[11], data[12]);
                        leftWeight = decodeWeight(by_left_weight, weightRatio);
                    }
                    callback.onGetRealTimeWeight(weight, leftWeight);
                    // Removing and reposting the task restarts the body-fat timer on every live
                    // frame. A zero weight only cancels it, so stepping off the scale stops the
                    // transition.
                    mHandler.removeCallbacks(measureResistanceAction);
                    if (weight > 0) {
                        mHandler.postDelayed(measureResistanceAction, DecoderConst.DELAY_PREPARE_MEASURE_FAT);
                    }
                } else if (data[5] == 0x01) {
                    // Eight-electrode results come in several packets. Each one is acknowledged
                    // with command 31 that echoes byte 6, whose high nibble is the packet count
                    // and low nibble the packet index.
                    if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_EIGHT_ELECTRODES) {
                        int mTPCounts = (data[6] >> 4) & 0x0f;
                        int mTPCurCount = data[6] & 0x0f;
                        QNLogUtils.logAndWrite("QNDecoderImpl", "count => " + mTPCounts);
                        QNLogUtils.logAndWrite("QNDecoderImpl", "current => " + mTPCurCount);
                        //回复指令
                        receiveCmd = CmdBuilder.buildCmd(31,
                                                         scaleType, 16, data[6]);
                        callback.onWriteScaleData(uuid, receiveCmd);
                        // Byte 6 = 0x22 means packet 2 of 2, the final one. 0x21 means the earlier
                        // packet, which fills the first five resistance fields.
                        if (mTPCounts == mTPCurCount) { //最后一包
                            LH100K = ConvertUtils.bytes2Int(data[7], data[8]) * kRatio;
                            RH20K = ConvertUtils.bytes2Int(data[9], data[10]) * kRatio;
                            RH100K = ConvertUtils.bytes2Int(data[11], data[12]) * kRatio;
                            T20K = ConvertUtils.bytes2Int(data[13], data[14]) * kRatio;
                            T100K = ConvertUtils.bytes2Int(data[15], data[16]) * kRatio;
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LH100K => " + LH100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RH20K => " + RH20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RH100K => " + RH100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 T20K => " + T20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 T100K => " + T100K);

                            boolean hasMeasuredResistance = false;
                            long time = System.currentTimeMillis() - lastRealTimeWeightTime;
                            QNLogUtils.logAndWrite("QNDecoderImpl", "上次体重 => " + lastRealTimeWeight);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次体重 => " + weight);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "时间差值 => " + time);

                            // The result counts as a full resistance measurement only if the
                            // weight matches the last live weight and that weight held for at
                            // least MEASURE_FAT_CAST_TIME.
                            if (lastRealTimeWeight == weight
                                && time >= DecoderConst.MEASURE_FAT_CAST_TIME) {
                                hasMeasuredResistance = true;
                            }
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);

                            // buildEightData reads the ten resistance fields, so the earlier
                            // packet must have been decoded before this final one.
                            BleScaleData scaleData = buildEightData(weight, Calendar.getInstance().getTime(), hasMeasuredResistance);
                            scaleData.calcSpecialtyBodyData(mUser);
                            ScaleMeasuredBean bean = buildBean(scaleData, mUser);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量数据: " + bean.toString());
                            // The state check makes onGetData fire once per completed measurement,
                            // even if the scale repeats the result. getStableWeightData is called
                            // each time.
                            if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                                //更新状态机
                                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                                callback.onGetData(bean);
                            }
                            callback.getStableWeightData(weight);

                        } else { //前面的包
                            LF20K = ConvertUtils.bytes2Int(data[7], data[8]) * kRatio;
                            LF100K = ConvertUtils.bytes2Int(data[9], data[10]) * kRatio;
                            RF20K = ConvertUtils.bytes2Int(data[11], data[12]) * kRatio;
                            RF100K = ConvertUtils.bytes2Int(data[13], data[14]) * kRatio;
                            LH20K = ConvertUtils.bytes2Int(data[15], data[16]) * kRatio;

                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LF20K => " + LF20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LF100K => " + LF100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RF20K => " + RF20K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 RF100K => " + RF100K);
                            QNLogUtils.logAndWrite("QNDecoderImpl", "解析到的电阻 LH20K => " + LH20K);
                        }
                    } else {
                        // Scales without heart rate are sent the over command at once, so they
                        // skip their heart-rate stage.
                        if (!isHeartRateScale()) {
                            //告诉称，我不处理心率，直接跳过心率测量
                            receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                            callback.onWriteScaleData(uuid, receiveCmd);
                        }
                        //获得测量数据
                        int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                        int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);
                        //阻抗不小于60000时视为无效，置为0
                        if (resistance50 >= 60000) {
                            resistance50 = 0;
                        }
                        if (resistance500 >= 60000) {
                            resistance500 = 0;
                        }
                        boolean hasMeasuredResistance = false;
                        //体重与上次实时体重一致且持续4.5秒以上，才认为阻抗测量完整
                        long timeIntervals = System.currentTimeMillis() - lastRealTimeWeightTime;
                        if (lastRealTimeWeight == weight
                                && timeIntervals >= DecoderConst.MEASURE_FAT_CAST_TIME) {
                            hasMeasuredResistance = true;
                        }
                        QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);
                        BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                        //判断是否有左脚部分
                        if (data[1] == 14) {
                            int by_left_weight = ConvertUtils.bytes2Int(data[11], data[12]);
                            double leftWeight = decodeWeight(by_left_weight, weightRatio);
                            scaleData.setLeftWeight(leftWeight);
                        }
                        // Frames longer than 14 bytes take profile fields from the scale rather
                        // than the app user.
                        BleUser user = buildUser(data);
                        ScaleMeasuredBean bean = buildBean(scaleData, user);
                        // Non-heart-rate scales finish here. Heart-rate scales instead move to
                        // STATE_HEART_RATE and ask the callback for fat and BMI levels. Their
                        // final bean comes later in a stage-2 frame.
                        if (!isHeartRateScale()) {
                            if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                                callback.onGetData(bean);
                            }
                        } else {
                            //更新状态机
                            changeMeasureState(DecoderConst.STATE_HEART_RATE);
                            //要求设置体脂和BMI等级
                            callback.onNeedSetFatAndBmiLevel(uuid, bean);
                        }
                        callback.getStableWeightData(weight);
                    }
                } else if (data[5] == 0x02) {
                    receiveCmd = CmdBuilder.buildOverCmd(scaleType, 16);
                    callback.onWriteScaleData(uuid, receiveCmd);
                    //获得测量数据
                    int resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    int resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);

                    //阻抗不小于60000时视为无效，置为0
                    if (resistance50 >= 60000) {
                        resistance50 = 0;
                    }
                    if (resistance500 >= 60000) {
                        resistance500 = 0;
                    }
                    boolean hasMeasuredResistance = false;
                    if (lastRealTimeWeight == weight
                        && System.currentTimeMillis() - lastRealTimeWeightTime >= DecoderConst.MEASURE_FAT_CAST_TIME) {
                        hasMeasuredResistance = true;
                    }
                    QNLogUtils.logAndWrite("QNDecoderImpl", "本次测量时是否有完整的阻抗测量：" + hasMeasuredResistance);

                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasuredResistance);
                    //判断是否有左脚部分
                    if (data[1] == 14) {
                        int by_left_weight = ConvertUtils.bytes2Int(data[11], data[12]);
                        double leftWeight = decodeWeight(by_left_weight, weightRatio);
                        scaleData.setLeftWeight(leftWeight);
                    }
                    // Masked to read as unsigned, so 0xB4 gives 180 rather than a negative value.
                    heartRate = data[10] & 0XFF;
                    //数据体内包含了心率数据
                    scaleData.setHeartRate(heartRate);
                    BleUser user = buildUser(data);
                    ScaleMeasuredBean bean = buildBean(scaleData, user);
                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        //更新状态机
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean);
                    }
                }
                break;
            case 18: //0x12 秤端配置信息
                // The type is stored before the length check, so even a short frame 18 changes the
                // type used by later commands.
                scaleType = ConvertUtils.byte2Int(data[2]);
                // A frame shorter than 15 bytes stops here, before versions, ratio and flags are
                // read and before any configuration or time command is sent.
                if (data.length < 15) {
                    return;
                }
                // The start-measure transition happens only from state 1, and only on the first
                // full frame 18.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(DecoderConst.STATE_START_MEASURE);
                }
                //数据协议版本号
                scaleVersion = data[9];
                //蓝牙固件版本号
                bleVersion = data[11];

                // Versions are pushed to the listener at once, while the base fields are used
                // later by writeScaleModel's battery test.
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);
                RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (listener != null) {
                    listener.onScaleInfo(mScaleInfo);
                }

                //体重比率
                weightRatio = (data[10] & 0x01) == 0x01 ? 100 : 10d;
                //目标单位和亮灯间隔，无配置时取默认值
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // With no stored config the defaults are unit 1 and interval 16.
                int targetUnit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
                int interval = bleScaleConfig == null ? 16 : bleScaleConfig.getLightInterval();

                //支持斤显示的类型
                isSupportJin = ((data[10] >> 1) & 0x01) == 1 || ((data[10] >> 2) & 0x01) == 1;
                //支持st:lb显示的类型
                isSupportStLb = ((data[10] >> 2) & 0x01) == 1;
                //支持st显示的类型
                isSupportSt = ((data[10] >> 1) & 0x01) == 1 && ((data[10] >> 2) & 0x01) == 1;
                // Byte 10 bits, for example: 0x06 enables jin, st:lb and st; 0x02 only jin; 0x04
                // jin and st:lb. Bits 4 and 5 of byte 10 and bit 6 of byte 12 are read only for
                // type 0xff, so other types keep earlier battery and heart values.
                if (scaleType == 0xff) {
                    //bit4 支持电量读取功能
                    isSupportBattery = ((data[10] >> 4) & 0x01) == 1;
                    //bit5 支持心率
                    isSupportHeart = ((data[10] >> 5) & 0x01) == 1;
                    //bit6 是否支持修改心率参数
                    isSupportHeartModify = ((data[12] >> 6) & 0x01) == 1;
                }
                //写入型号
                callback.getWriteScaleModel(mScale.getMac(), mScale.getModelId());
                //是否是心率秤
                callback.isHeartRateScale(isHeartRateScale());

                //下发单位配置
                setScaleConfig(uuid, targetUnit, interval);

                // On this path the decoder sends the time itself after 300 ms and then starts the
                // retry task. On the isHoltek path it waits until the scale sends frame 20.
                if (!callback.isHoltek()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //设置时间
                            byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                            callback.onWriteBleData(uuid, timeCmd);
                            //250毫秒后发送时间
                            mHandler.postDelayed(receiveRealTimeDataOutTime, DELAY_SEND_TIME);
                        }
                    }, 300);
                }
                // Set after the 300 ms task is posted but before it runs, so that task sends this
                // new value.
                currentTime = System.currentTimeMillis();
                callback.getScaleInfo(scaleVersion, bleVersion);
                break;
            case 20: // 0x14接收 设置时间命令
                // Only the isHoltek path answers frame 20. On the other path the time was already
                // sent after frame 18.
                if (callback.isHoltek()) {
                    byte[] timeCmd = CmdBuilder.builderTimeCmd(scaleType, currentTime);
                    callback.onWriteBleData(uuid, timeCmd);
                    mHandler.postDelayed(receiveRealTimeDataOutTime, DELAY_SEND_TIME);
                }
                break;
            case 33:  //0x21
                // Frame 33 ends the time retries. Without this frame the retry task keeps
                // rescheduling every 250 ms.
                timeSendCount = 0;
                mHandler.removeCallbacks(receiveRealTimeDataOutTime);
                // Without a production config the decoder asks for stored records with command 34
                // after 250 ms. With one it writes test data and then starts the timed model
                // writes.
                if (null == ProductionManager.getInstance().getProductionConfig()) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //请求存储数据
                            byte[] readyStoreCmd = CmdBuilder.buildCmd(34, scaleType);
                            callback.onWriteBleData(uuid, readyStoreCmd);
                        }
                    }, 250);
                    return;
                }
                byte[] testCmd = CmdBuilder.buildTestData(scaleType);
                callback.onWriteModelData(uuid, testCmd);
                //写入型号
                writeScaleModel(uuid);
                break;
            case 65: //0x41，型号写入结果
                // Bytes 4 and 3 are formatted high byte first as four hex digits, and this string
                // is only logged.
                String im = String.format("%02X%02X", data[4], data[3]);
                QNLogUtils.log("获取型号:" + im);
                //清除生产配置
                ProductionManager.getInstance().setProductionConfig(null);
                callback.writeScaleModelSuccess();
                break;
            case 35: //0x23 存储数据
                // Byte 3 holds the total number of records (high nibble) and the current record
                // (low nibble). Byte 4 holds packets per record and the packet index. For example,
                // 0x32 and 0x22 mean record 2 of 3, packet 2 of 2.
                if (mScale.getScaleCategory() == ScaleType.SCALE_BLE_EIGHT_ELECTRODES) {
                    //每条存储数据分多包
                    int TotalCount = (data[3] >> 4) & 0xf;
                    // A total of zero means the scale has no stored records. Nothing is collected
                    // and no callback is made.
                    if (TotalCount == 0) {
                        QNLogUtils.logAndWrite("QNDecoderImpl", "没有存储数据");
                        return;
                    }
                    int TCount = data[3] & 0xf;
                    QNLogUtils.logAndWrite("QNDecoderImpl", "总的存储数据笔数: " + TotalCount);
                    QNLogUtils.logAndWrite("QNDecoderImpl", "当前存储数据笔数: " + TCount);
                    int StoreTotalCount = (data[4] >> 4) & 0xf;
                    int StoreTPCount = data[4] & 0xf;
                    QNLogUtils.logAndWrite("QNDecoderImpl", "存储数据总包数: " + StoreTotalCount);
                    QNLogUtils.logAndWrite("QNDecoderImpl", "存储数据当前包数: " + StoreTPCount);
                    pkgMap.put(StoreTPCount, data);
                    // Records are decoded only when the final packet arrives and the map holds
                    // exactly the expected number of packets. Packet 1 becomes data1, and any
                    // other index becomes data2.
                    if (StoreTPCount == StoreTotalCount) {
                        Set<Map.Entry<Integer, byte[]>> entries = pkgMap.entrySet();
                        if (entries.size() == StoreTotalCount) {
                            byte[] data1 = null, data2 = null;
                            for (Map.Entry<Integer, byte[]> entry : entries) {
                                if (entry.getKey() == 1) {
                                    data1 = entry.getValue();
                                } else {
                                    data2 = entry.getValue();
                                }
                            }
                            if (data1 != null && data2 != null) {
                                //将两段数据合并在一起解析成一条数据
                                if ((data1[3] & 0xf) == (data2[3] & 0xf)) {
                                    parseEightStore(data1, data2);
                                } else {
                                    QNLogUtils.logAndWrite("QNDecoderImpl", "两包数据的CurCNT不一致，不属于同一条存储数据");
                                }
                            } else {
                                QNLogUtils.logAndWrite("QNDecoderImpl", "两包数据有一包数据为null");
                            }
                        }
                    }
                    // The list is handed over only when both the last record and its last packet
                    // have arrived, and only if it holds at least one bean.
                    if (TotalCount == TCount) {
                        //存储数据全部获取完成
                        if (StoreTPCount == StoreTotalCount) {
                            if (storeList.size() > 0) {
                                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                                callback.onGetStoreData(storeList);
                            }
                        }
                    }
                } else {
                    //单包存储数据
                    int realTimeWeight2 = ConvertUtils.bytes2Int(data[9], data[10]);
                    double weight2 = decodeWeight(realTimeWeight2, weightRatio);
                    // A zero weight marks an empty record, which is skipped before its time or
                    // resistances are read; an empty last record still hands over the list.
                    if (weight2 == 0) {
                        if (data[3] == data[4] && storeList.size() > 0) {
                            callback.onGetStoreData(storeList);
                        }
                        return;
                    }
                    // Bytes 5–8 form a little-endian count of seconds added to
                    // BASE_TIME_2000_YEAR_SECONDS and then turned into milliseconds. For example,
                    // bytes 0x10,0,0,0 mean 16 seconds after that base.
                    long time2 = data[5] & 0xFF;
                    time2 |= (data[6] & 0xFFL) << 8 * 1;
                    time2 |= (data[7] & 0xFFL) << 8 * 2;
                    time2 |= (data[8] & 0xFFL) << 8 * 3;
                    time2 += DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
                    time2 = time2 * 1000;

                    long nowTime = System.currentTimeMillis();
                    long secondSpace = nowTime - time2;
                    //1年内
                    if (nowTime < time2 || secondSpace > 31536000000L) {
                        QNLogUtils.logAndWrite("QNDecoderImpl", "存储的测量时间不正确，则丢弃数据");
                        if (data[3] == data[4] && storeList.size() > 0) {
                            callback.onGetStoreData(storeList);
                        }
                        return;
                    }
                    int resistance50 = ConvertUtils.bytes2Int(data[11], data[12]);
                    int resistance500 = ConvertUtils.bytes2Int(data[13], data[14]);
                    //阻抗不小于60000时视为无效，置为0
                    if (resistance50 >= 60000) {
                        resistance50 = 0;
                    }
                    if (resistance500 >= 60000) {
                        resistance500 = 0;
                    }
                    // Stored records always carry hasMeasured false, since there is no live
                    // steadiness to check.
                    BleScaleData scaleData2 = buildData(weight2, new Date(time2), resistance50, resistance500, false);
                    // Byte 15 is read as heart rate only on heart-rate scales. On other scales the
                    // byte is ignored.
                    if (isHeartRateScale()) {
                        heartRate = data[15] & 0XFF;
                        //数据体内包含了心率数据
                        scaleData2.setHeartRate(heartRate);
                    }
                    //判断是否有左脚部分
                    if (data[1] == 14) {
                        int by_left_weight = ConvertUtils.bytes2Int(data[16], data[17]);
                        double leftWeight = decodeWeight(by_left_weight, weightRatio);
                        scaleData2.setLeftWeight(leftWeight);
                    }
                    ScaleMeasuredBean bean = buildBean(scaleData2, mUser);
                    storeList.add(bean);
                    QNLogUtils.log(TAG, "storeList:" + storeList.size());
                    // Byte 3 equal to byte 4 marks the last record, and the whole list is
                    // delivered then.
                    if (data[3] == data[4]) {
                        //存储数据全部获取完成
                        if (storeList.size() > 0) {
                            callback.onGetStoreData(storeList);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds one eight-electrode stored record from its two packets. Weight, time and the first
     * resistances come from data1, the rest from data2, and RF100K is split between data1[17] and
     * data2[5]. Zero-weight or out-of-range records are dropped and storeList stays unchanged.
     */
    private void parseEightStore(byte[] data1, byte[] data2) {
        int realTimeWeight2 = ConvertUtils.bytes2Int(data1[9], data1[10]);
        double weight2 = decodeWeight(realTimeWeight2, weightRatio);
        if (weight2 == 0) {
            return;
        }
        long time2 = data1[5] & 0xFF;
        time2 |= (data1[6] & 0xFFL) << 8 * 1;
        time2 |= (data1[7] & 0xFFL) << 8 * 2;
        time2 |= (data1[8] & 0xFFL) << 8 * 3;
        time2 += DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
        time2 = time2 * 1000;
        long nowTime = System.currentTimeMillis();
        long secondSpace = nowTime - time2;
        //1年内
        if (nowTime < time2 || secondSpace > 31536000000L) {
            // Byte 3 of data1 is split into record total and index only for this log line.
            int StoreTotalCount = (data1[3] >> 4) & 0xf;
            int StoreTPCount = data1[3] & 0xf;
            QNLogUtils.logAndWrite("QNDecoderImpl", "存储的测量时间不正确，则丢弃数据：" + StoreTotalCount + "-" + StoreTPCount);
            return;
        }

        double LF20K = ConvertUtils.bytes2Int(data1[11], data1[12]) * kRatio;
        double LF100K = ConvertUtils.bytes2Int(data1[13], data1[14]) * kRatio;
        double RF20K = ConvertUtils.bytes2Int(data1[15], data1[16]) * kRatio;
        double RF100K = ConvertUtils.bytes2Int(data1[17], data2[5]) * kRatio;
        double LH20K = ConvertUtils.bytes2Int(data2[6], data2[7]) * kRatio;
        double LH100K = ConvertUtils.bytes2Int(data2[8], data2[9]) * kRatio;
        double RH20K = ConvertUtils.bytes2Int(data2[10], data2[11]) * kRatio;
        double RH100K = ConvertUtils.bytes2Int(data2[12], data2[13]) * kRatio;
        double T20K = ConvertUtils.bytes2Int(data2[14], data2[15]) * kRatio;
        double T100K = ConvertUtils.bytes2Int(data2[16], data2[17]) * kRatio;

        // The two main resistances are the sums of the hand pairs, cut to whole numbers. For
        // example, 250.5 + 260.3 gives 510.
        int resistance50 = (int) (LH20K + RH20K);
        int resistance500 = (int) (LH100K + RH100K);
        BleScaleData scaleData = new BleScaleData();
        scaleData.setHasMeasured(false);
        scaleData.setWeight(weight2);
        scaleData.setMeasureTime(new Date(time2));
        scaleData.setMac(mScale.getMac());
        scaleData.setMethod(7);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);
        // The parsed fields go to the setters in exactly the same way as in buildEightData. Keep
        // the two methods matching so stored and live records have the same layout.
        scaleData.setResistanceLF20(LH20K);
        scaleData.setResistanceLF100(LH100K);
        scaleData.setResistanceLH20(LF20K);
        scaleData.setResistanceLH100(LF100K);
        scaleData.setResistanceRF20(RH20K);
        scaleData.setResistanceRF100(RH100K);
        scaleData.setResistanceRH20(RF20K);
        scaleData.setResistanceRH100(RF100K);
        scaleData.setResistanceT20(T20K);
        scaleData.setResistanceT100(T100K);
        buildOriginResistances(scaleData);
        ScaleMeasuredBean bean = buildBean(scaleData, mUser);
        storeList.add(bean);
    }

    /**
     * Writes the ten resistances as one comma-separated string, nine commas in all, read back
     * through the getters. The order is LH, RH, LF, RF, T for the 20 group, then the same order
     * for the 100 group.
     */
    private void buildOriginResistances(BleScaleData scaleData) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(scaleData.getResistanceLH20()).append(",")
                .append(scaleData.getResistanceRH20()).append(",")
                .append(scaleData.getResistanceLF20()).append(",")
                .append(scaleData.getResistanceRF20()).append(",")
                .append(scaleData.getResistanceT20()).append(",")
                .append(scaleData.getResistanceLH100()).append(",")
                .append(scaleData.getResistanceRH100()).append(",")
                .append(scaleData.getResistanceLF100()).append(",")
                .append(scaleData.getResistanceRF100()).append(",")
                .append(scaleData.getResistanceT100());
        scaleData.setOriginResistances(stringBuilder.toString());
    }

    /**
     * Builds a live eight-electrode record from the resistance fields filled by the packets of
     * frame 16. hasMeasured comes from the steadiness check made by the caller.
     */
    private BleScaleData buildEightData(double allWeight, Date measureDate, boolean hasMeasuredResistance) {
        BleScaleData scaleData = new BleScaleData();
        scaleData.setHasMeasured(hasMeasuredResistance);
        scaleData.setWeight(allWeight);
        scaleData.setMeasureTime(measureDate);
        scaleData.setMac(mScale.getMac());
        scaleData.setMethod(7);
        // These sums use the same rule as the stored path. For example, 250.9 + 260.9 = 521.8,
        // which is truncated to 521.
        int resistance50 = (int) (LH20K + RH20K);
        int resistance500 = (int) (LH100K + RH100K);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);

        scaleData.setResistanceLF20(LH20K);
        scaleData.setResistanceLF100(LH100K);
        scaleData.setResistanceLH20(LF20K);
        scaleData.setResistanceLH100(LF100K);

        scaleData.setResistanceRF20(RH20K);
        scaleData.setResistanceRF100(RH100K);
        scaleData.setResistanceRH20(RF20K);
        scaleData.setResistanceRH100(RF100K);

        scaleData.setResistanceT20(T20K);
        scaleData.setResistanceT100(T100K);
        buildOriginResistances(scaleData);
        return scaleData;
    }
}
