package com.dravanex.scale.decoder;

import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.model.BleUser;

/**
 * Builds the commands written to a connected scale. Every frame has the layout the scale's own
 * frames have: [command, total length, payload bytes..., checksum], where the checksum is the
 * low byte of the sum of all bytes before it. Each int argument is written as one byte.
 */
public final class CmdBuilder {

    /**
     * Reply command: payload is the scale type and the command of the frame being answered.
     */
    private static final int CMD_REPLY = 0x1f;
    private static final int CMD_TIME = 0x20;
    /**
     * Factory-only commands (test data, model data, scale data); the scale answers the model
     * write with 0x41.
     */
    private static final int CMD_TEST_DATA = 0x30;
    private static final int CMD_MODEL_DATA = 0x40;
    private static final int CMD_SCALE_DATA = 0x44;

    private CmdBuilder() {
    }

    /**
     * [cmd, length, arg1, rest..., checksum].
     */
    public static byte[] buildCmd(int cmd, int arg1, int... rest) {
        // The payload is arg1 followed by rest, so a frame is rest.length + 4 bytes; a reply with
        // two args is 5.
        int[] payload = new int[1 + rest.length];
        payload[0] = arg1;
        System.arraycopy(rest, 0, payload, 1, rest.length);
        return frame(cmd, payload);
    }

    /**
     * Same frame as buildCmd, for a payload held in one array (the whole key goes in one frame).
     */
    public static byte[] buildCmdOther(int cmd, int arg, int[] data) {
        // data becomes the varargs array, so its elements follow arg unchanged. A null data throws
        // NullPointerException.
        return buildCmd(cmd, arg, data);
    }

    /**
     * Acknowledges frame cmd (0x10 result, 0x14 time request): [0x1f, 5, scaleType, cmd, sum].
     * Sent after a result it ends the measurement, so a scale skips its heart-rate stage.
     */
    public static byte[] buildOverCmd(int scaleType, int cmd) {
        return buildCmd(CMD_REPLY, scaleType, cmd);
    }

    /**
     * [0x20, 8, scaleType, s0, s1, s2, s3, sum]: seconds since 2000-01-01 (the base the stored
     * records use, DecoderConst.BASE_TIME_2000_YEAR_SECONDS), little-endian.
     */
    public static byte[] builderTimeCmd(int scaleType, long timeMillis) {
        // Whole seconds, low byte first: 86400 (one day) goes out as 80 51 01 00.
        int[] secs = secondsSince2000(timeMillis);
        return buildCmd(CMD_TIME, scaleType, secs);
    }

    /**
     * [cmd, 6, scaleType, height cm, age, gender, sum]; gender 1 is sent as 0, any other as 1,
     * as the unit command does.
     */
    public static byte[] buildUserInfoCmd(int cmd, int scaleType, BleUser user) {
        // Height and age go out as single bytes, so values above 255 wrap.
        return buildCmd(cmd, scaleType, user.getHeight(), user.calcAge(), user.getGender() == 1 ? 0 : 1);
    }

    /**
     * [0x30, 4, scaleType, sum].
     */
    public static byte[] buildTestData(int scaleType) {
        return buildCmd(CMD_TEST_DATA, scaleType);
    }

    /**
     * [0x40, 14, scaleType, mac 6 bytes in written order, seconds since 2000 (4, little-endian),
     * sum].
     */
    public static byte[] buildModelData(int scaleType, String mac, long timeMillis) {
        int[] macBytes = macBytes(mac);
        int[] secs = secondsSince2000(timeMillis);
        // The MAC comes first, then the time, so rest holds 10 values and the frame is 2 + 1 + 10
        // + 1 = 14.
        int[] rest = new int[macBytes.length + secs.length];
        System.arraycopy(macBytes, 0, rest, 0, macBytes.length);
        System.arraycopy(secs, 0, rest, macBytes.length, secs.length);
        return buildCmd(CMD_MODEL_DATA, scaleType, rest);
    }

    /**
     * [0x44, 25, scaleType, flags (bit0 heart-rate factor may be changed, bit1 battery type is
     * to be set), mac 6 bytes, seconds since 2000 (4, little-endian), internal model (2, as its
     * 4 hex characters read), max, min and overload weight in kg (2 each, high byte first),
     * battery type, heart-rate flag, sum].
     */
    public static byte[] buildScaleData(boolean supportHeartModify, int scaleType, String mac, boolean needSetBattery,
                                        long timeMillis, String internalModel, int maxWeight, int minWeight,
                                        int overWeight, int batteryType, int heartRateFlag) {
        // The two bits are independent; both set gives 0x03.
        int flags = (supportHeartModify ? 0x01 : 0) | (needSetBattery ? 0x02 : 0);
        int[] macBytes = macBytes(mac);
        int[] secs = secondsSince2000(timeMillis);
        // Non-hex text throws NumberFormatException. Only the low 16 bits are sent: "1A2B" goes
        // out as 0x1A, then 0x2B.
        int model = Integer.parseInt(internalModel, 16);
        // flags 1 + MAC 6 + time 4 + model 2 + weights 6 + battery 1 + heart flag 1 = 21. With
        // cmd, length, scaleType and sum, that is 25.
        int[] rest = new int[1 + macBytes.length + secs.length + 10];
        int i = 0;
        rest[i++] = flags;
        for (int b : macBytes) {
            rest[i++] = b;
        }
        for (int b : secs) {
            rest[i++] = b;
        }
        rest[i++] = model >> 8;
        rest[i++] = model;
        // High byte first, unlike the time: 150 kg is sent as 0x00, 0x96.
        rest[i++] = maxWeight >> 8;
        rest[i++] = maxWeight;
        rest[i++] = minWeight >> 8;
        rest[i++] = minWeight;
        rest[i++] = overWeight >> 8;
        rest[i++] = overWeight;
        rest[i++] = batteryType;
        rest[i] = heartRateFlag;
        return buildCmd(CMD_SCALE_DATA, scaleType, rest);
    }

    private static byte[] frame(int cmd, int[] payload) {
        byte[] out = new byte[payload.length + 3];
        out[0] = (byte) cmd;
        // The length counts the whole frame, checksum included.
        out[1] = (byte) out.length;
        for (int i = 0; i < payload.length; i++) {
            out[i + 2] = (byte) payload[i];
        }
        int sum = 0;
        // Bytes are summed unsigned, so 0x80 adds 128, not -128.
        for (int i = 0; i < out.length - 1; i++) {
            sum += out[i] & 0xFF;
        }
        // Only the low byte of the sum is kept: [0x1f, 5, 1, 0x10] sums to 53, so the checksum is
        // 0x35.
        out[out.length - 1] = (byte) sum;
        return out;
    }

    private static int[] secondsSince2000(long timeMillis) {
        // Integer division drops the milliseconds. A time before 2000 goes out as the
        // two's-complement bytes of a negative count.
        long secs = timeMillis / 1000 - DecoderConst.BASE_TIME_2000_YEAR_SECONDS;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            out[i] = (int) (secs >> (8 * i)) & 0xFF;
        }
        return out;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" as six bytes in written order.
     */
    private static int[] macBytes(String mac) {
        int[] out = new int[6];
        // Expects colon-separated hex. Fewer than six parts throws ArrayIndexOutOfBoundsException,
        // non-hex throws NumberFormatException, and any extra parts are ignored.
        String[] parts = mac.split(":");
        for (int i = 0; i < out.length; i++) {
            out[i] = Integer.parseInt(parts[i], 16);
        }
        return out;
    }
}
