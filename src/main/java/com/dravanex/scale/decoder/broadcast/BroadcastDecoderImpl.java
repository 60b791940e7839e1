/*
 * Decodes advertising packets from a broadcast body-fat scale into real-time weights and finished
 * measurements, and answers each packet by advertising back. decodeData parses the bytes through
 * BaseBroadcastData and records the versions and unit in a ScaleInfo that it hands to the
 * registered RealScaleInfoListener. It then either streams an unsteady weight or reports one
 * steady measurement per measure code. On API 21 and above, every decoded packet also restarts the
 * reply advertisement through QNAdvertiseManager, and stopAdvertise ends it.
 */
package com.dravanex.scale.decoder.broadcast;

import android.content.Context;
import android.os.Build;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.RealScaleInfoListener;
import com.dravanex.scale.config.RealScaleInfoManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.decoder.AdvertiseStatusCallback;
import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.decoder.utils.UnitTransform;
import com.dravanex.scale.measure.broadcast.QNAdvertiseManager;
import com.dravanex.scale.model.BaseBroadcastData;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleConfig;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Calendar;
import java.util.UUID;

/**
 * 广播体脂称
 */

public class BroadcastDecoderImpl extends MeasureDecoder implements AdvertiseStatusCallback {

    /**
     * Measure code of the last steady packet that was reported. It starts at 0, so a first steady
     * packet carrying code 0 is treated as a repeat and skipped.
     */
    private int lastMeasureCode;
    /**
     * Holds the scale's category, versions and last reported unit, and is passed to the listener
     * whenever the unit changes.
     */
    private ScaleInfo mScaleInfo;
    private Context mCtx;
    private static final String TAG = "BroadcastDecoderImpl";

    public BroadcastDecoderImpl(Context mCtx,BleScale mScale, BleUser mUser, MeasureCallback mCallback) {
        super(mScale, mUser, mCallback);
        this.mCtx = mCtx;
        mScaleInfo = new ScaleInfo();
        mScaleInfo.setScaleCategory(mScale.getScaleCategory());
    }


    @Override
    public void decodeData(UUID uuid, byte[] datas) {

        // The parser returns null for packets it rejects; those are dropped without touching state
        // or callbacks.
        BaseBroadcastData baseBroadcastData = BaseBroadcastData.buildData(datas, ScaleType.SCALE_BROADCAST_DOUBLE);
        if(baseBroadcastData == null) return;
        boolean isSteady = baseBroadcastData.isSteady();
        int unitType = baseBroadcastData.getUnitType();
        bleVersion =  baseBroadcastData.getBleVersion();
        mScaleInfo.setBleVersion(bleVersion);
        scaleVersion =baseBroadcastData.getScaleVersion();
        mScaleInfo.setScaleVersion(scaleVersion);
        RealScaleInfoListener scaleInfoListener = RealScaleInfoManager.getInstance().getRealScaleInfoListener();
        if (scaleInfoListener != null && mScaleInfo != null) {
            // The broadcast unit is converted with broadcastToBle before the comparison, so the
            // listener fires once per unit change: for the first packet after construction and
            // then only when the scale's unit switches. The stored unit is only updated while a
            // listener is registered.
            boolean isScaleInfoChanged = mScaleInfo.getScaleUnit() != UnitTransform.broadcastToBle(unitType);
            if (isScaleInfoChanged) {
                mScaleInfo.setScaleUnit(UnitTransform.broadcastToBle(unitType));
                scaleInfoListener.onScaleInfo(mScaleInfo);
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            BleScaleConfig bleScaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
            // Runs for every packet, steady or not. The configured unit is converted back to
            // broadcast numbering with bleToBroadcast, the reverse of the conversion above.
            QNAdvertiseManager.getInstance(BroadcastDecoderImpl.this).advertise(mCtx,mScale.getMac(), mScale.getModelId(), UnitTransform.bleToBroadcast(bleScaleConfig.getScaleUnit()));
        }

        double weightG = baseBroadcastData.getWeight();
        if(isSteady) {
            int measureCode = baseBroadcastData.getMeasureCode();
            // The same steady reading can arrive in many packets; only a changed measure code
            // yields a new result.
            if (lastMeasureCode != measureCode) {
                lastMeasureCode = measureCode;
            } else {
                return;
            }

            int resistanceValue = baseBroadcastData.getResistanceValue();
            // A positive resistance means impedance was measured, so the body-fat state is entered
            // before the result is built.
            if (resistanceValue > 0) {
                changeMeasureState(DecoderConst.STATE_BODYFAT);
            }
            // The result is timestamped at decode time with the phone's clock, not with a time
            // taken from the packet.
            BleScaleData bleScaleData = buildData(weightG, Calendar.getInstance().getTime(),resistanceValue, 0, false);
            ScaleMeasuredBean data = buildBean(bleScaleData, mUser);
            mCallback.onGetData(data);
            changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
        } else {
            // Unsteady packets are streamed as real-time weight every time, with no dedupe.
            mCallback.onGetRealTimeWeight(weightG, 0);
            changeMeasureState(DecoderConst.STATE_REAL_TIME);
        }
    }
    /**
     * Below API 21 this returns false without calling the manager.
     */
    public boolean stopAdvertise() {
        if (Build.VERSION.SDK_INT >= 21) {
            boolean   ifsuc = QNAdvertiseManager.getInstance(BroadcastDecoderImpl.this).stop(mCtx);
            QNLogUtils.log(TAG, "stopAdvertise:" + ifsuc);
            return ifsuc;
        }
        return false;
    }

    @Override
    public void onStartSuccess() {

    }


    @Override
    public void onStartFailure() {

    }

}
