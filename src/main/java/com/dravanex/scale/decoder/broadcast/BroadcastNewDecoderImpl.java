/*
 * Decodes a newer broadcast body-fat scale format by reading fields straight from the raw packet
 * bytes, without BaseBroadcastData. Each packet of 17 bytes or more yields a resistance, device
 * type, unit, steadiness flag and weight. Unsteady weights stream as real-time values, and steady
 * ones become one measurement per serial number in byte 4.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.utils.ConvertUtils;

import java.util.Calendar;
import java.util.UUID;

/**
 * 新广播测量数据解析类
 */
public class BroadcastNewDecoderImpl extends MeasureDecoder {

    public static final String TAG = BroadcastNewDecoderImpl.class.getSimpleName();
    private Context mCtx;
    private ScaleInfo mScaleInfo;
    /**
     * Serial byte of the last steady packet. It starts at 0, so a first steady packet with serial
     * 0 is not reported.
     */
    private int serialNumber;

    public BroadcastNewDecoderImpl(Context mCtx, BleScale mScale, BleUser mUser, MeasureCallback mCallback) {
        super(mScale, mUser, mCallback);
        this.mCtx = mCtx;
        mScaleInfo = new ScaleInfo();
        // The unit starts at 0, so the first packet's converted unit is compared against 0.
        mScaleInfo.setScaleUnit(0);
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
    }

    @Override
    public void decodeData(UUID serviceUUID, byte[] datas) {
        if(datas == null){
            return;
        }
        // Packets shorter than 17 bytes are dropped; indexes up to 10 are read below.
        if(datas.length < 17){
            return;
        }

        // Unsigned byte 7 times 10; for example, 0x32 (50) gives 500.
        int resistanceValue = (datas[7]&0x00ff)*10;
        byte statusByte = datas[10];
        int scaleType = (statusByte&0x08)>>3;//鞋秤为01
        mScaleInfo.setBroadCastDeviceType(scaleType);
        byte unitByte = datas[10];
        // Bits 1 and 2 of byte 10; for example, 0x05 gives 2. A value of 0 is replaced by 1 before
        // conversion.
        int unitType = ((unitByte>>1)&0x03);
        if (unitType == 00) {
            unitType =1;
        }
        RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
            boolean isScaleInfoChanged = (mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType));
            if (isScaleInfoChanged) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                scaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        // Bit 0 of the same status byte: 0x05 is steady, 0x04 is not.
        boolean isSteady = ((statusByte&0x01) == 0x01);
        // Bytes 5 and 6 are joined by ConvertUtils.bytes2Int and then scaled by decodeWeight with
        // 100.00.
        double finalWeight = decodeWeight(ConvertUtils.bytes2Int(datas[5],datas[6]), 100.00);
        // This is checked before steadiness, so a positive resistance moves to the body-fat state
        // even on an unsteady packet.
        if (resistanceValue > 0) {
            changeMeasureState(DecoderConst.STATE_BODYFAT);
        }
        if (isSteady) {
            BleScaleData bleScaleData = buildData(finalWeight, Calendar.getInstance().getTime(), resistanceValue, 0, false);
            ScaleMeasuredBean data = buildBean(bleScaleData, mUser);
            // 同一序号的稳定数据只上报一次
            if (serialNumber != datas[4]) {
                mCallback.onGetData(data);
                changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
            }
            // Updated on every steady packet. datas[4] is a signed byte, so serials of 0x80 and
            // above are stored as negative numbers, the same way on both sides of the comparison.
            serialNumber = datas[4];
        } else {
            mCallback.onGetRealTimeWeight(finalWeight, 0);
            changeMeasureState(DecoderConst.STATE_REAL_TIME);
        }

    }

}
