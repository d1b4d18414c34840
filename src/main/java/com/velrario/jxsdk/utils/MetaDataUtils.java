/*
 * Reads manifest meta-data through PackageManager, both for the application and for one activity.
 * Lookup failures are printed and turned into a default: null for strings and 0 for ints.
 */
package com.velrario.jxsdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataUtils {

    /**
     * Returns null when the package lookup fails, the application declares no meta-data, or the
     * key is missing or not a string.
     */
    public static String getAppMetaString(Context context, String metaKey) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            return metaData == null ? null : metaData.getString(metaKey);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 when the activity is not registered, has no meta-data, or lacks the key, because
     * Bundle.getInt defaults to 0. A declared value of 0 therefore looks the same as a missing
     * one.
     */
    public static int getActivityMetaInt(Context context, Class<?> cls, String key) {
        try {
            ComponentName componentName = new ComponentName(context, cls);
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(componentName,
                    PackageManager.GET_META_DATA);
            Bundle metaData = activityInfo.metaData;
            return metaData == null ? 0 : metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
