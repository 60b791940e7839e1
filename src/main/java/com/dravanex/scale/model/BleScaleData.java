package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One measurement: the raw values a decoder reads (weight in kg, impedances in ohms, time) and
 * the body-composition indicators computed from them, or sent by scales that compute their own.
 * Units: % for bodyfat, subfat, water, muscle and protein; kg for bone, muscleMass and lbm; kcal
 * for bmr; visfat, bodyAge and bodyShape are ints. A resistance of 0 means none was measured.
 */
public class BleScaleData implements Parcelable, Cloneable {
    /**
     * Method (algorithm) code of the eight-electrode measurement.
     */
    private static final int METHOD_EIGHT_ELECTRODES = 7;

    private double weight;
    private Date measureTime;
    private String mac;
    private int method;
    private boolean hasMeasured;
    private int resistance50;
    private int resistance500;
    private int trueResistance50;
    private int trueResistance500;
    /**
     * Eight-electrode segment impedances in ohms: left/right foot, left/right hand and trunk, at
     * 20 kHz and 100 kHz.
     */
    private double resistanceLF20;
    private double resistanceLF100;
    private double resistanceRF20;
    private double resistanceRF100;
    private double resistanceLH20;
    private double resistanceLH100;
    private double resistanceRH20;
    private double resistanceRH100;
    private double resistanceT20;
    private double resistanceT100;
    private String originResistances;
    private double leftWeight;
    private boolean pregnantWoman;
    /**
     * Height measured by the scale in cm, 0 when it measured none.
     */
    private double height;
    /**
     * 0 no height, 1 height and weight only, 2 height and body composition.
     */
    private int heightMode;

    private double bmi;
    private double bodyfat;
    private int bmr;
    private double muscle;
    private double muscleMass;
    private double lbm;
    private double water;
    private double bone;
    private int visfat;
    private double subfat;
    private double protein;
    private int bodyAge;
    private int heartRate;
    private double heartIndex;
    private double score;
    private int bodyShape;

    public BleScaleData() {
    }

    /**
     * Computes the indicators with the user's own height.
     */
    public void init(int method, BleUser user) {
        // user must not be null, since its height is read before anything else.
        calc(method, user, user.getHeight());
    }

    /**
     * Computes the indicators with the height the scale measured (cm).
     */
    public void initHeightScale(int method, BleUser user, double height) {
        // The user still supplies age and gender; only the height comes from the scale.
        calc(method, user, height);
    }

    /**
     * The eight-electrode calculation: the whole-body impedance comes from the segments. The heart
     * index is filled in too when there is a heart rate.
     */
    public void calcSpecialtyBodyData(BleUser user) {
        // Unlike init, a null user leaves every value as it was instead of throwing.
        if (user == null) {
            return;
        }
        // Method 7 is used for this calculation only; the stored method field is not changed.
        calc(METHOD_EIGHT_ELECTRODES, user, user.getHeight());
        // Must run after calc, which leaves heartIndex alone. A heart rate of 0 resets it to 0.
        heartIndex = heartRate > 0 ? calcHeartIndex(user.getHeight(), user.calcAge(), user.getGender(), weight, heartRate) : 0;
    }

    /**
     * Cardiac index in L/min/m²: heart rate × stroke volume / body surface area. Stroke volume by
     * Starr's formula (1954), SV = 100 + 0.5·PP − 0.6·DP − 0.6·age mL, taken at a resting pressure
     * of 120/80 mmHg (PP 40, DP 80); body surface area by Du Bois and Du Bois (1916),
     * 0.007184·kg^0.425·cm^0.725. Gender does not enter either formula. 0 without height, weight or
     * heart rate.
     */
    public double calcHeartIndex(int height, int age, int gender, double weight, int heartRate) {
        // Stroke volume works out to 72 − 0.6·age mL: 54 at age 30, falling to 0 at age 120.
        if (height <= 0 || weight <= 0 || heartRate <= 0) {
            return 0;
        }
        // 70 kg and 175 cm give a body surface area of about 1.85 m².
        double bsa = 0.007184 * Math.pow(weight, 0.425) * Math.pow(height, 0.725);
        double strokeVolume = 100 + 0.5 * 40 - 0.6 * 80 - 0.6 * age;
        // Heart rate 70 × 54 mL = 3.78 L/min; divided by 1.85 m² that is 2.04, shown as 2.0.
        return round1(heartRate * strokeVolume / 1000.0 / bsa);
    }

