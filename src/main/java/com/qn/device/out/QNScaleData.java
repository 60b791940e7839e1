/*
 * Carries a finished measurement to the app as a plain snapshot. convertData copies each value out
 * of an already computed BleScaleData and stores the device and user references beside them;
 * nothing here calculates or checks a value. Until convertData runs, every field holds its Java
 * default (0 or null). Calling it again overwrites every field. The getters only read, so the app
 * gets no way to change a measurement.
 */
package com.qn.device.out;

import com.dravanex.scale.model.BleScaleData;

import java.util.Date;

/**
 * One measurement handed to the app: weight (kg, clothes taken off) and the body-composition
 * values already computed into BleScaleData, with the device and user it belongs to.
 * Percentages: bodyfat, subfat, water, muscle, protein; kg: bone, muscleMass, lbm; bmr in kcal.
 */
public class QNScaleData {
    private QNBleDevice device;
    private QNUser user;
    /**
     * Taken as BleScaleData returns it; QNScaleStoreData.generateScaleData puts in the current
     * time when a stored record had none.
     */
    private Date measureTime;
    private double weight;
    /**
     * Height in cm measured by a height scale; 0 when the scale measured none.
     */
    private double height;
    private double bmi;
    private double bodyfat;
    private double subfat;
    /**
     * The getter returns a whole number, so no rounding happens in this class.
     */
    private int visfat;
    private double water;
    private int bmr;
    private int bodyAge;
    private double protein;
    private double bone;
    private double muscle;
    private double muscleMass;
    private double lbm;
    private int heartRate;
    private double heartIndex;
    private int bodyShape;
    private double score;
    /**
     * Holds the value from getResistance50 and getResistance500, not the true resistances;
     * generateScaleData sets both pairs from the same stored numbers.
     */
    private int resistance50;
    private int resistance500;

    /**
     * Fills this object from computed data and returns it. The device may be null (share codes).
     */
    public QNScaleData convertData(QNBleDevice device, BleScaleData data, QNUser user) {
        // Device and user are assigned before data is read, so a null data throws a
        // NullPointerException at the first getter after these two fields have already been
        // replaced.
        this.device = device;
        this.user = user;
        measureTime = data.getMeasureTime();
        weight = data.getWeight();
        height = data.getHeight();
        bmi = data.getBmi();
        bodyfat = data.getBodyfat();
        subfat = data.getSubfat();
        visfat = data.getVisfat();
        water = data.getWater();
        bmr = data.getBmr();
        bodyAge = data.getBodyAge();
        protein = data.getProtein();
        bone = data.getBone();
        muscle = data.getMuscle();
        muscleMass = data.getMuscleMass();
        lbm = data.getLbm();
        heartRate = data.getHeartRate();
        heartIndex = data.getHeartIndex();
        bodyShape = data.getBodyShape();
        score = data.getScore();
        resistance50 = data.getResistance50();
        resistance500 = data.getResistance500();
        // Returning this lets a caller build and fill in one expression, as generateScaleData does
        // with new QNScaleData().convertData(...).
        return this;
    }

    public QNBleDevice getDevice() {
        return device;
    }

    public QNUser getUser() {
        return user;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public double getWeight() {
        return weight;
    }

    public double getHeight() {
        return height;
    }

    public double getBmi() {
        return bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public int getVisfat() {
        return visfat;
    }

    public double getWater() {
        return water;
    }

    public int getBmr() {
        return bmr;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public double getProtein() {
        return protein;
    }

    public double getBone() {
        return bone;
    }

    public double getMuscle() {
        return muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public double getLbm() {
        return lbm;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public double getScore() {
        return score;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    @Override
    public String toString() {
        // Prints only the device's mac, or null without a device, and leaves the user out.
        return "QNScaleData{" + "mac=" + (device == null ? null : device.getMac()) + ", measureTime=" + measureTime
                + ", weight=" + weight + ", height=" + height + ", bmi=" + bmi + ", bodyfat=" + bodyfat + ", subfat=" + subfat
                + ", visfat=" + visfat + ", water=" + water + ", bmr=" + bmr + ", bodyAge=" + bodyAge
                + ", protein=" + protein + ", bone=" + bone + ", muscle=" + muscle + ", muscleMass=" + muscleMass
                + ", lbm=" + lbm + ", heartRate=" + heartRate + ", heartIndex=" + heartIndex
                + ", bodyShape=" + bodyShape + ", score=" + score + ", resistance50=" + resistance50
                + ", resistance500=" + resistance500 + '}';
    }
}
