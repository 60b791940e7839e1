/*
 * Decodes Bluetooth frames from a height-and-weight scale and runs two exchanges with it: the
 * measuring session and a Wi-Fi and server setup sequence. decodeData switches on the first byte.
 * The 0x12 status frame records the scale type, the stored-record count and the capability bits,
 * then queues the config, clock, history and battery commands. 0x23 frames collect stored records,
 * and 0x10 frames carry live weight, height, impedance and heart rate and move the measure state.
 * sendWIFIInfo checks the setup strings and splits them into lists of pieces; each scale reply
 * from 0x61 to 0x77 then sends the next piece or step, with mNum and serverNum counting pieces.
 * Results and outgoing commands all leave through the callback.
 */
package com.dravanex.heightscale.decoder;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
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
import com.dravanex.scale.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Fields keep state from one frame to the next: the status frame must arrive before measurement or
 * history frames, because scaleType, weightRatio and the capability flags come from it.
 */
public class HeightScaleDecoderImpl extends MeasureDecoder implements HeightScaleDecoder {
    private static final String TAG = "HeightScaleDecoderImpl";
    /**
     * Passed with each raw weight to decodeWeight; the status frame replaces it with 100 when bit
     * 0 of byte 10 is set and 10 when it is clear.
     */
    private double weightRatio = 100;
    /**
     * Kept as the height-scale callback type so height-only events such as getRealTimeHeight can
     * be reached, and not only the base-class events.
     */
    protected HeightScaleDecoderCallBack callback;
    /**
     * Updated only when a status-0 live frame brings a weight different from the previous one, so
     * now minus this time is how long the current weight has stayed unchanged.
     */
    private long lastRealTimeWeightTime; //最后一次不为0的实时体重时间
    private double lastRealTimeWeight; //最后一次不为0的实时体重

    public HeightScaleDecoderImpl(BleScale bleScale, BleUser bleUser, HeightScaleDecoderCallBack callBack) {
        super(bleScale, bleUser, callBack);
        this.callback = callBack;

        // Versions are filled in later by the 0x12 status frame before the info is handed to the
        // RealScaleInfoListener.
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(bleScale.getScaleCategory());

        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();

        mScaleInfo.setScaleUnit(config.getScaleUnit());
    }

    /**
     * 设置秤的配置信息
     */
    private void setScaleConfig(UUID uuid, int unit, int delayPowerOffTime) {
        // Maps the configured unit to the unit byte the scale gets: 4 stays 4 only if the jin bit
        // was set, else 1; 8 stays 8 only if the st bit was set, else 2; 2 stays 2; any other
        // value becomes 1. It reads flags set by the status frame, so it must run after them.
        byte peopleType;

        switch (unit) {
            case 4:
                peopleType = isSupportJin ? (byte) 4 : 1;
                break;
            case 2:
                peopleType = 2;
                break;
            case 8:
                peopleType = isSupportSt ? (byte) 8 : 2;
                break;
            default:
                peopleType = 1;
                break;
        }

        // Gender is inverted for the scale: a user gender of 1 is sent as 0, and every other value
        // as 1.
        byte gender = (byte) (mUser.getGender() == 1 ? 0 : 1);
        // Command 0x13 carries the scale type from the last status frame, the unit byte, the
        // power-off delay and the user's height, age and gender.
        byte[] cmd = CmdBuilder.buildCmd(0x13, scaleType, peopleType, delayPowerOffTime, mUser.getHeight(), mUser.calcAge(), gender);
        callback.onWriteScaleData(uuid, cmd);
    }

