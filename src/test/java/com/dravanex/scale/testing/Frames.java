package com.dravanex.scale.testing;

/** Bytes as the scales send and advertise them. */
public final class Frames {

    private Frames() {
    }

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xff and -1 give the same byte.
            out[i] = (byte) values[i];
        }
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    /** A scale frame: [cmd, total length, payload..., low byte of the sum of the bytes before]. */
    public static byte[] frame(int cmd, int... payload) {
        byte[] f = new byte[payload.length + 3];
        f[0] = (byte) cmd;
        // Counts cmd, length and checksum too: payload length + 3.
        f[1] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 2] = (byte) payload[i];
        }
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            // Summed as signed bytes; the low 8 bits still match the unsigned sum. frame(0x21,
            // 0xff) is 21 04 FF 24, since 0x21 + 4 + 0xff = 0x124.
            sum += f[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Upper-case hex, two digits a byte. */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masked to 0-255, so -1 prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
