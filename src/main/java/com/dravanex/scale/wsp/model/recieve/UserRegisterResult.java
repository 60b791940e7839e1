package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's reply to a register-user command: whether it succeeded, the user slot it gave,
 * and the app's user id it was made for; Parcelable so it can travel in a broadcast.
 */
public class UserRegisterResult implements Parcelable {

    /**
     * success travels as one byte, 1 for true and 0 for false; any non-zero byte reads back as
     * true.
     */
    private boolean success;

    private int userIndex;

    private String userId;

    public UserRegisterResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Reads in exactly the order writeToParcel writes: success byte, userIndex, then userId.
     * Changing one side alone shifts every later field.
     */
    protected UserRegisterResult(Parcel in) {
        success = in.readByte() != 0;
        userIndex = in.readInt();
        userId = in.readString();
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel in) {
            return new UserRegisterResult(in);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeInt(userIndex);
        dest.writeString(userId);
    }
}