    /**
     * 解析秤返回来的数据
     *
     * @param uuid
     * @param data
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void decode(UUID uuid, byte[] data) {
        // Null frames stop here; decodeData also drops empty ones.
        if (data == null)
            return;
        this.decodeData(uuid, data);
    }

    /**
     * Copies six user fields into a new BleUser, so the beans built for live results get their own
     * user object; stored records are built with mUser itself.
     */
    private BleUser buildUser() {
        BleUser qnScaleUser = new BleUser();
        qnScaleUser.setAthleteType(mUser.getAthleteType());
        qnScaleUser.setBirthday(mUser.getBirthday());
        qnScaleUser.setHeight(mUser.getHeight());
        qnScaleUser.setGender(mUser.getGender());
        qnScaleUser.setUserId(mUser.getUserId());
        qnScaleUser.setClothesWeight(mUser.getClothesWeight());
        return qnScaleUser;
    }

    private ScaleInfo mScaleInfo;
    private boolean isSupportHeart;
    private boolean isSupportBattery;
    private boolean isSupportJin;
    private boolean isSupportSt;
    private int scaleType;
    private double height;
    /**
     * Read from status byte 13 and compared with each history record's index byte 3 to find the
     * last record.
     */
    private int storeCount;
    private long currentTime = 0;
    private List<ScaleMeasuredBean> storeList = new ArrayList<>();
    /**
     * Posted when a height-and-weight frame reports sub-status 1; it moves the state to body fat
     * only if a live weight has been seen and the decoder is still in the real-time state.
     */
    private Runnable measureResistanceAction = new Runnable() {
        @Override
        public void run() {
            if (lastRealTimeWeight == 0) return;
            if (callback != null && mBleState == DecoderConst.STATE_REAL_TIME) {
                changeMeasureState(DecoderConst.STATE_BODYFAT);
            }
        }
    };
    /**
     * Latch so the start-measure state is sent only for the first status frame seen while
     * mBleState is 1.
     */
    private boolean hasSendStartMeasure;

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null || data.length == 0)
            return;

        // The first byte is the frame type; unknown types fall through and do nothing.
        switch (data[0]) {
            case 0x12://秤设备状态
                // Bytes 2, 9, 10, 11 and 13 are read, so frames shorter than 15 bytes are ignored.
                if (data.length < 15) return;
                scaleType = ConvertUtils.byte2Int(data[2]);
                storeCount = data[13];
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(DecoderConst.STATE_START_MEASURE);
                }
                scaleVersion = data[9];
                bleVersion = data[11];
                mScaleInfo.setBleVersion(bleVersion);
                mScaleInfo.setScaleVersion(scaleVersion);

                //回调获取到秤的信息
                RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if (listener != null) {
                    listener.onScaleInfo(mScaleInfo);
                }

                //获取当前体重的小数点
                weightRatio = ((int) data[10] & 0x01) == 1 ? 100.0 : 10.0;
                // Capability bits of byte 10: bit 1 jin, bit 2 st, bit 4 battery, bit 5 heart
                // rate. For example 0x33 gives ratio 100, jin, battery and heart rate, but no st.
                isSupportBattery = ((int) data[10] >> 4 & 0x01) == 1;
                isSupportHeart = ((int) data[10] >> 5 & 0x01) == 1;
                isSupportJin = ((int) data[10] >> 1 & 0x01) == 1;
                isSupportSt = ((int) data[10] >> 2 & 0x01) == 1;

                BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();

                // When no config is stored the scale gets unit 1 and a power-off delay of 16.
                int unit = scaleConfig == null ? 1 : scaleConfig.getScaleUnit();
                int delayPowerOffTime = scaleConfig == null ? 16 : scaleConfig.getLightInterval();


                // Written at once, while the clock, battery and history writes below are staggered
                // at 100, 300 and 600 ms so each goes out after it.
                setScaleConfig(uuid, unit, delayPowerOffTime);

                //设置秤的当前时间
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentTime = System.currentTimeMillis() / 1000;
                        int[] ints = new int[4];
                        for (int i = 0; i < ints.length; i++) {
                            ints[i] = (int) (currentTime >> (i * 8)) & 0xFF;
                        }
                        byte[] cmd = CmdBuilder.buildCmd(0x20, scaleType, ints);
                        callback.onWriteScaleData(uuid, cmd);
                    }
                }, 300);

                //获取秤测量的历史数据
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // storeCount is checked when the task runs, 600 ms later, so a newer
                        // status frame by then decides.
                        if (storeCount > 0) {
                            byte[] cmd = CmdBuilder.buildCmd(0x22, scaleType);
                            callback.onWriteScaleData(uuid, cmd);
                        }
                    }
                }, 600);

                //回调是否支持心率
                callback.isHeartRateScale(isSupportHeart);

                if (isSupportBattery) {
                    //发送读取电量命令
                    QNLogUtils.log(TAG, "充电款秤");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            QNLogUtils.log(TAG, "发送读取命令");
                            callback.readBattery(uuid);
                        }
                    }, 100);
                } else {
                    // Scales without the battery bit report NONE_BATTERY_VALUE at once, with no
                    // read.
                    callback.onGetBatteryInfo(DecoderConst.NONE_BATTERY_VALUE);
                }
                break;
            case 0x23: //历史数据
                // Layout: byte 3 record index, bytes 4 to 7 time, 8-9 weight, 10-11 and 12-13
                // impedances, 14 heart rate, 15-16 height in tenths, 17 height mode, so 18 bytes
                // are needed.
                if (data.length < 18) return;
                double weight = decodeWeight((ConvertUtils.bytes2Int(data[8], data[9])), weightRatio);
                // Height comes in tenths: a raw 1755 becomes 175.5.
                height = ConvertUtils.bytes2Int(data[15], data[16]) * 0.1;
                int measureMode = (int) data[17] & 0xff;

                // Records with zero weight are dropped before they are counted toward the list;
                // a dropped last record still hands over the records collected before it.
                if (weight == 0) {
                    if (data[3] == storeCount && storeList.size() > 0) {
                        callback.onGetStoreData(storeList);
                    }
                    return;
                }

                // Bytes 4 to 7 form a little-endian count of seconds; each byte is shifted into
                // place and masked before the four parts are added.
                long num0 = ((int) data[7] << 24) & 0xFF000000;
                long num1 = ((int) data[6] << 16) & 0xFF0000;
                long num2 = ((int) data[5] << 8) & 0xFF00;
                long num3 = ((int) data[4]) & 0xFF;

                long time = num0 + num1 + num2 + num3;
                // Converted to milliseconds for Date.
                time *= 1000;
                QNLogUtils.logAndWrite(TAG, "测量时间戳为：" + time);


                int resistance50 = ConvertUtils.bytes2Int(data[10], data[11]);
                int resistance500 = ConvertUtils.bytes2Int(data[12], data[13]);

                //当阻抗大于等于60000时置为0
                if (resistance50 >= 60000) {
                    resistance50 = 0;
                }
                if (resistance500 >= 60000) {
                    resistance500 = 0;
                }
                // Stored records always pass false for a complete impedance measurement, since no
                // live timing exists for them.
                BleScaleData qnScaleData = buildData(weight, new Date(time), resistance50, resistance500, false);

                qnScaleData.setHeight(height);

                qnScaleData.setHeightMode(measureMode);
                if (isSupportHeart) {
                    int heartRate = (int) data[14] & 0xFF;
                    qnScaleData.setHeartRate(heartRate);

                }

                ScaleMeasuredBean bean = buildBean(qnScaleData, mUser);
                storeList.add(bean);

                QNLogUtils.log(TAG, "storeList:" + storeList.size());
                // The list is handed over once the record whose index equals storeCount arrives;
                // with storeCount 3, records 1 and 2 are only collected.
                if (data[3] == storeCount && storeList.size() > 0) {
                    callback.onGetStoreData(storeList);
                }

                break;
            case 0x10://实时数据
                // Layout: weight bytes 3-4, status 5, impedances 6-7 and 8-9, heart rate 10,
                // height 11-12, height mode 15; 16 bytes are needed.
                if (data.length < 16)
                    return;
                weight = decodeWeight((ConvertUtils.bytes2Int(data[3], data[4])), weightRatio);
                height = ConvertUtils.bytes2Int(data[11], data[12]) * 0.1;

                resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                resistance500 = ConvertUtils.bytes2Int(data[8], data[9]);

                // Each live frame with status 0 stores the weight, and the time when that weight
                // was first seen. These are used to judge whether the impedance measurement was
                // complete.
                if (data[5] == 0) {//0：正在测量中
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);
                    // The time is reset only on a change, so a weight held at 60.0 over several
                    // frames keeps the time of its first frame.
                    if (lastRealTimeWeight != weight) {
                        lastRealTimeWeightTime = System.currentTimeMillis();
                    }
                    lastRealTimeWeight = weight;
                    callback.onGetRealTimeWeight(weight, 0);
                } else if (data[5] == 1) {//1：测量完成（无心率）
                    // Each final frame is first acknowledged with the over command for type 0x10.
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(uuid, cmd);
                    if (resistance50 >= 60000)
                        resistance50 = 0;
                    if (resistance500 >= 60000)
                        resistance500 = 0;

                    //是否有完整的阻抗测量
                    boolean hasMeasureResistance = false;
                    //本次测量体重与最后一次的测量体重一致，并且间隔时间大于4.5秒
                    if (lastRealTimeWeight == weight && (System.currentTimeMillis() - lastRealTimeWeightTime) >= DecoderConst.MEASURE_FAT_CAST_TIME) {
                        hasMeasureResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasureResistance);
                    QNLogUtils.logAndWrite(TAG, "本次01测量时的阻抗：resistance50：" + resistance50 + "  resistance500：" + resistance500);
                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasureResistance);
                    scaleData.setHeight(height);
                    // Height mode 2 is set only when a height came with the result.
                    if (height > 0) scaleData.setHeightMode(2);
                    BleUser builtUser = buildUser();
                    bean = buildBean(scaleData, builtUser);
                    // Without heart rate the result is delivered now; with it the state moves to
                    // heart rate and delivery waits for a status-2 frame. The completed-state
                    // check stops a repeated final frame from delivering twice.
                    if (!isSupportHeart) {
                        if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                            callback.onGetData(bean);
                        }
                    } else {
                        changeMeasureState(DecoderConst.STATE_HEART_RATE);
                    }
                    // Reached in both branches, so the stable weight is reported even while heart
                    // rate is still pending.
                    callback.getStableWeightData(weight);

                } else if (data[5] == 2) { //2：测量完成（含心率）
                    byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                    callback.onWriteScaleData(uuid, cmd);
                    if (resistance50 >= 60000)
                        resistance50 = 0;
                    if (resistance500 >= 60000)
                        resistance500 = 0;

                    //是否有完整的阻抗测量
                    boolean hasMeasureResistance = false;
                    //本次测量体重与最后一次的测量体重一致，并且间隔时间大于4.5秒
                    if (lastRealTimeWeight == weight && (System.currentTimeMillis() - lastRealTimeWeightTime) >= DecoderConst.MEASURE_FAT_CAST_TIME) {
                        hasMeasureResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量：" + hasMeasureResistance);

                    qnScaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasureResistance);
                    qnScaleData.setHeight(height);

                    // Heart rate is an unsigned byte, 0 to 255.
                    int heartRate = (int) data[10] & 0xFF;
                    qnScaleData.setHeartRate(heartRate);


                    BleUser builtUser = buildUser();
                    bean = buildBean(qnScaleData, builtUser);

                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean);
                    }
                } else if (data[5] == 3) { //3 实时身高
                    // Live height is passed raw, not divided by ten as the height field above is.
                    int h = ConvertUtils.bytes2Int(data[11], data[12]);
                    QNLogUtils.logAndWrite(TAG, "实时身高为：" + h);
                    callback.getRealTimeHeight(h);
                } else if (data[5] == 4) {  //4 身高和体重
                    // The mode byte is shifted up by one, so a mode byte of 0 gives measureMode 1.
                    measureMode = ((int) data[15] & 0xff) + 1;
                    // Sub-status 0 finishes the measurement with no impedance check; sub-status 1
                    // only schedules measureResistanceAction; other values do nothing.
                    if (data[15] == 0) {
                        byte[] cmd = CmdBuilder.buildOverCmd(scaleType, 0x10);
                        callback.onWriteScaleData(uuid, cmd);
                        if (resistance50 >= 60000)
                            resistance50 = 0;
                        if (resistance500 >= 60000)
                            resistance500 = 0;

                        //是否有完整的阻抗测量
                        boolean hasMeasureResistance = false;
                        QNLogUtils.logAndWrite(TAG, "本次身高体重测量没有完整的阻抗测量");
                        QNLogUtils.logAndWrite(TAG, "本次04测量时的阻抗：resistance50：" + resistance50 + "  resistance500：" + resistance500);
                        qnScaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasMeasureResistance);
                        qnScaleData.setHeight(height);
                        qnScaleData.setHeightMode(measureMode);
                        int heartRate = (int) data[10] & 0xFF;
                        qnScaleData.setHeartRate(heartRate);


                        BleUser builtUser = buildUser();
                        bean = buildBean(qnScaleData, builtUser);

                        if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                            callback.onGetData(bean);
                        }
                    } else {
                        if (data[15] == 1) { //1:测量结束 等待计算数据
                            // Removing first makes repeated sub-status 1 frames restart the delay
                            // instead of queuing several runs.
                            mHandler.removeCallbacks(measureResistanceAction);
                            if (weight > 0) {
                                mHandler.postDelayed(measureResistanceAction, DecoderConst.DELAY_PREPARE_MEASURE_FAT);
                            }
                        }
                    }
                } else if (data[5] == 5) { //身高测量失败
                    callback.getRealTimeHeightFail();
                    QNLogUtils.logAndWrite(TAG, "身高测量失败");
                }
                break;
            case 0x61: //启动wifi配网命令返回
                // Reply to 0x60: the retry count is reset and the retry task cancelled whatever
                // the result. A short or failed reply sets state 21; success sends the first name
                // piece.
                intervalNum = 3;
                mHandler.removeCallbacks(startWifiRunnable);
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(true);
                break;
            case 0x63: //设置wifi名称命令返回
                // Acknowledges a 0x62 name piece; mNum is how many have been sent. After the last
                // one mNum is reset and 0x64 starts the password phase with the number of password
                // pieces.
                if (mWIFINameList == null || mNum == 0) break;
                if (mNum == mWIFINameList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi名字的命令完成");
                    if (mWIFISecretList != null) {
                        //发送设置wifi密钥命令
                        mNum = 0;
                        byte[] cmd = CmdBuilder.buildCmd(0x64, mWIFISecretList.size());
                        callback.onWriteScaleData(uuid, cmd);
                    } else {
                        changeMeasureState(21);
                    }
                    break;
                } else {
                    buildWIFICmd(true);
                }
                break;
            case 0x65: //设置wifi的密钥命令返回
                // Reply to 0x64; success sends the first password piece.
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    return;
                }
                buildWIFICmd(false);
                break;
            case 0x67: //设置wifi密钥命令返回，对应0x66 这个命令
                if (mWIFISecretList == null || mNum == 0) break;
                // Ends the password phase once mNum reaches or passes the piece count; with an
                // empty password list one piece without data is sent, mNum becomes 1 and this
                // branch is taken. serverNum is reset for the server phase.
                if (mNum == mWIFISecretList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                } else if (mNum > mWIFISecretList.size()) {
                    QNLogUtils.logAndWrite(TAG, "发送设置wifi秘钥命令完成");
                    changeMeasureState(30);
                    serverNum = 0;
                } else {
                    //发送设置wifi密钥命令
                    buildWIFICmd(false);
                    break;
                }
                break;
            case 0x69: //设置服务器命令返回
                // Reply to 0x68, the server-setup start; success sends the first server URL piece.
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "server ip设置失败");
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(0);
                break;
            case 0x6B: //设置服务器base_url命令返回
                if (serverUrlList == null || serverNum == 0) break;
                // After the last server URL piece serverNum is reset and 0x6E starts the fota
                // phase with its piece count.
                if (serverNum == serverUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "serverURL数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmd(0x6E, fotalUrlList.size());
                    callback.onWriteScaleData(uuid, cmd);
                } else {
                    buildServerCmd(0);
                    break;
                }
                break;
            case 0x6F: //启动或停止fota_url设置
                // Reply to 0x6E; success sends the first fota URL piece.
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "启动fotaurl设置失败");
                    changeMeasureState(31);
                    return;
                }
                buildServerCmd(1);
                break;
            case 0x71: //设置fota_url回复命令
                if (fotalUrlList == null || serverNum == 0) break;
                // After the last fota piece the key is sent as one 0x72 command of its ASCII
                // bytes, not split into pieces.
                if (serverNum == fotalUrlList.size()) {
                    serverNum = 0;
                    QNLogUtils.logAndWrite(TAG, "fotaurl数据发送完成");
                    byte[] cmd = CmdBuilder.buildCmdOther(0x72, 0x01, ConvertUtils.bytes2Ints((ConvertUtils.strToAscii(encryptionKey))));
                    callback.onWriteScaleData(uuid, cmd);
                } else {
                    buildServerCmd(1);
                    break;
                }
                break;
            case 0x73://设置加密密钥回复命令
                if (data.length < 3 || data[2] != 0x01) {
                    QNLogUtils.logAndWrite(TAG, "加密密钥设置失败");
                    changeMeasureState(31);
                    return;
                }
                // Two states are reported in this order: 32, then 22.
                changeMeasureState(32);
                changeMeasureState(22);
                QNLogUtils.logAndWrite(TAG, "加密密钥设置成功");
                QNLogUtils.logAndWrite(TAG, "WIFI服务器配置完成");
                QNLogUtils.logAndWrite(TAG, "秤端配网成功，流程完成");
                break;
            case 0x74: //连接wifi热点状态命令
                // A failed connect reply sets state 21; success acknowledges with 0x75 and, 100 ms
                // later, starts server setup with 0x68 and the server URL piece count.
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(21);
                    QNLogUtils.logAndWrite(TAG, "秤端连接网络失败");
                    break;
                }
                QNLogUtils.logAndWrite(TAG, "秤端连接网络成功");
                byte[] cmd = CmdBuilder.buildCmd(0x75, 0x01);
                callback.onWriteScaleData(uuid, cmd);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] cmd = CmdBuilder.buildCmd(0x68, serverUrlList.size());
                        callback.onWriteScaleData(uuid, cmd);
                        QNLogUtils.logAndWrite(TAG, "启动服务器配置的命令");
                    }
                }, 100);

                break;
            case 0x77: //当前wifi指定的ap状态回复命令
                // Reports the access-point status as state 34 when byte 2 is 1 and 35 otherwise,
                // including for short frames.
                if (data.length < 3 || data[2] != 0x01) {
                    changeMeasureState(35);
                    QNLogUtils.logAndWrite(TAG, "wifi未连接");
                } else {
                    changeMeasureState(34);
                    QNLogUtils.logAndWrite(TAG, "wifi已成功");
                }
                break;
        }
    }

    /**
     * Filled by sendWIFIInfo; each element is one piece sent in one command.
     */
    private ArrayList<byte[]> mWIFINameList;
    private ArrayList<byte[]> mWIFISecretList;
    private ArrayList<byte[]> serverUrlList;
    private ArrayList<byte[]> fotalUrlList;
    private String encryptionKey;
    /**
     * Index of the next Wi-Fi piece, shared by the name and password phases and reset between
     * them.
     */
    private int mNum;
    /**
     * Sends of the start command left before setup is reported as failed.
     */
    private int intervalNum = 3;//默认发送是三次
    /**
     * Index of the next server piece, shared by the server URL and fota phases and reset between
     * them.
     */
    private int serverNum = 0;


    private static final long INTERVAL_MILLS = 400;
    /**
     * Sends 0x60 with the name piece count every 400 ms until a 0x61 reply removes it. Runs at 0,
     * 400 and 800 ms send; at 1200 ms intervalNum is 0 and state 21 is set. Each send resets mNum
     * so name pieces start from the first.
     */
    private Runnable startWifiRunnable = new Runnable() {
        @Override
        public void run() {
            if (intervalNum <= 0) {
                QNLogUtils.error(TAG, "已经发送了三次启动wifi配网的命令了");
                changeMeasureState(21);
                return;
            }
            mNum = 0;
            //发送配网命令
            byte[] cmd = CmdBuilder.buildCmd(0x60, mWIFINameList.size());
            callback.onWriteScaleData(null, cmd);
            intervalNum--;
            QNLogUtils.logAndWrite(TAG, "发送开启wifi配网命令");
            mHandler.postDelayed(startWifiRunnable, INTERVAL_MILLS);
        }
    };

    /**
     * 设置wifi的名称和密码
     *
     * @param isName
     */
    private void buildWIFICmd(boolean isName) {
        // Sends the piece at mNum, then raises mNum, so commands carry a 1-based piece number:
        // three pieces go out as 1, 2 and 3. Past the end it logs and sends nothing; an empty list
        // sends one command with the number and no data.
        int cmd;
        ArrayList<byte[]> list;
        if (isName) {
            cmd = 0x62;
            list = mWIFINameList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi名称命令");
        } else {
            cmd = 0x66;
            list = mWIFISecretList;
            QNLogUtils.logAndWrite(TAG, "发送设置wifi密码命令");
        }
        byte[] chunkCmd;
        if (list == null) {
            QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令数据异常");
            return;
        }

        if (!list.isEmpty()) {
            if (mNum > list.size() - 1) {
                QNLogUtils.logAndWrite(TAG, "构建WIFI配网命令条数异常");
                return;
            }
            int[] ints = ConvertUtils.bytes2Ints(list.get(mNum));
            mNum++;
            chunkCmd = CmdBuilder.buildCmd(cmd, mNum, ints);
        } else {
            mNum++;
            chunkCmd = CmdBuilder.buildCmd(cmd, mNum);
        }
        callback.onWriteScaleData(null, chunkCmd);
    }

    /**
     * 设置服务器相关命令
     *
     * @param type 0 表示设置URL，1表示设置fotaURL
     */

    private void buildServerCmd(int type) {
        // Works like buildWIFICmd with serverNum as the index, except that a null or empty list
        // sends nothing.
        int cmd;
        ArrayList<byte[]> list;
        if (type == 0) {
            cmd = 0x6A;
            list = serverUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置server URL命令");
        } else {
            cmd = 0x70;
            list = fotalUrlList;
            QNLogUtils.logAndWrite(TAG, "发送设置fota lUrl命令");
        }
        byte[] chunkCmd;
        if (list == null || list.isEmpty()) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令数据异常");
            return;
        }

        if (serverNum > list.size() - 1) {
            QNLogUtils.logAndWrite(TAG, "构建配置服务器命令条数异常");
            return;
        }
        int[] ints = ConvertUtils.bytes2Ints(list.get(serverNum));
        serverNum++;

        chunkCmd = CmdBuilder.buildCmd(cmd, serverNum, ints);
        callback.onWriteScaleData(null, chunkCmd);
    }

    /**
     * 通过wifi配网的方式设置需要的wifi名字和密码
     *
     * @param heightScaleWiFIInfo
     * @return 返回是否设置成功，true为设置正确，false为不符合设置规范
     */
    @Override
    public boolean sendWIFIInfo(HeightScaleWiFIInfo heightScaleWiFIInfo) {
        // Checks run in a fixed order and the first failure sets its state code and returns false,
        // before any list or counter is changed.
        String wifiName = heightScaleWiFIInfo.getWifiName();
        String wifiPassword = heightScaleWiFIInfo.getWifiPassword();
        String serverUrl = heightScaleWiFIInfo.getServerUrl();
        String fotaUrl = heightScaleWiFIInfo.getFotaUrl();
        String encryptionKey = heightScaleWiFIInfo.getEncryptionKey();
        QNLogUtils.logAndWrite(TAG, "设置的wifi名称为：" + wifiName + ",serverUrl:" + serverUrl + ",fotaUrl:" + fotaUrl);
        if (wifiName == null) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称为空，不能设置");
            changeMeasureState(201);
            return false;
        }

        byte[] secretCode;
        if (TextUtils.isEmpty(wifiPassword)) {
            secretCode = new byte[0];
        } else {
            secretCode = ConvertUtils.strToAscii(wifiPassword);
        }
        // The name is sent as the ASCII text of its Base64 form with no line breaks, so a 32-byte
        // name becomes 44 characters; the password is sent as its plain ASCII bytes.
        byte[] wifiSSIC = ConvertUtils.strToAscii(Base64.encodeToString(wifiName.getBytes(), Base64.NO_WRAP));

        // The name limit counts the characters of the name, while the password limit counts its
        // bytes.
        if (heightScaleWiFIInfo.getWifiName().length() > 32) {
            QNLogUtils.logAndWrite(TAG, "WIFI名称超过32位");
            changeMeasureState(201);
            return false;
        } else if (secretCode.length > 64) {
            QNLogUtils.logAndWrite(TAG, "WIFI密钥超过64位");
            changeMeasureState(202);
            return false;
        } else if (TextUtils.isEmpty(serverUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置服务器地址为空");
            changeMeasureState(26);
            return false;
        } else if (TextUtils.isEmpty(fotaUrl)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置OTA地址为空");
            changeMeasureState(28);
            return false;
        } else if (TextUtils.isEmpty(encryptionKey)) {
            QNLogUtils.logAndWrite(TAG, "WIFI配置加密密钥为空");
            changeMeasureState(29);
            return false;
        }
        ArrayList<byte[]> charTempList;
        int singleLength = 16;

        //分包
        charTempList = ConvertUtils.splitArray(wifiSSIC, singleLength, singleLength);

        ArrayList<byte[]> charTempListPsw = new ArrayList<>();

        // An empty password leaves an empty list, which the password phase handles by sending one
        // piece with no data.
        if (secretCode.length > 0) {
            charTempListPsw = ConvertUtils.splitArray(secretCode, singleLength, singleLength);
        }

        this.mWIFINameList = charTempList;
        this.mWIFISecretList = charTempListPsw;

        // The local of the same name is stored in the field used later by the 0x71 step.
        this.encryptionKey = encryptionKey;
        byte[] serverUrlByte = ConvertUtils.strToAscii(serverUrl);
        byte[] fotaUrlByte = ConvertUtils.strToAscii(fotaUrl);
        ArrayList<byte[]> serverUrlByteList = ConvertUtils.splitArray(serverUrlByte, singleLength, singleLength);
        ArrayList<byte[]> fotaUrlByteList = ConvertUtils.splitArray(fotaUrlByte, singleLength, singleLength);
        this.serverUrlList = serverUrlByteList;
        this.fotalUrlList = fotaUrlByteList;
        // Counters are reset so a second call starts afresh; mNum is reset by startWifiRunnable.
        serverNum = 0;
        intervalNum = 3;

        changeMeasureState(20);

        //发送设置wifi名称命令
        mHandler.post(startWifiRunnable);
        return true;
    }

}
