package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The time to set on a WSP scale; Parcelable so it can travel in an Intent extra. A null date
 * survives the parcel as null.
 */
public class SyncTime implements Parcelable {

    private Date date;

    public Date getDate() {
        return date;
    }

    /**
     * Mirrors writeToParcel: a presence byte, then the millis only when that byte is non-zero;
     * otherwise date stays null.
     */
    protected SyncTime(Parcel in) {
        if (in.readByte() != 0) {
            date = new Date(in.readLong());
        }
    }

    public static final Creator<SyncTime> CREATOR = new Creator<SyncTime>() {
        @Override
        public SyncTime createFromParcel(Parcel in) {
            return new SyncTime(in);
        }

        @Override
        public SyncTime[] newArray(int size) {
            return new SyncTime[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (date != null) {
            dest.writeByte((byte) 1);
            // Only the epoch millis travel, so the Date comes back as the same instant.
            dest.writeLong(date.getTime());
        } else {
            dest.writeByte((byte) 0);
        }
    }
}
