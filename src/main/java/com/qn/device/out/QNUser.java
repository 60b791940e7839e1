package com.qn.device.out;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.IndicateConfig;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

import java.util.Date;

/**
 * The measured user. Built by QNBleApi.buildUser, which checks the values; create only stores
 * them. Gender is "male" or "female"; the scale side (BleUser) uses 1 for male and 0 for female.
 */
public class QNUser {
    private String userId;
    private int height;
    private String gender;
    private Date birthday;
    /**
     * 0 normal, 1 athlete.
     */
    private int athleteType;
    /**
     * Defaults to NONE so that, with the goal also NONE, AlgorithmSelector.selectAlgorithm gives
     * automatic (0).
     */
    private UserShape userShape = UserShape.SHAPE_NONE;
    private UserGoal userGoal = UserGoal.GOAL_NONE;
    /**
     * Weight of the clothes in kg, taken off the measured weight.
     */
    private double clothesWeight;
    /**
     * The user's slot on a WSP scale.
     */
    private int index;
    /**
     * The user's key on a WSP scale.
     */
    private int secret;
    /**
     * Typed as the base class so applyBleUser can store what BleUser returns; create takes only
     * QNIndicateConfig.
     */
    private IndicateConfig indicateConfig;

    public QNUser create(String userId, int height, String gender, Date birthday, int athleteType,
                         UserShape userShape, UserGoal userGoal, double clothesWeight, int index,
                         int secret, QNIndicateConfig indicateConfig) {
        // Stores without checks and returns this. A null shape or goal replaces the NONE default,
        // and AlgorithmSelector.selectAlgorithm then gives -1.
        this.userId = userId;
        this.height = height;
        this.gender = gender;
        this.birthday = birthday;
        this.athleteType = athleteType;
        this.userShape = userShape;
        this.userGoal = userGoal;
        this.clothesWeight = clothesWeight;
        this.index = index;
        this.secret = secret;
        this.indicateConfig = indicateConfig;
        return this;
    }

    /**
     * Converts the given user for the scale side. Returns null when the user is null or the
     * gender is neither "male" nor "female". The algorithm is set later by the caller, and so is
     * a profile sync: the user comes back with none asked for.
     */
    public BleUser toBleUser(QNUser user) {
        // Converts the argument, not this object.
        if (user == null) {
            return null;
        }
        int bleGender;
        // Compared exactly, so any other case or spacing yields null.
        if ("male".equals(user.gender)) {
            bleGender = 1;
        } else if ("female".equals(user.gender)) {
            bleGender = 0;
        } else {
            return null;
        }
        BleUser bleUser = new BleUser();
        bleUser.setUserId(user.userId);
        bleUser.setHeight(user.height);
        bleUser.setBirthday(user.birthday);
        bleUser.setGender(bleGender);
        bleUser.setAthleteType(user.athleteType);
        bleUser.setClothesWeight(user.clothesWeight);
        bleUser.setUserIndex(user.index);
        bleUser.setUserKey(user.secret);
        bleUser.setIndicateConfig(user.indicateConfig);
        // Off after conversion; a caller that wants a profile sync must turn it on afterwards.
        bleUser.setNeedSyncUserInfo(false);
        return bleUser;
    }

    /**
     * Fills this user from a scale-side user and returns it. Shape and goal are not carried by
     * BleUser and stay as they are (NONE on a new user).
     */
    public QNUser applyBleUser(BleUser bleUser) {
        // A null user leaves this one unchanged rather than clearing it.
        if (bleUser == null) {
            return this;
        }
        userId = bleUser.getUserId();
        height = bleUser.getHeight();
        // Any gender code but 1 becomes female, so only 0 and 1 survive a round trip through
        // toBleUser.
        gender = bleUser.getGender() == 1 ? "male" : "female";
        birthday = bleUser.getBirthday();
        athleteType = bleUser.getAthleteType();
        clothesWeight = bleUser.getClothesWeight();
        index = bleUser.getUserIndex();
        secret = bleUser.getUserKey();
        indicateConfig = bleUser.getIndicateConfig();
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public int getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public int getAthleteType() {
        return athleteType;
    }

    public UserShape getUserShape() {
        return userShape;
    }

    public UserGoal getUserGoal() {
        return userGoal;
    }

    public double getClothesWeight() {
        return clothesWeight;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Stores the slot a WSP scale assigned on registration.
     */
    public void setUserIndex(int index) {
        this.index = index;
    }

    public int getSecret() {
        return secret;
    }

    public IndicateConfig getIndicateConfig() {
        return indicateConfig;
    }

    @Override
    public String toString() {
        // Prints every field, secret included.
        return "QNUser{" + "userId='" + userId + '\'' + ", height=" + height + ", gender='" + gender + '\''
                + ", birthday=" + birthday + ", athleteType=" + athleteType + ", userShape=" + userShape
                + ", userGoal=" + userGoal + ", clothesWeight=" + clothesWeight + ", index=" + index
                + ", secret=" + secret + ", indicateConfig=" + indicateConfig + '}';
    }
}
