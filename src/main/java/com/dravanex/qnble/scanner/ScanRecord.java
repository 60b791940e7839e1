package com.dravanex.qnble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * An advertisement record: the raw bytes exactly as received, plus the fields parsed from its
 * AD structures ([length][type][data...]): manufacturer data, service UUIDs and the local name.
 * Parsing stops at a zero length or at a structure that runs past the end.
 */
public final class ScanRecord {

    private static final int TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Bluetooth base UUID; 16- and 32-bit UUIDs fill its first 32 bits.
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB_LOW = 0x00001000L;

    private final byte[] mBytes;
    private final SparseArray<byte[]> mManufacturerSpecificData;
    private final List<ParcelUuid> mServiceUuids;
    private final String mDeviceName;

    private ScanRecord(byte[] bytes, SparseArray<byte[]> manufacturerData, List<ParcelUuid> serviceUuids, String deviceName) {
        mBytes = bytes;
        mManufacturerSpecificData = manufacturerData;
        mServiceUuids = serviceUuids;
        mDeviceName = deviceName;
    }

    /**
     * Parses a raw record. Never returns null; a null or malformed record gives empty fields
     * (up to where it could be read).
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        final SparseArray<byte[]> manufacturerData = new SparseArray<>();
        List<ParcelUuid> serviceUuids = null;
        String deviceName = null;
        if (scanRecord != null) {
            int index = 0;
            while (index < scanRecord.length) {
                // Masked to read the byte unsigned, so lengths 128 to 255 do not turn negative.
                final int length = scanRecord[index] & 0xFF;
                // A zero length marks the end; the rest is padding.
                if (length == 0) {
                    break;
                }
                // The length counts the type byte and the data. Example: 03 03 0D 18 gives length
                // 3, type 0x03, data 0D 18 of 2 bytes, next index 4.
                final int dataStart = index + 2;
                final int dataLength = length - 1;
                // The structure needs 1 + length bytes; one that runs past the array stops parsing
                // and keeps what was already read.
                if (index + 1 + length > scanRecord.length) {
                    break;
                }
                final int type = scanRecord[index + 1] & 0xFF;
                switch (type) {
                    case TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        serviceUuids = addUuids(serviceUuids, scanRecord, dataStart, dataLength, 2);
                        break;
                    case TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        serviceUuids = addUuids(serviceUuids, scanRecord, dataStart, dataLength, 4);
                        break;
                    case TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        serviceUuids = addUuids(serviceUuids, scanRecord, dataStart, dataLength, 16);
                        break;
                    case TYPE_LOCAL_NAME_SHORT:
                    case TYPE_LOCAL_NAME_COMPLETE:
                        // Short and complete names share one field; the later one in the record
                        // wins.
                        deviceName = new String(scanRecord, dataStart, dataLength, StandardCharsets.UTF_8);
                        break;
                    case TYPE_MANUFACTURER_SPECIFIC_DATA:
                        // Fewer than two data bytes hold no company id and are skipped. A repeated
                        // company id keeps the last value.
                        if (dataLength >= 2) {
                            // Company id is little-endian; the value is what follows it.
                            final int companyId = ((scanRecord[dataStart + 1] & 0xFF) << 8)
                                    | (scanRecord[dataStart] & 0xFF);
                            manufacturerData.put(companyId,
                                    Arrays.copyOfRange(scanRecord, dataStart + 2, dataStart + dataLength));
                        }
                        break;
                    default:
                        break;
                }
                // Skips the length byte plus the length it gives.
                index += length + 1;
            }
        }
        return new ScanRecord(scanRecord, manufacturerData, serviceUuids, deviceName);
    }

    private static List<ParcelUuid> addUuids(List<ParcelUuid> uuids, byte[] data, int start, int length, int uuidLength) {
        if (uuids == null) {
            uuids = new ArrayList<>();
        }
        // Trailing bytes too short for a whole UUID are ignored.
        for (int offset = start; offset + uuidLength <= start + length; offset += uuidLength) {
            uuids.add(new ParcelUuid(parseUuid(data, offset, uuidLength)));
        }
        return uuids;
    }

    /**
     * Reads a little-endian 16-, 32- or 128-bit UUID.
     */
    private static UUID parseUuid(byte[] data, int offset, int uuidLength) {
        // Byte 0 is least significant, so the 16 bytes are read from the end.
        if (uuidLength == 16) {
            long lsb = 0;
            long msb = 0;
            for (int i = 7; i >= 0; i--) {
                lsb = (lsb << 8) | (data[offset + i] & 0xFF);
            }
            for (int i = 15; i >= 8; i--) {
                msb = (msb << 8) | (data[offset + i] & 0xFF);
            }
            return new UUID(msb, lsb);
        }
        // Example: 16-bit data 0D 18 reads as 0x180D.
        long shortUuid = 0;
        for (int i = uuidLength - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (data[offset + i] & 0xFF);
        }
        // Example: 0x180D gives msb 0x0000180D00001000, i.e. 0000180d-0000-1000-8000-00805f9b34fb.
        return new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB);
    }

    /**
     * @return the raw record as given, untrimmed
     */
    public byte[] getBytes() {
        // The same array given to parseFromBytes, not a copy; null when that was null.
        return mBytes;
    }

    /**
     * @return manufacturer data keyed by company id, the value being the bytes after the id;
     * empty when there is none
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        // Values are copies of the record's bytes.
        return mManufacturerSpecificData;
    }

    /**
     * @return the advertised service UUIDs, or null when none are advertised
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * @return the advertised local name, or null
     */
    public String getDeviceName() {
        return mDeviceName;
    }
}
