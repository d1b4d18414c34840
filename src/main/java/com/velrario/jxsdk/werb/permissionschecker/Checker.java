/*
 * Checks runtime permission status against the application context taken at construction.
 * lacksPermissions returns true as soon as one listed permission is not granted. It returns false
 * when all are granted or the list is empty. Each check uses ContextCompat when VelrarioHelper
 * reports a target above 23, and PermissionChecker otherwise.
 */
package com.velrario.jxsdk.werb.permissionschecker;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.velrario.jxsdk.utils.VelrarioHelper;

public class Checker {

    private final Context mContext;

    public Checker(final Context context) {
        //拿到ApplicationContext，避免内存泄漏
        mContext = context.getApplicationContext();
    }

    //判断权限集合是否通过
    public boolean lacksPermissions(final String... permissions) {
        for (final String permission : permissions) {
            if (lacksPermission(permission)) {
                //有一个没有通过就返回true 权限没有通过
                return true;
            }
        }
        return false;
    }

    private boolean lacksPermission(final String permission) {
        int status;
        if (VelrarioHelper.checkTargetISAbove23()) {
            status = ContextCompat.checkSelfPermission(mContext, permission);
        } else{
            status = PermissionChecker.checkSelfPermission(mContext, permission);
        }
        return status != PackageManager.PERMISSION_GRANTED;
    }

}
