package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The scale's reply to a delete-user command. deleteResult is the scale's code, 1 meaning
 * success. Parcelable so it can travel in a broadcast.
 */
public class UserDeleteResult implements Parcelable {

    /**
     * There is no setter or public constructor, so outside this class the value only comes from
     * unparcelling.
     */
    private int deleteResult;

    public int getDeleteResult() {
        return deleteResult;
    }

    protected UserDeleteResult(Parcel in) {
        // This must read the same single int, in the same order, that writeToParcel writes.
        deleteResult = in.readInt();
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel in) {
            return new UserDeleteResult(in);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deleteResult);
    }
}
