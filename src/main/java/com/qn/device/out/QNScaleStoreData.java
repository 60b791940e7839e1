package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;

import java.util.Date;

/**
 * A raw measurement the scale stored while offline (or one the app hands back through
 * QNBleApi.generateScaleData). Only weight, time, resistances, heart rate and a height scale's
 * measured height are kept; generateScaleData computes the body values for the attached user.
 */
public class QNScaleStoreData {
    private QNBleDevice device;
    /**
     * Set only through setUser, never by convertData; generateScaleData needs it.
     */
    private QNUser user;
    /**
     * True when the scale recorded which of its users measured.
     */
    private boolean hasUser;
    private Date measureTime;
    private double weight;
    private int resistance50;
    private int resistance500;
    private int heartRate;
    /**
     * The height (cm) a height scale measured and its height mode, as BleScaleData holds them; 0
     * from other scales.
     */
    private double height;
    private int heightMode;

    /**
     * Fills this object from a stored record and returns it; the user set before is kept.
     */
    public QNScaleStoreData convertData(BleScaleData data, QNBleDevice device) {
        // device may be null. user and hasUser are left untouched, so the user can be attached
        // before or after.
        this.device = device;
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        resistance50 = data.getResistance50();
        resistance500 = data.getResistance500();
        heartRate = data.getHeartRate();
        height = data.getHeight();
        heightMode = data.getHeightMode();
        return this;
    }

    /**
     * Computes the body values for the attached user, as a broadcast scale's reading is
     * computed. Returns null without a user or when the user can not be converted.
     * Without a measure time the current time is used.
     */
    public QNScaleData generateScaleData() {
        if (user == null) {
            return null;
        }
        // toBleUser returns null for any gender other than "male" or "female", which ends the
        // computation here.
        BleUser bleUser = user.toBleUser(user);
        if (bleUser == null) {
            return null;
        }
        BleScaleData scaleData = new BleScaleData();
        scaleData.setHasMeasured(true);
        scaleData.setWeight(weight);
        scaleData.setMeasureTime(measureTime == null ? new Date() : measureTime);
        scaleData.setResistance50(resistance50);
        scaleData.setResistance500(resistance500);
        // A stored record carries one pair of resistances, so the same values fill both the plain
        // and the true resistance fields.
        scaleData.setTrueResistance50(resistance50);
        scaleData.setTrueResistance500(resistance500);
        scaleData.setHeartRate(heartRate);
        scaleData.setHeight(height);
        scaleData.setHeightMode(heightMode);
        // The mac is null when no device is attached.
        scaleData.setMac(getMac());
        // Without a device no method is set and BleScaleData keeps the one it starts with.
        if (device != null) {
            scaleData.setMethod(device.getDefaultAlgorithm());
        }
        ScaleMeasuredBean measuredBean = new ScaleMeasuredBean();
        measuredBean.setData(scaleData);
        measuredBean.setUser(bleUser);
        ScaleMeasuredBean generated = measuredBean.generate();
        // A null from generate is passed on as null rather than as an empty reading.
        if (generated == null) {
            return null;
        }
        // A new QNScaleData on each call; this stored record is not changed.
        return new QNScaleData().convertData(device, generated.getData(), user);
    }

    public QNBleDevice getDevice() {
        return device;
    }

    public void setDevice(QNBleDevice device) {
        this.device = device;
    }

    public QNUser getUser() {
        return user;
    }

    public void setUser(QNUser user) {
        this.user = user;
    }

    public boolean isHasUser() {
        return hasUser;
    }

    public void setHasUser(boolean hasUser) {
        this.hasUser = hasUser;
    }

    private String getMac() {
        return device == null ? null : device.getMac();
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getResistance50() {
        return resistance50;
    }

    public void setResistance50(int resistance50) {
        this.resistance50 = resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    public void setResistance500(int resistance500) {
        this.resistance500 = resistance500;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public String toString() {
        // Leaves out height and heightMode, and prints the user in full.
        return "QNScaleStoreData{" + "mac='" + getMac() + '\'' + ", hasUser=" + hasUser + ", measureTime=" + measureTime
                + ", weight=" + weight + ", resistance50=" + resistance50 + ", resistance500=" + resistance500
                + ", heartRate=" + heartRate + ", user=" + user + '}';
    }
}
