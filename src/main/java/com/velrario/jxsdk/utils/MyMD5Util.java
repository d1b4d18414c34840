/*
 * Hashes strings, encoded as UTF-8, or byte arrays with MD5 and formats the digest as hex.
 */
package com.velrario.jxsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 摘要，32 位小写十六进制；输入为 null 时返回 null
 */
public class MyMD5Util {

    public static String getStrMD5(String str) {
        return str == null ? null : getFileMD5(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String getFileMD5(byte[] data) {
        if (data == null) return null;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // b & 0xff turns a signed byte into 0..255, so -1 prints as "ff" rather than a
                // sign-extended value, and %02x pads 0x0a to "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            MyLogger.e("md5 error: " + e);
            return null;
        }
    }
}
