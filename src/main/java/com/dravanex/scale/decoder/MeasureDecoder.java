package com.dravanex.scale.decoder;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;
import java.util.UUID;

/**
 * Base of the scale decoders: holds the scale, the user and the callback, tracks the
 * measurement state and builds the records the decoders report.
 */
public abstract class MeasureDecoder {

    protected BleScale mScale;
    protected BleUser mUser;
    protected MeasureCallback mCallback;
    /**
     * On the main looper, as decoders may be built on a Bluetooth thread without one.
     */
    protected Handler mHandler;
    /**
     * 1 until the first state change, so the decoders' "start measuring only from state 1"
     * check passes once.
     */
    protected int mBleState = 1;
    protected int scaleVersion;
    protected int bleVersion;

    public MeasureDecoder(BleScale scale, BleUser user, MeasureCallback callback) {
        this.mScale = scale;
        this.mUser = user;
        this.mCallback = callback;
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    public abstract void decodeData(UUID uuid, byte[] data);

    /**
     * Only records built after this call take the new scale's MAC and algorithm.
     */
    public void setScale(BleScale scale) {
        this.mScale = scale;
    }

    public void setUser(BleUser user) {
        this.mUser = user;
    }

    /**
     * Records the new state and reports it; every call is reported, repeated states included.
     */
    protected void changeMeasureState(int state) {
        // The state is stored before the callback runs, so code the callback triggers sees the new
        // state.
        mBleState = state;
        // Runs on the caller's thread. mCallback must not be null, or this throws
        // NullPointerException.
        mCallback.onMeasureStateChange(state);
    }

    /**
     * Raw value divided by the ratio: 6523 with ratio 100 gives 65.23 kg.
     */
    protected double decodeWeight(int raw, double ratio) {
        // Double division: a ratio of 0 gives Infinity, or NaN for raw 0, instead of throwing.
        return raw / ratio;
    }

    /**
     * A new record with the scale's MAC, and the scale's algorithm as the measure method.
     * The true resistances keep the same values as the reported ones.
     */
    protected BleScaleData buildData(double weight, Date measureTime, int resistance50, int resistance500,
                                     boolean hasMeasured) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setMeasureTime(measureTime);
        data.setResistance50(resistance50);
        data.setResistance500(resistance500);
        data.setTrueResistance50(resistance50);
        data.setTrueResistance500(resistance500);
        data.setHasMeasured(hasMeasured);
        // mScale must be set before any record is built, or this throws NullPointerException.
        data.setMac(mScale.getMac());
        data.setMethod(mScale.getAlgorithm());
        return data;
    }

    /**
     * Pairs the record with its user (protocol type 0). Body values are not computed here:
     * the receivers call generate().
     */
    protected ScaleMeasuredBean buildBean(BleScaleData data, BleUser user) {
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        bean.setUser(user);
        return bean;
    }
}