    /**
     * True for an eight-electrode record: method 7 or segment impedances present.
     */
    public boolean isEightData() {
        // Either test suffices, so a record with segment values set counts whatever its method.
        // Only the 20 kHz segments are checked.
        return method == METHOD_EIGHT_ELECTRODES || segmentImpedance20() > 0;
    }

    /**
     * Sets every computed indicator (heart rate and heart index excepted) from weight, impedance,
     * height, age and gender (1 male, 0 female). Without a height nothing can be computed; without
     * an impedance only BMI and BMR are set and the rest are 0.
     */
    private void calc(int method, BleUser user, double heightCm) {
        // Every indicator is reset first, so an early return leaves zeros rather than values from
        // an earlier call.
        bmi = 0;
        bmr = 0;
        bodyfat = 0;
        subfat = 0;
        visfat = 0;
        water = 0;
        muscle = 0;
        muscleMass = 0;
        bone = 0;
        protein = 0;
        lbm = 0;
        bodyAge = 0;
        bodyShape = 0;
        score = 0;
        // A weight of 0 or less also stops here, since body fat and the later shares divide by it.
        if (weight <= 0 || heightCm <= 0) {
            return;
        }
        double w = weight;
        double h = heightCm;
        int age = user.calcAge();
        // Any gender value other than 1 is treated as female.
        int male = user.getGender() == 1 ? 1 : 0;

        // BMI (Quetelet): kg / m².
        bmi = round1(w / Math.pow(h / 100.0, 2));
        // BMR, Mifflin–St Jeor (1990): 10·kg + 6.25·cm − 5·age + 5 (men) / − 161 (women).
        bmr = (int) Math.round(10 * w + 6.25 * h - 5 * age + (male == 1 ? 5 : -161));

        // For method 7 the segment estimate is used. If the segments are missing, resistance50 is
        // used instead.
        double r = method == METHOD_EIGHT_ELECTRODES ? wholeBodyImpedance50() : 0;
        if (r <= 0) {
            r = resistance50;
        }
        // With no impedance, BMI and BMR stay set and everything else stays 0 from the reset.
        if (r <= 0) {
            return;
        }
        // Impedance index height² / R (cm² / ohm).
        double index = h * h / r;

        // Fat-free mass, Sun et al. 2003 (NHANES III).
        double ffm = male == 1
                ? -10.678 + 0.652 * index + 0.262 * w + 0.015 * r
                : -9.529 + 0.696 * index + 0.168 * w + 0.016 * r;
        // Body fat % = (weight − FFM) / weight, kept within 5–75 %.
        bodyfat = round1(Math.max(5, Math.min(75, (w - ffm) * 100 / w)));
        // Lean body mass: the weight without the fat.
        double lean = w * (1 - bodyfat / 100);
        // lean comes from the rounded bodyfat, not from ffm, so it matches the shown percentage.
        // Example (male, 30, 70 kg, 175 cm, 500 ohm): index 61.25, ffm 55.10, bodyfat 21.3, lbm 70
        // × 0.787 = 55.1.
        lbm = round1(lean);
        // For the example above, 70 − 55.09 = 14.91 kg.
        double fatMass = w - lean;

        // Total body water, Kushner & Schoeller 1986, in % of weight (1 L = 1 kg).
        double tbw = male == 1
                ? 0.396 * index + 0.143 * w + 8.399
                : 0.382 * index + 0.105 * w + 8.315;
        // Not clamped, unlike bodyfat. In the example, 42.66 L out of 70 kg gives 60.9.
        water = round1(tbw * 100 / w);

        // Skeletal muscle mass, Janssen et al. 2000, in % of weight.
        double smm = 0.401 * index + 3.825 * male - 0.071 * age + 5.102;
        // In the example, 31.36 kg out of 70 gives 44.8.
        muscle = round1(smm * 100 / w);

        // Bone (mineral) mass: 6.8 % of the fat-free body (Brozek et al. 1963 reference body).
        double boneKg = 0.068 * lean;
        // Example: bone 0.068 × 55.09 = 3.7 kg, muscleMass 51.3, protein 15.3, subfat 18.1, visfat
        // round(14.91 × 0.15 / 0.3) = 7.
        bone = round1(boneKg);
        // Muscle mass: soft lean mass, the lean mass without bone mineral.
        muscleMass = round1(lean - boneKg);
        // Protein: 19.4 % of the fat-free body (Brozek et al. 1963), in % of weight.
        protein = round1(0.194 * lean * 100 / w);

        // Visceral share of total fat, Wajchenberg 2000: 10–20 % in men, 5–8 % in women (midpoints).
        double visceralShare = male == 1 ? 0.15 : 0.065;
        // Subcutaneous fat %: the rest of the body fat.
        subfat = round1(bodyfat * (1 - visceralShare));
        // Visceral fat level: visceral fat mass in 0.3 kg steps (about 10 cm² of L4–L5 area each,
        // so level 10 is near the usual 100 cm² cut-off), within 1–59.
        visfat = (int) Math.max(1, Math.min(59, Math.round(fatMass * visceralShare / 0.3)));

        // Body age: the age moved by how far the body fat lies above or below the fat Deurenberg
        // et al. 1991 predict from BMI, age and sex (1.2·BMI + 0.23·age − 10.8·sex − 5.4), one year
        // per percent, at most 10 years either way.
        double expectedFat = 1.2 * bmi + 0.23 * age - 10.8 * male - 5.4;
        // In the example the expected fat is 1.2 × 22.9 + 6.9 − 16.2 = 18.18. round(21.3 − 18.18)
        // = 3, so the body age is 33.
        int shift = (int) Math.max(-10, Math.min(10, Math.round(bodyfat - expectedFat)));
        // Never below 3, however young the user or lean the result.
        bodyAge = Math.max(3, age + shift);

        // Body shape: healthy fat range by age and sex (Gallagher et al. 2000) × WHO BMI class.
        // Code = fatClass·3 + bmiClass + 1, classes 0 low / 1 normal / 2 high; BMI classes split at
        // 18.5 and 25. So 1 thin, 5 standard, 9 obese; 3 heavy but lean (muscular), 7 normal
        // weight with high fat (hidden obesity).
        double[] range = healthyFatRange(age, male);
        // Values on a boundary count as normal: fat equal to range[0] or range[1] is class 1. BMI
        // 25.0 falls in class 2.
        int fatClass = bodyfat < range[0] ? 0 : (bodyfat > range[1] ? 2 : 1);
        int bmiClass = bmi < 18.5 ? 0 : (bmi < 25 ? 1 : 2);
        // In the example, fat 21.3 lies above the 8–19 range and BMI 22.9 is normal, so the code
        // is 2·3 + 1 + 1 = 8.
        bodyShape = fatClass * 3 + bmiClass + 1;

        // Score 0–100: 100 less 2 points per BMI unit away from 21.75 (middle of the WHO normal
        // range) and 1 point per percent of body fat away from the middle of the healthy range.
        double midFat = (range[0] + range[1]) / 2;
        // In the example, 100 − 2 × 1.15 − |21.3 − 13.5| = 89.9.
        score = round1(Math.max(0, Math.min(100, 100 - 2 * Math.abs(bmi - 21.75) - Math.abs(bodyfat - midFat))));
    }

