/*
 * Turns a password into the lowercase hex MD5 digest of its UTF-8 bytes, which is always 32
 * characters long.
 */
package com.qualezo.treatmentsystem.util;

import java.security.MessageDigest;

public class PasswordEncryptor {

    //MD5加密,32位小写
    public static String encrypt(String password) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff makes the byte unsigned and %02x pads it to two digits, so byte -1
                // becomes ff and 5 becomes 05.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a null password, leaves as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }
}
