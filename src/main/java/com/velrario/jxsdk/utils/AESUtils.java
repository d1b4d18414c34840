/*
 * keystr and folderName are public static fields that the shown methods never read. Callers learn
 * of the refusal only through the unchecked exception.
 */
package com.velrario.jxsdk.utils;

/**
 * 加密资源（assets 中的 .aes 文件）的读取。
 * 本项目不提供解密实现：两个方法都会拒绝并抛出异常，
 * MyResourceClient 捕获后改走网络加载。
 */
public class AESUtils {
    public static String keystr;
    public static String folderName;

    public static String encryptHexString(String str) {
        throw new UnsupportedOperationException("AESUtils: encrypted resources are not available in this build");
    }

    public static byte[] decrypt(byte[] data) {
        throw new UnsupportedOperationException("AESUtils: encrypted resources are not available in this build");
    }
}
