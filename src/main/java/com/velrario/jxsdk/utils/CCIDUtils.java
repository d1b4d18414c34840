/*
 * Reads ANDROID_ID through the context's content resolver, so callers can use the result without a
 * null check.
 */
package com.velrario.jxsdk.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备唯一标识（ANDROID_ID），取不到时为 ""
 */
public class CCIDUtils {

    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
