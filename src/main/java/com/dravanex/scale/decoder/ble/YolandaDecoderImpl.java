/*
 * Decodes measurement frames from a body scale and answers each with the commands the exchange
 * expects. A 0x12 frame sets the scale type used in every outgoing command and triggers the unit,
 * height, age and gender config. 0x10 frames then carry the weight, with a status byte for
 * real-time, stable and final readings. The stable frame supplies the resistance, which is kept in
 * fields until the final frame builds the measured bean, delivered once per completed state.
 */
package com.dravanex.scale.decoder.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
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

import java.util.Calendar;
import java.util.UUID;

public class YolandaDecoderImpl extends MeasureDecoder implements
        QNDecoder {

    private static final String TAG = "YolandaDecoderImpl";

    protected QNDecoderCallback callback;

    private double weightRatio = 10;
    private boolean hasMeasuredResistance = false;
    private int resistance500;
    private int resistance50;
    /**
     * Scale type from byte 2 of the 0x12 frame; it is 0 until one arrives and is sent in every
     * command written here.
     */
    private int scaleType;

    private ScaleInfo mScaleInfo;

    public YolandaDecoderImpl(BleScale mScale, BleUser mUser,
                              QNDecoderCallback mCallback) {
        super(mScale, mUser, mCallback);
        this.callback = mCallback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(config.getScaleUnit());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decode(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    /**
     * Maps the configured unit to the byte the scale expects: 2 and 8 become 2, while 4 and any
     * other value become 1. The gender byte is inverted: gender 1 sends 0, anything else sends 1.
     */
    private void setScaleConfig(UUID uuid, int targetUnit) {
        byte unit;
        switch (targetUnit) {
            case 2:
                unit = 2;
                break;
            case 4:
                unit = 1;
                break;
            case 8:
                unit = 2;
                break;
            default:
                unit = 1;
        }

        byte[] cmd = CmdBuilder.buildCmd(0x13, scaleType, mUser.getHeight(), mUser.calcAge(), mUser.getGender() == 1 ? 0 : 1, unit);
        callback.onWriteScaleData(uuid, cmd);
    }

    private boolean hasSendStartMeasure;

    /**
     * Body fat and BMI are sent as tenths, truncated and split into high and low bytes: body fat
     * 23.45 gives 234, sent as 0x00 and 0xEA.
     */
    @Override
    public void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel) {
        int _bodyfat = (int) (bodyfat * 10);
        int _bmi = (int) (bmi * 10);
        byte[] cmd = CmdBuilder.buildCmd(0x1f, scaleType, 0x10, _bodyfat >> 8, _bodyfat & 0xFF, bodyfatLevel, _bmi >> 8, _bmi & 0xFF, bmiLevel);
        callback.onWriteScaleData(uuid, cmd);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }

        switch (data[0]) {
            case 0x10://实时体重
                double weight = decodeWeight(ConvertUtils.bytes2Int(data[3],
                        data[4]), weightRatio);
                // Byte 5 is the status: 0 real-time, 1 stable, 2 final; other values are dropped.
                if (data[5] == 0x00) {
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);
                    callback.onGetRealTimeWeight(weight, 0);
                } else if (data[5] == 0x01) {
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType,
                            0x10);
                    callback.onWriteScaleData(uuid, receiveCmd);
                    // Resistance is read once from the stable frame and stored as both values; the
                    // flag turns true only when it is positive, and no code in this class sets it
                    // back to false.
                    resistance50 = ConvertUtils.bytes2Int(data[6], data[7]);
                    resistance500 = resistance50;
                    if (resistance50 > 0) {
                        hasMeasuredResistance = true;
                    }
                    QNLogUtils.logAndWrite(TAG, "本次测量时是否有完整的阻抗测量："
                            + hasMeasuredResistance + ",阻抗值为：" + resistance50);

                    // After acknowledging, the user info frame 0x11 is written before the stable
                    // weight is reported.
                    byte[] userCmd = CmdBuilder.buildUserInfoCmd(0x11, scaleType,
                            mUser);
                    callback.onWriteScaleData(uuid, userCmd);
                    callback.getStableWeightData(weight);
                } else if (data[5] == 0x02) {
                    byte[] receiveCmd = CmdBuilder.buildOverCmd(scaleType,
                            0x10);
                    callback.onWriteScaleData(uuid, receiveCmd);
                    // The final frame reuses the resistances stored from the stable frame; the
                    // state check keeps onGetData from firing again for repeated final frames
                    // while the state stays completed.
                    BleScaleData scaleData = buildData(weight,
                            Calendar.getInstance().getTime(), resistance50,
                            resistance500, hasMeasuredResistance);
                    ScaleMeasuredBean bean = buildBean(scaleData, mUser);
                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean);
                    }
                }
                break;
            case 0x12:
                // scaleType is taken before the length check, so even a short 0x12 frame updates
                // it.
                scaleType = ConvertUtils.byte2Int(data[2]);
                if (data.length < 10) {
                    return;
                }
                // hasSendStartMeasure is never cleared in this class, so the start state is
                // reported at most once per decoder, and only while mBleState is 1.
                if (!hasSendStartMeasure && mBleState == 1) {
                    hasSendStartMeasure = true;
                    changeMeasureState(DecoderConst.STATE_START_MEASURE);
                }
                BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
                // With no config, unit 1 is used, which setScaleConfig also sends as 1.
                int targetUnit = bleScaleConfig == null ? 1 : bleScaleConfig.getScaleUnit();
                setScaleConfig(uuid, targetUnit);
                break;
            case 0x14:
                // This frame is only acknowledged; its content is not read.
                byte[] cmds = CmdBuilder.buildOverCmd(scaleType, 0x14);
                callback.onWriteScaleData(uuid, cmds);
                break;
        }
    }
}
