package com.dravanex.scale.other.lefu.ble;

import com.dravanex.scale.decoder.MeasureCallback;

import java.util.UUID;

/**
 * Callbacks the Lefu decoder raises on top of the shared measurement callbacks: frames to write
 * and the stable weight.
 */
public interface LefuDecoderCallback extends MeasureCallback {

    /**
     * uuid names the characteristic the frame is to be written to.
     */
    void onWriteScaleData(UUID uuid, byte[] data);

    void getStableWeightData(double weight);
}
