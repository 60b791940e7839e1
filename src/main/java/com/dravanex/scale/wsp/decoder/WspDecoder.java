package com.dravanex.scale.wsp.decoder;

import android.bluetooth.BluetoothGattCharacteristic;

import com.dravanex.scale.model.WSPWiFIInfo;

/**
 * Decoder for a WSP scale: takes each characteristic the scale reports, and starts the WiFi and
 * server setup exchange.
 */
public interface WspDecoder {

    /**
     * @param characteristic the characteristic read or notified, with its value
     * @param originUserIndex the user index the connection was made for
     */
    void decode(BluetoothGattCharacteristic characteristic, int originUserIndex);

    /**
     * @return false when the WiFi info is not valid, true once the setup exchange has started
     */
    boolean sendWIFIInfo(WSPWiFIInfo wspWifiInfo);
}
