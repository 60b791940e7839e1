/*
 * Decodes frames from a food scale and writes its unit, standby, tare and power-off commands. Each
 * 0x10 frame unpacks flags, a ratio and the weight into callback.getFoodScaleData. It also records
 * the scale's unit and standby support, which setUnit and setStandby check before writing. Other
 * frames are replies that are only logged, plus a scale request forwarded to
 * callback.onFetchIsStartPeel.
 */
package com.dravanex.scale.decoder.ble;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.decoder.CmdBuilder;
import com.dravanex.scale.decoder.FoodMeasureBleCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.UUID;

public class QNFoodDecoderImpl extends FoodietMeaureDecoder {
    private final String TAG = "QNFoodDecoderImpl";

    protected FoodMeasureBleCallback callback;

    /**
     * Unit from the last weight frame, in the scale's own encoding; it is 0 until the first frame
     * arrives.
     */
    private int unit;
    private boolean isSupportStandby;
    private double weightRadio;

    private ScaleInfo mScaleInfo;

    public QNFoodDecoderImpl(BleScale mScale, BleUser mUser,
                             FoodMeasureBleCallback mCallback) {
        super(mScale, mUser, mCallback);
        this.callback = mCallback;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID uuid, byte[] datas) {
        if (null == datas) {
            return;
        }
        switch (datas[0]) {
            case 0x10:
                int scaleVersion = datas[4] & 0xFF;
                int bleType = datas[6] & 0xFF;
                QNLogUtils.logAndWrite(TAG, "蓝牙方案类型为：" + bleType + ",0x01-Nordic方案，0x02-TLRS8232方案，0x03-合泰BC7601方案，0x04-杰理AC6368A方案");
                unit = datas[7] & 0xFF;
                int length = datas.length;
                // Standby support is read only from 13-byte frames; other lengths keep the
                // previous value, which starts false.
                if (length == 13) {
                    isSupportStandby = (datas[11] & 0x01) == 1;
                }
                // Flag bits: 0 isPeel, 1 isNegative, 2 isOverload, 3 isSteady, 4 the ratio, 5-6
                // battery and 7 range; battery and range are only logged.
                int flags = datas[8] & 0xFF;
                boolean isPeel = (flags & 0x01) == 1;
                boolean isNegative = (flags >> 1 & 0x01) == 1;
                boolean isOverload = (flags >> 2 & 0x01) == 1;
                boolean isSteady = (flags >> 3 & 0x01) == 1;
                int batteryNumber = flags >> 5 & 0x03;//电量
                int range = flags >> 7 & 0x01;//量程
                int ratioFlag = flags >> 4 & 0x01;//0：倍率1；1：倍率0.1
                if (ratioFlag == 0) {
                    weightRadio = 1;
                } else {
                    weightRadio = 0.1;
                }
                QNLogUtils.logAndWrite(TAG, "batteryNumber=" + batteryNumber + ",weightRadio=" + weightRadio + ",range=" + range);
                // If bytes 9 and 10 give 1234 and bit 4 is set, the reported weight is 123.4.
                double weight = ConvertUtils.bytes2Int(datas[9], datas[10]) * weightRadio;

                RealScaleInfoListener listener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
                if(listener != null && mScaleInfo != null) {
                    // Only a unit change is pushed to the listener, not every reading; the stored
                    // unit is in its converted form, so the change is checked in that form.
                    boolean isChange = mScaleInfo.getScaleUnit() != UnitTransform.foodietBleToFoodietProtocol(unit);
                    if (isChange) {
                        mScaleInfo.setScaleUnit(UnitTransform.foodietBleToFoodietProtocol(unit));
                        listener.onScaleInfo(mScaleInfo);
                    }
                }

                // There is no scan result for a data frame, so null is passed.
                callback.getFoodScaleData(isPeel, isNegative, isOverload, weight, scaleVersion, isSteady, null, weightRadio);
                break;
            case 0x14:
                // Status bytes 0, 1 and 2 are only logged; other values are ignored.
                int result = datas[2];
                if (result == 0) {
                    QNLogUtils.logAndWrite(TAG, "设置失败");
                } else if (result == 1) {
                    QNLogUtils.logAndWrite(TAG, "设置单位成功");
                } else if (result == 2) {
                    QNLogUtils.logAndWrite(TAG, "设置去皮成功");
                }
                break;
            case 0x15: //通知APP秤端启动去皮功能
                byte[] cmds = CmdBuilder.buildCmd(0x16, datas[2]);
                // Only a status byte of 1 is passed on as true.
                boolean isStartPeel = datas[2] == 0x01;
                QNLogUtils.logAndWrite(TAG, "秤端通知APP秤端启动去皮操作：" + isStartPeel);
                callback.onFetchIsStartPeel(isStartPeel);
                break;
            case 0x18:
                boolean standbyResult = (datas[2] == 0x01);
                QNLogUtils.logAndWrite(TAG,"待机时间设置回复："+standbyResult);
                break;
        }
    }

    /**
     * Compares the configured unit, converted to the scale's encoding, with the last reported unit
     * and writes 0x13 only when they differ; without a config nothing is sent.
     */
    public void setUnit() {
        BleScaleConfig config = ScaleConfigManager.getInstance().getScaleConfig();
        if (null != config) {
            int targetUnit = UnitTransform.foodietToBleProtocol(config.getScaleUnit());
            if (unit != targetUnit) {
                byte[] cmd = CmdBuilder.buildCmd(0x13, targetUnit);
                callback.writBleData(cmd);
            }
        }
    }

    /**
     * Nothing is sent until a 13-byte weight frame reports support; the 0x18 reply is only logged.
     */
    public void setStandby(int time) {
        QNLogUtils.logAndWrite(TAG, "是否支持setStandby:" + isSupportStandby);
        if (isSupportStandby) {
            byte[] cmd = CmdBuilder.buildCmd(0x17, time);
            callback.writBleData(cmd);
        }
    }

    /**
     * Uses opcode 0x13 like setUnit and turnOff, with payload 0x20; false sends nothing.
     */
    public void setPeel(boolean isPeel) {
        QNLogUtils.logAndWrite(TAG, "设置是否去皮:" + isPeel);
        if (isPeel) {
            byte[] cmd = CmdBuilder.buildCmd(0x13, 0x20);
            callback.writBleData(cmd);
        }
    }

    public void turnOff() {
        QNLogUtils.logAndWrite(TAG, "设置关机");
        // Same 0x13 opcode, with payload 0x40.
        byte[] cmd = CmdBuilder.buildCmd(0x13, 0x40);
        callback.writBleData(cmd);
    }
}
