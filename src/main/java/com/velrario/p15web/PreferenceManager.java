/*
 * Wraps the private SharedPreferences file app_preferences, holding three boolean onboarding
 * flags: first launch (default true), agreement accepted and permissions granted (both default
 * false). Writes use apply(), so readers see them at once while the disk write happens in the
 * background.
 */
package com.velrario.p15web;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 管理，用于持久化引导流程状态
 */
public class PreferenceManager {
    private static final String PREF_NAME = "app_preferences";
    private static final String KEY_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_AGREEMENT_ACCEPTED = "agreement_accepted";
    private static final String KEY_PERMISSIONS_GRANTED = "permissions_granted";

    private SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 检查是否首次启动
     */
    public boolean isFirstLaunch() {
        return preferences.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    /**
     * 标记首次启动完成
     */
    public void setFirstLaunchCompleted() {
        preferences.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    /**
     * 检查用户是否已同意隐私政策
     */
    public boolean isAgreementAccepted() {
        return preferences.getBoolean(KEY_AGREEMENT_ACCEPTED, false);
    }

    /**
     * 标记用户同意隐私政策
     */
    public void setAgreementAccepted(boolean accepted) {
        preferences.edit().putBoolean(KEY_AGREEMENT_ACCEPTED, accepted).apply();
    }

    /**
     * 检查权限是否已获得
     */
    public boolean arePermissionsGranted() {
        return preferences.getBoolean(KEY_PERMISSIONS_GRANTED, false);
    }

    /**
     * 标记权限已获得
     */
    public void setPermissionsGranted(boolean granted) {
        preferences.edit().putBoolean(KEY_PERMISSIONS_GRANTED, granted).apply();
    }

    /**
     * 清空所有设置
     */
    public void clearAll() {
        // Clears the whole file, including the last_version_name key that RemoteConfigManager
        // keeps in the same file, so its next version check is handled as a first launch and
        // clears no cache.
        preferences.edit().clear().apply();
    }
}
