/*
 * Decodes advertising packets from a one-way broadcast kitchen scale and passes every accepted
 * packet straight to the FoodMeasureCallback. Only decodeData(byte[], ScanResult) does any work;
 * the UUID overload is empty. A ScaleInfo carries the device type and unit and is handed to the
 * RealScaleInfoListener whenever the unit changes.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.FoodMeasureCallback;
import com.dravanex.scale.decoder.FoodietMeaureDecoder;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;

import java.util.UUID;

/**
 * 广播称重秤测量数据解析类
 */
public class BroadcastFoodietDecoderImpl extends FoodietMeaureDecoder {
    public static final String TAG = BroadcastFoodietDecoderImpl.class.getSimpleName();

    private ScaleInfo mScaleInfo;
    private FoodMeasureCallback foodMeasureCallback;
    private Context mCtx;


    public BroadcastFoodietDecoderImpl(Context mCtx, BleScale mScale, BleUser mUser, FoodMeasureCallback mCallback) {
        super(mScale, mUser, mCallback);

        this.mCtx = mCtx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
        // Same object as the callback given to the superclass, kept under its food-scale type so
        // that getFoodScaleData can be called on it.
        foodMeasureCallback = mCallback;

    }

    @Override
    public void decodeData(UUID serviceUUID, byte[] datas) {
    }

    @Override
    public void decodeData(byte[] bytes, ScanResult scanResult) {
        // A null result means the packet was rejected, and it is ignored.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(bytes, ScaleType.SCALE_BROADCAST_SINGLE_FOODIET);
        if(baseBroadcastData == null) return ;
        byte scaleTypeByte = bytes[10];
        // Takes bit 4 of byte 10, giving 0 or 1: 0x10 gives 1, 0x20 gives 0.
        int scaleType = (scaleTypeByte >> 4) & 0x01;
        mScaleInfo.setBroadCastDeviceType(scaleType);
        int unitType = baseBroadcastData.getUnitType();
        RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
            // Unlike the body-fat decoders, this stores and compares the raw broadcast unit
            // without converting it.
            boolean isScaleInfoChanged = mScaleInfo.getScaleUnit() != unitType;
            if (isScaleInfoChanged) {
                mScaleInfo.setScaleUnit(unitType);
                scaleInfoListener.onScaleInfo(mScaleInfo);

            }
        }
        scaleVersion = baseBroadcastData.getScaleVersion();
        double finalWeight = baseBroadcastData.getWeight();

        boolean isnaegtive = baseBroadcastData.isNegative();//正负
        boolean isPeel = baseBroadcastData.isPeel();
        boolean isoverload = baseBroadcastData.isOverload();//溢出
        boolean isSteady = baseBroadcastData.isSteady();//台秤是否稳定
        double weightradio = baseBroadcastData.getWeightRadio();
        // There is no steadiness filtering or dedupe here; the flags, weight, version, scan result
        // and weight ratio are forwarded for every parsed packet.
        foodMeasureCallback.getFoodScaleData(isPeel, isnaegtive, isoverload, finalWeight, scaleVersion, isSteady, scanResult, weightradio);
    }

}
