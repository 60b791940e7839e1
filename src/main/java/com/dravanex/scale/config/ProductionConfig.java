package com.dravanex.scale.config;

/**
 * Factory settings written into a scale on the production line. The internal model is 4 hex
 * characters; weights are whole kg.
 */
public class ProductionConfig {

    /**
     * CmdBuilder.buildScaleData parses this as base 16, so anything but hex digits throws
     * NumberFormatException.
     */
    private String internalModel;
    /**
     * The weights go out as two bytes each, so values above 65535 lose their high bits.
     */
    private int maxWeight;
    private int minWeight;
    private int overWeight;
    private int batteryType;
    private int heartRateFlag;

    public String getInternalModel() {
        return internalModel;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public int getMinWeight() {
        return minWeight;
    }

    public int getOverWeight() {
        return overWeight;
    }

    public int getBatteryType() {
        return batteryType;
    }

    public int getHeartRateFlag() {
        return heartRateFlag;
    }
}
