/*
 * Filled through setters after the no-argument constructor; of its five fields only the unit has a
 * getter, so the others can be read back only through toString.
 */
package com.dravanex.scale.model;

/**
 * What a scale reports about itself: category, current unit, firmware versions and, for
 * broadcast scales, the device type bit. Handed to RealScaleInfoListener.
 */
public class ScaleInfo {
    private int scaleCategory;
    private int scaleUnit;
    private int bleVersion;
    private int scaleVersion;
    private int broadCastDeviceType;

    public ScaleInfo() {
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    public void setBroadCastDeviceType(int broadCastDeviceType) {
        this.broadCastDeviceType = broadCastDeviceType;
    }

    @Override
    public String toString() {
        // A field that was never set stays at Java's default of 0, so a zero here can mean the
        // scale reported zero or that nothing set it.
        return "ScaleInfo{" + "scaleCategory=" + scaleCategory + ", scaleUnit=" + scaleUnit + ", bleVersion=" + bleVersion + ", scaleVersion=" + scaleVersion + ", broadCastDeviceType=" + broadCastDeviceType + '}';
    }
}
