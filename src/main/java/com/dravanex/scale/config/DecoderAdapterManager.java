package com.dravanex.scale.config;

/**
 * Holds the live decoders that can set up WiFi, or null while none is connected. Set on the
 * Bluetooth thread and read on the main thread.
 */
public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    /**
     * Volatile because one thread sets these and another reads them. Each is replaced whole, so a
     * reader sees either the old decoder or the new one.
     */
    private volatile DoubleDecoderAdapter doubleDecoderAdapter;
    private volatile DoubleWspDecoderAdapter doubleWspDecoderAdapter;

    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    /**
     * Set null when the decoder goes away, since null means none is connected.
     */
    public void setDoubleDecoderAdapter(DoubleDecoderAdapter adapter) {
        this.doubleDecoderAdapter = adapter;
    }

    public void setDoubleWspDecoderAdapter(DoubleWspDecoderAdapter adapter) {
        this.doubleWspDecoderAdapter = adapter;
    }
}
