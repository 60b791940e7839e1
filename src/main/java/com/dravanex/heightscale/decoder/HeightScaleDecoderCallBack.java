package com.dravanex.heightscale.decoder;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Callbacks the height scale decoder raises on top of the shared measurement callbacks: frames
 * to write, scale features, battery, stable weight and live height.
 */
public interface HeightScaleDecoderCallBack extends MeasureCallback {

    /**
     * @param uuid the characteristic to write, or null for the scale's write characteristic
     */
    void onWriteScaleData(UUID uuid, byte[] data);

    void isHeartRateScale(boolean isHeartRate);

    /**
     * The uuid names the characteristic the battery level is read from.
     */
    void readBattery(UUID uuid);

    /**
     * @param battery the battery level, or -1 when the scale does not report one
     */
    void onGetBatteryInfo(int battery);

    void getStableWeightData(double weight);

    void getRealTimeHeight(double height);

    /**
     * Raised in place of getRealTimeHeight when no height value was obtained.
     */
    void getRealTimeHeightFail();
}
