package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen while scanning: the device, its record and the signal strength.
 * Parcels the record as its raw bytes and parses them again when read back.
 */
public class ScanResult implements Parcelable {

    private final BluetoothDevice device;
    private final ScanRecord scanRecord;
    private final int rssi;

    public ScanResult(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    protected ScanResult(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // Read order must match writeToParcel: device, bytes, rssi. A null byte array reads back
        // as null and parses to empty fields.
        scanRecord = ScanRecord.parseFromBytes(in.createByteArray());
        rssi = in.readInt();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * @return the device address, in BluetoothDevice.getAddress() form
     */
    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    /**
     * @return the name in the advertisement, else the name the system knows for the device;
     * may be null
     */
    public String getLocalName() {
        // scanRecord must not be null; this method and getTruthLocalName dereference it.
        String name = scanRecord.getDeviceName();
        if (name == null && device != null) {
            name = device.getName();
        }
        return name;
    }

    /**
     * @return the name carried in the advertisement only; may be null
     */
    public String getTruthLocalName() {
        return scanRecord.getDeviceName();
    }

    @Override
    public String toString() {
        return "ScanResult{mac=" + getMac() + ", name=" + scanRecord.getDeviceName() + ", rssi=" + rssi + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        // Only the raw bytes travel; every parsed field must be rebuildable from them.
        dest.writeByteArray(scanRecord.getBytes());
        dest.writeInt(rssi);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(in);
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
