package com.dravanex.heightscale.decoder;

import com.dravanex.heightscale.model.HeightScaleWiFIInfo;

import java.util.UUID;

/**
 * Decoder for a height scale: takes each frame the scale sends, and starts the WiFi and server
 * setup exchange.
 */
public interface HeightScaleDecoder {

    /**
     * @param uuid the characteristic the frame came from
     * @param data the frame
     */
    void decode(UUID uuid, byte[] data);

    /**
     * @return false when the WiFi info is not valid, true once the setup exchange has started
     */
    boolean sendWIFIInfo(HeightScaleWiFIInfo heightScaleWiFIInfo);
}
