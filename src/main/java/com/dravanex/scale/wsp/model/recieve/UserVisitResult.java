package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's reply to a visit-user command. visitResult is the scale's code: 1 success,
 * 4 bad user index, 5 bad key. Parcelable so it can travel in a broadcast.
 */
public class UserVisitResult implements Parcelable {

    private int userIndex;

    private int visitResult;

    public UserVisitResult() {
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getVisitResult() {
        return visitResult;
    }

    public void setVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }

    /**
     * Reads userIndex then visitResult, the order writeToParcel uses. Both are plain ints, so
     * nothing marks an unset value, which reads back as 0.
     */
    protected UserVisitResult(Parcel in) {
        userIndex = in.readInt();
        visitResult = in.readInt();
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel in) {
            return new UserVisitResult(in);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userIndex);
        dest.writeInt(visitResult);
    }
}
