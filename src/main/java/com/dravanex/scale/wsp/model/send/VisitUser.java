package com.dravanex.scale.wsp.model.send;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user slot on a WSP scale and the key that unlocks it, used to visit or delete that user;
 * Parcelable so single users and lists can travel in Intent extras.
 */
public class VisitUser implements Parcelable {

    private int userIndex;

    private int key;

    public VisitUser() {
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

    @Override
    public String toString() {
        return "VisitUser{" + "userIndex=" + userIndex + ", key=" + key + '}';
    }

    /**
     * Reads userIndex then key. A 0 in either comes back as 0; nothing marks a value as unset.
     */
    protected VisitUser(Parcel in) {
        userIndex = in.readInt();
        key = in.readInt();
    }

    public static final Creator<VisitUser> CREATOR = new Creator<VisitUser>() {
        @Override
        public VisitUser createFromParcel(Parcel in) {
            return new VisitUser(in);
        }

        @Override
        public VisitUser[] newArray(int size) {
            return new VisitUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is fixed: userIndex first, then key. The Parcel constructor reads them
        // back in that order, so both must change together.
        dest.writeInt(userIndex);
        dest.writeInt(key);
    }
}
