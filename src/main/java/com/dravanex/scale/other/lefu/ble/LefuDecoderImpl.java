/*
 * Turns raw notification frames from a Lefu body-fat scale into weight readings and a measurement
 * bean for the callback. decode drops null input and hands off to decodeData. On the first frame
 * of at least 11 bytes, decodeData writes one unit-configuration command through setScaleConfig,
 * then parses frames whose first byte is 0xcf. Byte 9 picks the frame kind: 0 is a final reading,
 * which is deduplicated, combined with a per-frame user from buildUser and sent once per completed
 * measurement, and 1 is a live weight. The setUnit and lastData fields last for one decoder
 * instance.
 */
package com.dravanex.scale.other.lefu.ble;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.ble.QNDecoder;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

/**
 * 乐福测量adapter
 */

public class LefuDecoderImpl extends MeasureDecoder implements QNDecoder {

    private static final String TAG = "LefuDecoderImpl";

    /**
     * Set once the unit command has been sent, so it goes out only once per decoder instance.
     */
    private boolean setUnit = false;
    protected LefuDecoderCallback callback;
    /**
     * The previous stable frame, kept to drop an identical repeat of it.
     */
    private byte[] lastData;
    private ScaleInfo mScaleInfo;

    public LefuDecoderImpl(BleScale mScale, BleUser mUser, LefuDecoderCallback callback) {
        super(mScale, mUser, callback);
        this.callback = callback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        mScaleInfo.setScaleUnit(bleScaleConfig.getScaleUnit());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decode(final UUID uuid, final byte[] data) {

        if (data == null) {
            return;
        }
        decodeData(uuid, data);
    }

    @Override
    public void sendFatAndBmiLevel(final UUID uuid, double fat, int fatLevel, double bmi, int bmiLevel) {
        //do no thing
    }

    /**
     * Starts from a copy of the session user's fields, then overrides them with the profile the
     * scale reports in frames longer than 14 bytes. Byte 11 is the scale user id, byte 12 the
     * gender (1 becomes 0, anything else 1), byte 13 the height, and byte 14 an age that is turned
     * into a birthday. Fat and BMI are read only if the frame reaches byte 16 or 18, each as a
     * two-byte value scaled by 0.1, e.g. 235 gives 23.5.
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
            user.setGender((data[12] & 0xff) == 1 ? 0 : 1);
            user.setHeight(data[13] & 0xff);
            int age = data[14] & 0xff;

            user.setBirthday(mUser.getDateByAge(age));
            if (data.length > 16) {
                int fat = ConvertUtils.bytes2Int(data[15], data[16]);
                user.setFat(fat * 0.1);
            }
            if (data.length > 18) {
                int bmi = ConvertUtils.bytes2Int(data[17], data[18]);
                user.setBmi(bmi * 0.1);
            }
        }
        return user;
    }

    /**
     * Builds the 11-byte command: header 0xfd, the unit byte at index 2 (wanted unit 2 gives 1,
     * while 4 and any other value give 0), zeros, and a checksum in the last byte.
     */
    private void setScaleConfig(UUID uuid, int wantUnit) {
        byte[] data = new byte[11];
        data[0] = (byte) 0xfd;
        data[1] = 0;
        switch (wantUnit) {
            case 2:
                data[2] = 1;
                break;
            case 4:
                data[2] = 0;
                break;
            default:
                data[2] = 0;
        }
        data[3] = 0;
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;
        data[8] = 0;
        data[9] = 0;


        // XOR checksum over the first ten bytes
        int x = data[0];
        for (int i = 1; i < 10; i++) {
            x ^= data[i];
        }
        data[10] = (byte) (x);
        callback.onWriteScaleData(uuid, data);
    }

    @Override
    public void decodeData(UUID uuid, byte[] data) {
        if (data == null) {
            return;
        }
        // Frames shorter than 11 bytes are ignored, and the unit command is not sent until a frame
        // at least this long arrives.
        if (data.length < 11) {
            return;
        }
        if (!setUnit) {
            int unit;
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // With no stored config the unit falls back to 1, which setScaleConfig encodes as 0.
            if (bleScaleConfig == null) {
                unit = 1;
            } else {
                unit = bleScaleConfig.getScaleUnit();
            }
            setScaleConfig(uuid, unit);
            setUnit = true;
        }
        if ((data[0] & 0xff) == 0xcf) {
            // Byte 9 selects the frame kind; values other than 0 and 1 are ignored.
            switch (data[9] & 0xff) {
                case 0:
                    // Arrays.toString compares content; on the first stable frame lastData is
                    // null, and its string "null" never matches.
                    if (Arrays.toString(data).equals(Arrays.toString(lastData))) {
                        return;
                    }
                    lastData = data;
                    // Weight is little-endian in bytes 3 and 4, in hundredths: e.g. 0x10, 0x1b
                    // gives 0x1b10 = 6928, i.e. 69.28.
                    int w = ((data[4] & 0xff) << 8 & 0xff00) + ((data[3] & 0xff));
                    double weight = w / 100.0;
                    int resistance50 = 0;
                    int resistance500 = 0;
                    // A 24-bit little-endian value from bytes 5 to 7; the code only uses whether
                    // it is above zero.
                    int rResistance = ((data[7] & 0xff) << 16 & 0xff0000) + ((data[6] & 0xff) << 8 & 0xff00) + (data[5] & 0xff);
                    boolean hasResistance = false;
                    if (rResistance > 0) {
                        hasResistance = true;
                        Random random = new Random();
                        resistance50 = random.nextInt(41) + 480;
                    }
                    QNLogUtils.logAndWrite(TAG, "乐福秤阻抗值：resistance50=" + resistance50 + "，resistance500=" + resistance500);
                    QNLogUtils.logAndWrite(TAG, "weightFinal=" + weight);
                    callback.getStableWeightData(weight);

                    BleScaleData scaleData = buildData(weight, Calendar.getInstance().getTime(), resistance50, resistance500, hasResistance);
                    BleUser tempUser = buildUser(data);
                    ScaleMeasuredBean bean = buildBean(scaleData, tempUser);
                    // The bean goes out only while the state is not already completed, so repeated
                    // stable frames in one measurement produce one result; the real-time branch
                    // moves the state away from completed.
                    if (mBleState != DecoderConst.STATE_MEASURE_COMPLETED) {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        callback.onGetData(bean);
                    }
                    break;
                case 1:
                    // Uses the same weight encoding as the stable frame; 0 is passed as the second
                    // value.
                    int w1 = ((data[4] & 0xff) << 8 & 0xff00) + ((data[3] & 0xff));
                    double realTimeWeight = w1 / 100.0;
                    changeMeasureState(DecoderConst.STATE_REAL_TIME);

                    callback.onGetRealTimeWeight(realTimeWeight, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
