package com.dravanex.scale.decoder.ble;

import com.dravanex.scale.decoder.MeasureCallback;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.UUID;

/**
 * Callback of the connected body-scale decoders: writes to the scale and reports what it says.
 */
public interface QNDecoderCallback extends MeasureCallback {

    /**
     * True when the Holtek service ffb0 was found on the scale.
     */
    boolean isHoltek();

    /**
     * Each write method names its target characteristic by uuid.
     */
    void onWriteScaleData(UUID uuid, byte[] data);

    void onWriteBleData(UUID uuid, byte[] data);

    void onWriteModelData(UUID uuid, byte[] data);

    /**
     * A heart-rate scale waits for the fat and BMI levels of this measurement.
     */
    void onNeedSetFatAndBmiLevel(UUID uuid, ScaleMeasuredBean bean);

    void readBattery(UUID uuid);

    /**
     * Battery percentage, or -1 when the scale cannot report it.
     */
    void onGetBatteryInfo(int battery);

    void isHeartRateScale(boolean isHeartRateScale);

    void getWriteScaleModel(String mac, String modelId);

    void writeScaleModelSuccess();

    void getStableWeightData(double weight);

    void getScaleInfo(int scaleVersion, int bleVersion);
}
