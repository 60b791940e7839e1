/*
 * Holds the profile of the person being measured (height, birthday, gender, ids, clothing weight,
 * mode flags and a nested display config) and passes it between Android components as a
 * Parcelable. calcAge turns the stored birthday into a whole-year age held to a fixed range.
 * getDateByAge goes the other way and builds a birthday from an age. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, with the nested IndicateConfig
 * written and read last.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.Calendar;
import java.util.Date;

public class BleUser implements Parcelable {
    /**
     * 身高
     */
    private int           height;
    /**
     * 生日
     */
    private Date          birthday;
    /**
     * 性别
     */
    private int           gender;
    private String        userId;
    private String        scaleUserId;
    private double        fat;
    private double        bmi;
    /**
     * 所穿衣物的重量
     */
    private double        clothesWeight;
    /**
     * 是否需要同步用户信息
     */
    private boolean       needSyncUserInfo = true;
    /**
     * 游客模式
     */
    private boolean       visitorMode =false;
    /**
     * Both this and userKey start at -1 rather than 0 and keep that value until a setter assigns
     * them.
     */
    private int userIndex =-1;
    private int userKey=-1;
    /**
     * 算法
     */
    private int   algorithm;
    /**
     * 运动模式
     */
    private int   sportLevel;
    /**
     * 运动员模式
     */
    private int athleteType;
    /**
     * Nested display settings, which may stay null; writeParcelable records a null config and
     * readParcelable gives null back.
     */
    private IndicateConfig indicateConfig;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public void setAthleteType(int athleteType) {
        this.athleteType = athleteType;
    }

    public int getHeight() {
        return height;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public boolean isNeedSyncUserInfo() {
        return needSyncUserInfo;
    }

    public void setNeedSyncUserInfo(boolean needSyncUserInfo) {
        this.needSyncUserInfo = needSyncUserInfo;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    public void setIndicateConfig(IndicateConfig indicateConfig) {
        this.indicateConfig = indicateConfig;
    }

    /**
     * Returns 0 when no birthday is set, and that 0 skips the clamp. Otherwise the age from
     * getAgeToDay is forced into 3..80: a future birthday (negative age) or an age of 1 gives 3,
     * and an age of 95 gives 80.
     */
    public int calcAge() {
        if (birthday == null) {
            return 0;
        }
        int age = getAgeToDay(birthday);
        if (age < 3) {
            age = 3;
        }
        if (age >80){
            age = 80;
        }
        return age;
    }

    /**
     * Counts completed years by comparing today's year, month and day with those of the date, in
     * the default time zone. It starts from the year difference minus one and adds one back only
     * once this year's month and day have been reached. For a birth on day 15 of month 6, day 14
     * of month 6 gives the year difference minus 1, and day 15 gives the full difference.
     */
    private int getAgeToDay(Date date) {
        if (date == null) {
            return 0;
        }
        // One Calendar is reused: it is loaded with the current time to read today's fields, then
        // reset to the given date to read the birth fields.
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int curYear = now.get(Calendar.YEAR);
        int curMonth = now.get(Calendar.MONTH) + 1;
        int curDay = now.get(Calendar.DATE);

        now.setTime(date);
        int dataYear = now.get(Calendar.YEAR);
        int dataMonth = now.get(Calendar.MONTH) + 1;
        int dataDay = now.get(Calendar.DATE);
        int result = curYear - dataYear - 1;
        if (curMonth > dataMonth || (curMonth == dataMonth && curDay >= dataDay)) {
            result += 1;
        }

        QNLogUtils.log("BleUser", "计算的年龄为:" + result + ";当前时间为:" + System.currentTimeMillis() + ";生日为:" + date.getTime());
        return result;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BleUser() {
    }

    public String getScaleUserId() {
        return scaleUserId;
    }

    public void setScaleUserId(String scaleUserId) {
        this.scaleUserId = scaleUserId;
    }

    public int getUserKey() {
        return userKey;
    }

    public void setUserKey(int userKey) {
        this.userKey = userKey;
    }

    /**
     * 通过年龄获取生日
     */
    public Date getDateByAge(int age) {
        // Calendar.getInstance starts at the current instant, so today's time of day carries into
        // the result. Date.getYear counts from 1900, so 1900 + getYear() is the current year, and
        // age 30 gives the year thirty years back.
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1900 + now.getYear() - age);
        // When a birthday is set, its month and day replace today's; without one, the result keeps
        // today's month and day.
        if (birthday != null) {
            calendar.set(Calendar.MONTH, birthday.getMonth());
            calendar.set(Calendar.DAY_OF_MONTH, birthday.getDate());
        }
        return calendar.getTime();
    }

    public double getFat() {
        return fat;
    }

    public void setFat(double fat) {
        this.fat = fat;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public void setClothesWeight(double clothesWeight) {
        this.clothesWeight = clothesWeight;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    public boolean isVisitorMode() {
        return visitorMode;
    }

    public void setVisitorMode(boolean visitorMode) {
        this.visitorMode = visitorMode;
    }

    @Override
    public String toString() {
        return "BleUser{" + "height=" + height + ", birthday=" + birthday + ", gender=" + gender + ", userId='" + userId + '\'' + ", scaleUserId='" + scaleUserId + '\'' + ", fat=" + fat + ", bmi=" + bmi + ", clothesWeight=" + clothesWeight + ", needSyncUserInfo=" + needSyncUserInfo + ", visitorMode=" + visitorMode + ", userIndex=" + userIndex + ", userKey=" + userKey + ", algorithm=" + algorithm + ", sportLevel=" + sportLevel + ", athleteType=" + athleteType + ", indicateConfig=" + indicateConfig + '}';
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.height);
        // A null birthday is written as -1, and the Parcel constructor turns -1 back into null.
        dest.writeLong(this.birthday != null ? this.birthday.getTime() : -1);
        dest.writeInt(this.gender);
        dest.writeString(this.userId);
        dest.writeString(this.scaleUserId);
        dest.writeDouble(this.fat);
        dest.writeDouble(this.bmi);
        dest.writeDouble(this.clothesWeight);
        dest.writeByte(this.needSyncUserInfo ? (byte) 1 : (byte) 0);
        dest.writeByte(this.visitorMode ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        dest.writeInt(this.userKey);
        dest.writeInt(this.algorithm);
        dest.writeInt(this.sportLevel);
        dest.writeInt(this.athleteType);
        dest.writeParcelable(this.indicateConfig, flags);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later value. Booleans travel as one byte, and any non-zero byte means true.
     */
    protected BleUser(Parcel in) {
        this.height = in.readInt();
        long tmpBirthday = in.readLong();
        this.birthday = tmpBirthday == -1 ? null : new Date(tmpBirthday);
        this.gender = in.readInt();
        this.userId = in.readString();
        this.scaleUserId = in.readString();
        this.fat = in.readDouble();
        this.bmi = in.readDouble();
        this.clothesWeight = in.readDouble();
        this.needSyncUserInfo = in.readByte() != 0;
        this.visitorMode = in.readByte() != 0;
        this.userIndex = in.readInt();
        this.userKey = in.readInt();
        this.algorithm = in.readInt();
        this.sportLevel = in.readInt();
        this.athleteType = in.readInt();
        // Passes IndicateConfig's class loader so the nested object's class can be resolved when
        // unparcelling.
        this.indicateConfig = in.readParcelable(IndicateConfig.class.getClassLoader());
    }

    /**
     * Android reads this static CREATOR field to rebuild BleUser instances from a Parcel and to
     * allocate typed arrays of them.
     */
    public static final Creator<BleUser> CREATOR = new Creator<BleUser>() {
        @Override
        public BleUser createFromParcel(Parcel source) {
            return new BleUser(source);
        }

        @Override
        public BleUser[] newArray(int size) {
            return new BleUser[size];
        }
    };
}
