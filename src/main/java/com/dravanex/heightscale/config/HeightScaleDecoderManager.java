package com.dravanex.heightscale.config;

import com.dravanex.heightscale.decoder.HeightScaleDecoder;

/**
 * Holds the decoder of the connected height scale, so WiFi setup can reach it; null when no
 * height scale is connected.
 */
public class HeightScaleDecoderManager {

    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static final HeightScaleDecoderManager instance = new HeightScaleDecoderManager();

    /**
     * Set on the Bluetooth callback thread, read elsewhere.
     */
    private volatile HeightScaleDecoder heightScaleWifiDecoder;

    private HeightScaleDecoderManager() {
    }

    public static HeightScaleDecoderManager getInstance() {
        return instance;
    }

    /**
     * Pass null when the height scale disconnects, so the field keeps meaning null when none is
     * connected.
     */
    public void setHeightScaleWifiDecoder(HeightScaleDecoder heightScaleWifiDecoder) {
        this.heightScaleWifiDecoder = heightScaleWifiDecoder;
    }
}