    /**
     * Healthy body-fat range in % (Gallagher et al. 2000); under 20 years uses the 20–39 row.
     */
    private static double[] healthyFatRange(int age, int male) {
        // Ages 40 and 60 already belong to the next band.
        if (male == 1) {
            return age < 40 ? new double[]{8, 19} : (age < 60 ? new double[]{11, 21} : new double[]{13, 24});
        }
        return age < 40 ? new double[]{21, 32} : (age < 60 ? new double[]{23, 33} : new double[]{24, 35});
    }

    /**
     * Hand-to-foot impedance from the segments: arm + trunk + leg, both sides averaged.
     */
    private double segmentImpedance20() {
        // Both arms and both legs are summed and halved, so this is the mean arm plus the mean leg
        // plus the trunk. Hands 300 and 300, feet 250 and 250, trunk 20 give 570.
        return (resistanceLH20 + resistanceRH20 + resistanceLF20 + resistanceRF20) / 2 + resistanceT20;
    }

    private double segmentImpedance100() {
        return (resistanceLH100 + resistanceRH100 + resistanceLF100 + resistanceRF100) / 2 + resistanceT100;
    }

    /**
     * The whole-body impedance at 50 kHz, interpolated between 20 and 100 kHz on a log-frequency
     * scale; 0 without segments.
     */
    private double wholeBodyImpedance50() {
        double r20 = segmentImpedance20();
        double r100 = segmentImpedance100();
        // Both frequencies are required. If either sum is 0 or less, calc falls back to
        // resistance50.
        if (r20 <= 0 || r100 <= 0) {
            return 0;
        }
        // The weight is ln 2.5 / ln 5 ≈ 0.569. With 570 at 20 kHz and 500 at 100 kHz: 570 − 70 ×
        // 0.569 ≈ 530.2.
        return r20 + (r100 - r20) * Math.log(50.0 / 20.0) / Math.log(100.0 / 20.0);
    }

