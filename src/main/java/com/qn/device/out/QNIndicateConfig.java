package com.qn.device.out;

/**
 * What a scale with a display shows and whether it beeps; all on by default. QNUser.toBleUser
 * turns it into the IndicateConfig sent to the scale.
 */
public class QNIndicateConfig {
    private boolean showUserName = true;
    private boolean showBmi = true;
    private boolean showBone = true;
    private boolean showFat = true;
    private boolean showMuscle = true;
    private boolean showWater = true;
    private boolean showHeartRate = true;
    private boolean showWeather = true;
    private boolean weightExtend = true;
    private boolean sound = true;

    public boolean isShowUserName() {
        return showUserName;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowBone() {
        return showBone;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    @Override
    public String toString() {
        return "QNIndicateConfig{" + "showUserName=" + showUserName + ", showBmi=" + showBmi
                + ", showBone=" + showBone + ", showFat=" + showFat + ", showMuscle=" + showMuscle
                + ", showWater=" + showWater + ", showHeartRate=" + showHeartRate
                + ", showWeather=" + showWeather + ", weightExtend=" + weightExtend
                + ", sound=" + sound + '}';
    }
}
