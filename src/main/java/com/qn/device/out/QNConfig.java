package com.qn.device.out;

/**
 * SDK-wide settings, held by QNConfigManager.
 */
public class QNConfig {
    /**
     * Scale unit code: 1 kg, 2 lb, 4 jin, 8 st:lb, 16 st.
     */
    private int unit = 1;
    /**
     * Scan auto-stop in ms; 0 never stops, other values below 3000 count as 3000.
     */
    private int duration;
    /**
     * Report every sighting of a device, not only the first.
     */
    private boolean allowDuplicates;
    /**
     * Report only devices whose screen is on.
     */
    private boolean onlyScreenOn;
    /**
     * Scan without checking the location permission.
     */
    private boolean notCheckGPS;
    /**
     * Advertise the enhanced broadcast while scanning and when connecting broadcast scales.
     */
    private boolean enhanceBleBroadcast;

    public int getUnit() {
        return unit;
    }

    /**
     * Stored without checking against the unit codes; 0 or any other value is kept as given.
     * UnitMapper.mapUnit reads 0 as kg.
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Returns the raw value, so readers must apply the 0 and 3000 ms rules themselves.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Stored as given, negative values included; the 3000 ms floor is not applied here.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }

    public boolean isNotCheckGPS() {
        return notCheckGPS;
    }

    public void setNotCheckGPS(boolean notCheckGPS) {
        this.notCheckGPS = notCheckGPS;
    }

    public boolean isEnhanceBleBroadcast() {
        return enhanceBleBroadcast;
    }

    public void setEnhanceBleBroadcast(boolean enhanceBleBroadcast) {
        this.enhanceBleBroadcast = enhanceBleBroadcast;
    }

    @Override
    public String toString() {
        // Prints every setting, so one logged line shows the whole scan setup.
        return "QNConfig{" + "unit=" + unit + ", duration=" + duration + ", allowDuplicates=" + allowDuplicates
                + ", onlyScreenOn=" + onlyScreenOn + ", notCheckGPS=" + notCheckGPS
                + ", enhanceBleBroadcast=" + enhanceBleBroadcast + '}';
    }
}
