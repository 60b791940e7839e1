package com.dravanex.scale.decoder.ble;

import java.util.UUID;

/**
 * A decoder for a connected body scale.
 */
public interface QNDecoder {

    /**
     * Decodes a notification or read value from the characteristic uuid; null data is ignored.
     */
    void decode(UUID uuid, byte[] data);

    /**
     * Sends the computed fat and BMI with their levels to a heart-rate scale.
     */
    void sendFatAndBmiLevel(UUID uuid, double bodyfat, int bodyfatLevel, double bmi, int bmiLevel);
}
