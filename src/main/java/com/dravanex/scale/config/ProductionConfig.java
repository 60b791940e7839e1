package com.dravanex.scale.config;

/**
 * Factory settings written into a scale on the production line. The internal model is 4 hex
 * characters; weights are whole kg.
 */
public class ProductionConfig {

    private String internalModel;
    private int maxWeight;
    private int minWeight;
    private int overWeight;
    private int batteryType;
    private int heartRateFlag;

    public String getInternalModel() {
        return internalModel;
    }

    public void setInternalModel(String internalModel) {
        this.internalModel = internalModel;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public int getMinWeight() {
        return minWeight;
    }

    public void setMinWeight(int minWeight) {
        this.minWeight = minWeight;
    }

    public int getOverWeight() {
        return overWeight;
    }

    public void setOverWeight(int overWeight) {
        this.overWeight = overWeight;
    }

    public int getBatteryType() {
        return batteryType;
    }

    public void setBatteryType(int batteryType) {
        this.batteryType = batteryType;
    }

    public int getHeartRateFlag() {
        return heartRateFlag;
    }

    public void setHeartRateFlag(int heartRateFlag) {
        this.heartRateFlag = heartRateFlag;
    }
}
