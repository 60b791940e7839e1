package com.dravanex.scale.utils;

/**
 * Weight decoding shared by the broadcast packet parser.
 */
public class DecoderUtils {

    private DecoderUtils() {
    }

    /**
     * The raw value divided by the ratio, e.g. 6523 with ratio 100 gives 65.23 kg.
     */
    public static double decodeWeight(int raw, double ratio) {
        // A ratio of 0 gives Infinity or NaN rather than an exception.
        return raw / ratio;
    }
}
