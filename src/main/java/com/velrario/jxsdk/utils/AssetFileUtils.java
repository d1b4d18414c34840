/*
 * Checks for and reads files packaged in assets, and try-with-resources closes each opened stream.
 */
package com.velrario.jxsdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 assets 中的文件
 */
public class AssetFileUtils {

    public static boolean isAssetsFileExist(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return true;
        } catch (IOException e) {
            // Any IOException, not only a missing file, is reported as absent.
            return false;
        }
    }

    /**
     * 文件不存在时返回 null
     */
    public static byte[] readFile(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return FileUtils.readInputSteam(in);
        } catch (IOException e) {
            return null;
        }
    }
}
