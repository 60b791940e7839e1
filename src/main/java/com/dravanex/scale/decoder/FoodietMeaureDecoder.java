package com.dravanex.scale.decoder;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;

import java.util.UUID;

/**
 * Base of the food-scale decoders. The user may be null (a food scale needs none); subclasses
 * keep their own callback.
 */
public abstract class FoodietMeaureDecoder {

    protected BleScale mScale;
    /**
     * 0 until a subclass sets it.
     */
    protected int scaleVersion;

    /**
     * Only the scale is kept here. The user and the callback are not stored, so subclasses must
     * keep whatever they need.
     */
    public FoodietMeaureDecoder(BleScale scale, BleUser user, FoodMeasureCallback callback) {
        this.mScale = scale;
    }

    /**
     * Frames from a connected food scale.
     */
    public abstract void decodeData(UUID uuid, byte[] data);

    /**
     * Advertising packets from a broadcast food scale; connected decoders leave this empty.
     */
    public void decodeData(byte[] scanRecord, ScanResult result) {
    }
}
