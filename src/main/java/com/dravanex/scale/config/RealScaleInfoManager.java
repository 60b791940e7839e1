package com.dravanex.scale.config;

/**
 * Holds the optional listener the decoders tell about the scale's info; null when none is set.
 */
public class RealScaleInfoManager {

    private static final RealScaleInfoManager INSTANCE = new RealScaleInfoManager();

    /**
     * Volatile, so decoders on other threads see a listener being set or cleared. Callers must
     * check for null before calling it.
     */
    private volatile RealScaleInfoListener realScaleInfoListener;

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        return INSTANCE;
    }

    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener listener) {
        this.realScaleInfoListener = listener;
    }
}
