package com.kitnew.ble.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the SDK's protected text (device info file, server replies, measurement data).
 * Format: Base64 of [12-byte IV][AES-128-GCM ciphertext with its 16-byte tag], key held here.
 * The GCM tag is the integrity check: text that was altered or not made with this key gives null.
 * There is deliberately no encrypt counterpart.
 */
public class EncryptUtils {

    private static final byte[] KEY = {
            (byte) 0x24, (byte) 0xD1, (byte) 0x0e, (byte) 0x7E, (byte) 0xe4, (byte) 0x31, (byte) 0xcf, (byte) 0x08,
            (byte) 0x37, (byte) 0xf4, (byte) 0x89, (byte) 0x05, (byte) 0xa3, (byte) 0x7A, (byte) 0x61, (byte) 0x9c
    };
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private EncryptUtils() {
    }

    /**
     * Plain text, or null for null input or anything that does not decrypt.
     */
    public static String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) {
            return null;
        }
        try {
            // Surrounding whitespace is removed before decoding. Invalid Base64 throws and ends in
            // the catch below.
            byte[] data = Base64.decode(encrypted.trim(), Base64.DEFAULT);
            // At least one byte of ciphertext beyond the 12-byte IV and the 16-byte tag is
            // required. Input that decodes to 28 bytes or fewer gives null.
            if (data.length <= IV_LENGTH + TAG_BITS / 8) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is the first 12 bytes of the decoded data. Everything after it, with the tag
            // at its end, goes to doFinal.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
