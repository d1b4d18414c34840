/*
 * Reads and writes string values in one private SharedPreferences file named after the SDK's
 * package name, using the context held by the VelrarioSDK singleton.
 */
package com.velrario.jxsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrario.jxsdk.VelrarioSDK;

public class JxSharedPreference {

    /**
     * Computed once when the class loads, so VelrarioSDK must be ready before this class is first
     * used.
     */
    public static String PRE_NAME = "Velrario:"+VelrarioSDK.ins().getPackageName();

    public static String get(String key){
        Context context = VelrarioSDK.ins().base.context;
        SharedPreferences settings = context.getSharedPreferences(PRE_NAME,Context.MODE_PRIVATE);
        // Null when the key has never been set.
        return settings.getString(key,null);
    }

    public static void set(String key,String value){
        Context context = VelrarioSDK.ins().base.context;
        SharedPreferences settings = context.getSharedPreferences(PRE_NAME,Context.MODE_PRIVATE);
        settings.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences settings, String key) {

            }
        });
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        // commit writes synchronously. Its boolean success result is ignored.
        editor.commit();

    }
}
