package com.dravanex.scale.decoder;

/**
 * Callback of the connected food-scale decoder.
 */
public interface FoodMeasureBleCallback extends FoodMeasureCallback {

    /**
     * Writes a built command to the scale.
     */
    void writBleData(byte[] data);

    void setStandby(int time);

    /**
     * The scale reported that it started taring.
     */
    void onFetchIsStartPeel(boolean isStartPeel);
}
