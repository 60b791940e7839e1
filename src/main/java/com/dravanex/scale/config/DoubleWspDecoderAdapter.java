package com.dravanex.scale.config;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * A WSP decoder that can hand WiFi settings to the scale.
 */
public interface DoubleWspDecoderAdapter {

    /**
     * Same role as DoubleDecoderAdapter.sendWIFIInfo, with the settings in one WSPWiFIInfo.
     */
    boolean sendWIFIInfo(WSPWiFIInfo info);
}
