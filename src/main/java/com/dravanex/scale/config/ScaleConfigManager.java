package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleConfig;

/**
 * Holds the settings sent to the scale (unit, light interval). Never hands out null: before any
 * setting, or after a null one, it holds a default BleScaleConfig (unit 1, interval 16).
 */
public class ScaleConfigManager {

    private static final ScaleConfigManager INSTANCE = new ScaleConfigManager();

    /**
     * Volatile, so a config set on one thread is seen by readers on another.
     */
    private volatile BleScaleConfig scaleConfig = new BleScaleConfig();

    private ScaleConfigManager() {
    }

    public static ScaleConfigManager getInstance() {
        return INSTANCE;
    }

    public BleScaleConfig getScaleConfig() {
        return scaleConfig;
    }

    /**
     * The object is kept as given, so later changes made by the caller show through.
     */
    public void setScaleConfig(BleScaleConfig scaleConfig) {
        this.scaleConfig = scaleConfig == null ? new BleScaleConfig() : scaleConfig;
    }
}