    private static double round1(double value) {
        // Rounding goes through the decimal string, so 1.15 gives 1.2; new BigDecimal(1.15) would
        // see 1.1499… and give 1.1. NaN or an infinite value throws NumberFormatException.
        return new BigDecimal(String.valueOf(value)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * A shallow copy.
     */
    @Override
    public BleScaleData clone() {
        try {
            // The copy shares the same measureTime Date, so changing that Date changes both
            // records.
            return (BleScaleData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setHasMeasured(boolean hasMeasured) {
        this.hasMeasured = hasMeasured;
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

    public void setTrueResistance50(int trueResistance50) {
        this.trueResistance50 = trueResistance50;
    }

    public void setTrueResistance500(int trueResistance500) {
        this.trueResistance500 = trueResistance500;
    }

    public double getResistanceLF20() {
        return resistanceLF20;
    }

    public void setResistanceLF20(double resistanceLF20) {
        this.resistanceLF20 = resistanceLF20;
    }

    public double getResistanceLF100() {
        return resistanceLF100;
    }

    public void setResistanceLF100(double resistanceLF100) {
        this.resistanceLF100 = resistanceLF100;
    }

    public double getResistanceRF20() {
        return resistanceRF20;
    }

    public void setResistanceRF20(double resistanceRF20) {
        this.resistanceRF20 = resistanceRF20;
    }

    public double getResistanceRF100() {
        return resistanceRF100;
    }

    public void setResistanceRF100(double resistanceRF100) {
        this.resistanceRF100 = resistanceRF100;
    }

    public double getResistanceLH20() {
        return resistanceLH20;
    }

    public void setResistanceLH20(double resistanceLH20) {
        this.resistanceLH20 = resistanceLH20;
    }

    public double getResistanceLH100() {
        return resistanceLH100;
    }

    public void setResistanceLH100(double resistanceLH100) {
        this.resistanceLH100 = resistanceLH100;
    }

    public double getResistanceRH20() {
        return resistanceRH20;
    }

    public void setResistanceRH20(double resistanceRH20) {
        this.resistanceRH20 = resistanceRH20;
    }

    public double getResistanceRH100() {
        return resistanceRH100;
    }

    public void setResistanceRH100(double resistanceRH100) {
        this.resistanceRH100 = resistanceRH100;
    }

    public double getResistanceT20() {
        return resistanceT20;
    }

    public void setResistanceT20(double resistanceT20) {
        this.resistanceT20 = resistanceT20;
    }

    public double getResistanceT100() {
        return resistanceT100;
    }

    public void setResistanceT100(double resistanceT100) {
        this.resistanceT100 = resistanceT100;
    }

    public void setOriginResistances(String originResistances) {
        this.originResistances = originResistances;
    }

    public void setLeftWeight(double leftWeight) {
        this.leftWeight = leftWeight;
    }

    public void setPregnantWoman(boolean pregnantWoman) {
        this.pregnantWoman = pregnantWoman;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getHeightMode() {
        return heightMode;
    }

    public void setHeightMode(int heightMode) {
        this.heightMode = heightMode;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyfat() {
        return bodyfat;
    }

    public void setBodyfat(double bodyfat) {
        this.bodyfat = bodyfat;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public double getMuscle() {
        return muscle;
    }

    public void setMuscle(double muscle) {
        this.muscle = muscle;
    }

    public double getMuscleMass() {
        return muscleMass;
    }

    public void setMuscleMass(double muscleMass) {
        this.muscleMass = muscleMass;
    }

    public double getLbm() {
        return lbm;
    }

    public void setLbm(double lbm) {
        this.lbm = lbm;
    }

    public double getWater() {
        return water;
    }

    public void setWater(double water) {
        this.water = water;
    }

    public double getBone() {
        return bone;
    }

    public void setBone(double bone) {
        this.bone = bone;
    }

    public int getVisfat() {
        return visfat;
    }

    public void setVisfat(int visfat) {
        this.visfat = visfat;
    }

    public double getSubfat() {
        return subfat;
    }

    public void setSubfat(double subfat) {
        this.subfat = subfat;
    }

    public double getProtein() {
        return protein;
    }

    public void setProtein(double protein) {
        this.protein = protein;
    }

    public int getBodyAge() {
        return bodyAge;
    }

    public void setBodyAge(int bodyAge) {
        this.bodyAge = bodyAge;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeartIndex() {
        return heartIndex;
    }

    public void setHeartIndex(double heartIndex) {
        this.heartIndex = heartIndex;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getBodyShape() {
        return bodyShape;
    }

    public void setBodyShape(int bodyShape) {
        this.bodyShape = bodyShape;
    }

    @Override
    public String toString() {
        return "BleScaleData{" + "weight=" + weight + ", measureTime=" + measureTime + ", mac='" + mac + '\'' + ", method=" + method
                + ", hasMeasured=" + hasMeasured + ", resistance50=" + resistance50 + ", resistance500=" + resistance500
                + ", trueResistance50=" + trueResistance50 + ", trueResistance500=" + trueResistance500
                + ", originResistances='" + originResistances + '\'' + ", leftWeight=" + leftWeight + ", pregnantWoman=" + pregnantWoman
                + ", height=" + height + ", heightMode=" + heightMode + ", bmi=" + bmi + ", bodyfat=" + bodyfat + ", bmr=" + bmr
                + ", muscle=" + muscle + ", muscleMass=" + muscleMass + ", lbm=" + lbm + ", water=" + water + ", bone=" + bone
                + ", visfat=" + visfat + ", subfat=" + subfat + ", protein=" + protein + ", bodyAge=" + bodyAge
                + ", heartRate=" + heartRate + ", heartIndex=" + heartIndex + ", score=" + score + ", bodyShape=" + bodyShape + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly; changing one means
        // changing the other the same way.
        dest.writeDouble(this.weight);
        // -1 stands for null, so a Date at exactly -1 ms would read back as null.
        dest.writeLong(this.measureTime != null ? this.measureTime.getTime() : -1);
        dest.writeString(this.mac);
        dest.writeInt(this.method);
        // Booleans are written as one byte and read back as "not 0".
        dest.writeByte(this.hasMeasured ? (byte) 1 : (byte) 0);
        dest.writeInt(this.resistance50);
        dest.writeInt(this.resistance500);
        dest.writeInt(this.trueResistance50);
        dest.writeInt(this.trueResistance500);
        dest.writeDouble(this.resistanceLF20);
        dest.writeDouble(this.resistanceLF100);
        dest.writeDouble(this.resistanceRF20);
        dest.writeDouble(this.resistanceRF100);
        dest.writeDouble(this.resistanceLH20);
        dest.writeDouble(this.resistanceLH100);
        dest.writeDouble(this.resistanceRH20);
        dest.writeDouble(this.resistanceRH100);
        dest.writeDouble(this.resistanceT20);
        dest.writeDouble(this.resistanceT100);
        dest.writeString(this.originResistances);
        dest.writeDouble(this.leftWeight);
        dest.writeByte(this.pregnantWoman ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.height);
        dest.writeInt(this.heightMode);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.bodyfat);
        dest.writeInt(this.bmr);
        dest.writeDouble(this.muscle);
        dest.writeDouble(this.muscleMass);
        dest.writeDouble(this.lbm);
        dest.writeDouble(this.water);
        dest.writeDouble(this.bone);
        dest.writeInt(this.visfat);
        dest.writeDouble(this.subfat);
        dest.writeDouble(this.protein);
        dest.writeInt(this.bodyAge);
        dest.writeInt(this.heartRate);
        dest.writeDouble(this.heartIndex);
        dest.writeDouble(this.score);
        dest.writeInt(this.bodyShape);
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BleScaleData(Parcel in) {
        this.weight = in.readDouble();
        long tmpMeasureTime = in.readLong();
        this.measureTime = tmpMeasureTime == -1 ? null : new Date(tmpMeasureTime);
        this.mac = in.readString();
        this.method = in.readInt();
        this.hasMeasured = in.readByte() != 0;
        this.resistance50 = in.readInt();
        this.resistance500 = in.readInt();
        this.trueResistance50 = in.readInt();
        this.trueResistance500 = in.readInt();
        this.resistanceLF20 = in.readDouble();
        this.resistanceLF100 = in.readDouble();
        this.resistanceRF20 = in.readDouble();
        this.resistanceRF100 = in.readDouble();
        this.resistanceLH20 = in.readDouble();
        this.resistanceLH100 = in.readDouble();
        this.resistanceRH20 = in.readDouble();
        this.resistanceRH100 = in.readDouble();
        this.resistanceT20 = in.readDouble();
        this.resistanceT100 = in.readDouble();
        this.originResistances = in.readString();
        this.leftWeight = in.readDouble();
        this.pregnantWoman = in.readByte() != 0;
        this.height = in.readDouble();
        this.heightMode = in.readInt();
        this.bmi = in.readDouble();
        this.bodyfat = in.readDouble();
        this.bmr = in.readInt();
        this.muscle = in.readDouble();
        this.muscleMass = in.readDouble();
        this.lbm = in.readDouble();
        this.water = in.readDouble();
        this.bone = in.readDouble();
        this.visfat = in.readInt();
        this.subfat = in.readDouble();
        this.protein = in.readDouble();
        this.bodyAge = in.readInt();
        this.heartRate = in.readInt();
        this.heartIndex = in.readDouble();
        this.score = in.readDouble();
        this.bodyShape = in.readInt();
    }

    public static final Creator<BleScaleData> CREATOR = new Creator<BleScaleData>() {
        @Override
        public BleScaleData createFromParcel(Parcel source) {
            return new BleScaleData(source);
        }

        @Override
        public BleScaleData[] newArray(int size) {
            return new BleScaleData[size];
        }
    };
}
