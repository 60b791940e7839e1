package com.dravanex.scale.utils;

import com.dravanex.qnble.utils.QNLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Byte helpers for the decoders and command builders, and the service UUIDs that the phone
 * advertises to broadcast scales.
 */
public final class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * Two bytes as one unsigned value, the first argument being the high byte: (0x1C, 0x84)
     * gives 7300. Little-endian fields are passed with their bytes swapped.
     */
    public static int bytes2Int(byte high, byte low) {
        // Without the masks a byte such as 0x84 would sign-extend and make the result negative.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /**
     * One byte as an unsigned value, 0 to 255.
     */
    public static int byte2Int(byte b) {
        return b & 0xFF;
    }

    /**
     * Four bytes as one unsigned 32-bit value, most significant byte first.
     */
    public static long bytes2Long(byte b3, byte b2, byte b1, byte b0) {
        // The cast to long must come before the shift: as an int, 0xFF << 24 is negative and would
        // sign-extend when widened.
        return ((long) (b3 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
    }

    /**
     * One unsigned int per byte, in the same order.
     */
    public static int[] bytes2Ints(byte[] bytes) {
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /**
     * Cuts src into consecutive pieces: the first one firstLength bytes long, the others length
     * bytes, the last one shorter when the bytes run out. A 40-byte array with (16, 16) gives
     * 16, 16 and 8 bytes; an empty array gives an empty list.
     */
    public static ArrayList<byte[]> splitArray(byte[] src, int firstLength, int length) {
        ArrayList<byte[]> list = new ArrayList<>();
        int pos = 0;
        int size = firstLength;
        // firstLength and length must be positive; with 0, pos never advances and the loop never
        // ends.
        while (pos < src.length) {
            int n = Math.min(size, src.length - pos);
            byte[] piece = new byte[n];
            System.arraycopy(src, pos, piece, 0, n);
            list.add(piece);
            pos += n;
            size = length;
        }
        return list;
    }

    /**
     * One byte per character (the low 8 bits of each char), so the array is as long as the string.
     */
    public static byte[] strToAscii(String str) {
        byte[] bytes = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            // Characters above U+00FF lose their high bits, so only Latin-1 text survives a round
            // trip through asciiToStr.
            bytes[i] = (byte) str.charAt(i);
        }
        return bytes;
    }

    /**
     * One character per byte, the reverse of strToAscii.
     */
    public static String asciiToStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            sb.append((char) (b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] listToBytes(List<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            // A null element throws when it is unboxed.
            bytes[i] = list.get(i);
        }
        return bytes;
    }

    /**
     * Upper-case hex, a space between bytes, for logs. Null gives an empty string.
     */
    public static String bytesToHexStr(byte[] bytes) {
        return QNLogUtils.byte2hex(bytes);
    }

    /**
     * The low len bytes of value, most significant first: (0x12345678, 4) gives 12 34 56 78.
     */
    public static byte[] long2Bytes(long value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Higher bytes of value are dropped: (0x1234, 1) gives only 34.
            bytes[len - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /*
     * Advertised service UUIDs. Each is 16 bytes written left to right as hex:
     *   buildUuid:         scale mac (6) | model id (2) | unit (1) | 00 x7
     *   buildUuidFoodiet:  scale mac (6) | phone mac, last 3 octets (3) | model id (2) | unit (1) | 00 x4
     *   buildUuidQS1:      scale mac (6) | phone mac, last 3 octets (3) | model id (2) | unit (1)
     *                      | steady (1) | stored data (1) | current stored count (1) | 00
     * The mac octets keep their written order (AA:BB:CC:DD:EE:FF gives AABBCCDDEEFF, the phone part
     * DDEEFF, which a scale echoes back as the bytes DD EE FF). In QS1 the measurement state sits in
     * the last 4 bytes, the 8 hex digits QNAdvertiseManager ignores when it decides whether the
     * running advert can stay. Any malformed input gives null.
     */

    public static UUID buildUuid(String mac, String model, int unit) {
        try {
            // 12 + 4 + 2 hex digits of fields plus 14 zeros make the 32 digits a UUID needs.
            return toUuid(macHex(mac) + modelHex(model) + byteHex(unit) + "00000000000000");
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static UUID buildUuidQS1(String mac, String appMac, String model, int unit, boolean isSteady,
                                    boolean isStoreData, int currentCount) {
        try {
            // substring(6) keeps the last 3 octets of the phone mac. The fields add up to 6 + 3 +
            // 2 + 1 + 1 + 1 + 1 + 1 = 16 bytes.
            return toUuid(macHex(mac) + macHex(appMac).substring(6) + modelHex(model) + byteHex(unit)
                    + byteHex(isSteady ? 1 : 0) + byteHex(isStoreData ? 1 : 0) + byteHex(currentCount) + "00");
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static UUID buildUuidFoodiet(String mac, String appMac, String model, int unit) {
        try {
            // 6 + 3 + 2 + 1 bytes of fields plus 4 zero bytes make 16.
            return toUuid(macHex(mac) + macHex(appMac).substring(6) + modelHex(model) + byteHex(unit) + "00000000");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * "AA:BB:CC:DD:EE:FF" as 12 hex digits; anything else throws.
     */
    private static String macHex(String mac) {
        String[] parts = mac.split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("mac: " + mac);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Each octet is reformatted as two upper-case digits, so "a" becomes "0A". A part
            // above FF, or a negative one, throws in byteHex.
            sb.append(byteHex(Integer.parseInt(part, 16)));
        }
        return sb.toString();
    }

    /**
     * The model id as 4 hex digits; anything else throws.
     */
    private static String modelHex(String model) {
        if (model.length() != 4) {
            throw new IllegalArgumentException("model: " + model);
        }
        for (int i = 0; i < 4; i++) {
            if (Character.digit(model.charAt(i), 16) < 0) {
                throw new IllegalArgumentException("model: " + model);
            }
        }
        // Locale.US keeps the upper-casing of the hex letters independent of the device language.
        return model.toUpperCase(Locale.US);
    }

    /**
     * A value from 0 to 255 as 2 hex digits; anything else throws.
     */
    private static String byteHex(int value) {
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException("byte: " + value);
        }
        // Always two digits, so each field keeps its fixed place in the 32-digit string.
        return String.format("%02X", value);
    }

    /**
     * Splits 32 hex digits into the 8-4-4-4-12 groups that UUID.fromString expects. A shorter
     * string throws here.
     */
    private static UUID toUuid(String hex32) {
        return UUID.fromString(hex32.substring(0, 8) + "-" + hex32.substring(8, 12) + "-"
                + hex32.substring(12, 16) + "-" + hex32.substring(16, 20) + "-" + hex32.substring(20, 32));
    }
}
