package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The user fields written to a WSP scale (gender, height, birthday, age, algorithm) for one user
 * slot; Parcelable so it can travel in an Intent extra. Gender uses the device coding, the
 * inverse of BleUser's.
 */
public class UserInfo implements Parcelable {

    private int userIndex;

    private int key;

    private int gender;

    private int height;

    private int age;

    private int algorithm;

    private int sportLevel;

    //出生日期，可为空
    private Date date;

    public UserInfo() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getSportLevel() {
        return sportLevel;
    }

    public void setSportLevel(int sportLevel) {
        this.sportLevel = sportLevel;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Fields are read in the order writeToParcel writes them. The birthday is a presence byte
     * followed by its millis, so a null date comes back as null.
     */
    protected UserInfo(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
        gender = in.readInt();
        height = in.readInt();
        age = in.readInt();
        algorithm = in.readInt();
        // sportLevel is the last int; the birthday's presence byte must come right after it on
        // both sides.
        sportLevel = in.readInt();
        if (in.readByte() != 0) {
            date = new Date(in.readLong());
        } else {
            date = null;
        }
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The seven ints go in a fixed order that the Parcel constructor reads back one for one. A
        // new field must go in at the same place in both methods, or every later value shifts.
        dest.writeInt(userIndex);
        dest.writeInt(key);
        dest.writeInt(gender);
        dest.writeInt(height);
        dest.writeInt(age);
        dest.writeInt(algorithm);
        dest.writeInt(sportLevel);
        // A null birthday writes only the 0 byte and no millis. The reader must then not read a
        // long, or whatever follows in the parcel is read from the wrong place.
        if (date != null) {
            dest.writeByte((byte) 1);
            // Millis since the epoch, so the birthday comes back as the same instant.
            dest.writeLong(date.getTime());
        } else {
            dest.writeByte((byte) 0);
        }
    }
}
