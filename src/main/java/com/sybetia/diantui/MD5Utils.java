/*
 * Hashes the UTF-8 bytes of a string with MD5 and renders the 16-byte digest as hex. Any failure,
 * including null text, is rethrown as an unchecked RuntimeException.
 */
package com.sybetia.diantui;

import java.security.MessageDigest;

public class MD5Utils {
    // 32 位小写十六进制 MD5
    public static String MD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff and padding to two digits turns the byte 0x0a into "0a", so
                // the result always has 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
