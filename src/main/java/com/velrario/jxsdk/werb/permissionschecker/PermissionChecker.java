/*
 * Tracks which runtime permissions the app lacks and shows a settings dialog for them.
 * isLackPermissions records the missing set in lackPermissions, and requestPermissions and
 * hasNoAskAgain act on that stored set, so it must be called first; before then the set is empty.
 * Only one settings dialog is kept at a time, and hideDialog releases it.
 */
package com.velrario.jxsdk.werb.permissionschecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.velrario.jxsdk.R;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.MyLogger;

import java.util.ArrayList;

/**
 * 运行时权限的检查、申请，以及去设置页开启权限的提示框
 */
public class PermissionChecker {
    /**
     * Both request methods use this code, so the activity's result callback cannot tell them apart
     * by request code.
     */
    private static final int REQUEST_CODE = 1;
    private final Activity activity;
    private final Checker checker;
    // 最近一次检查时缺少的权限
    private String[] lackPermissions = new String[0];
    private AlertDialog dialog;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
        checker = new Checker(activity);
    }

    public void requestPermissionsRuntime(String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /**
     * 申请上次 isLackPermissions 找到的缺少权限
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(activity, lackPermissions, REQUEST_CODE);
    }

    public boolean isLackPermissions(String[] permissions) {
        ArrayList<String> lack = new ArrayList<>();
        for (String permission : permissions) {
            if (checker.lacksPermissions(permission)) lack.add(permission);
        }
        // The stored set is replaced on every call, so an empty result clears what an earlier
        // check found.
        lackPermissions = lack.toArray(new String[0]);
        return !lack.isEmpty();
    }

    /**
     * 有缺少的权限被勾选了“不再询问”（系统不再显示申请说明）
     */
    public boolean hasNoAskAgain() {
        for (String permission : lackPermissions) {
            // shouldShowRequestPermissionRationale is also false for a permission never requested,
            // so this returns true before the first request as well as after a permanent denial.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        }
        return false;
    }

    public void showDialog() {
        // Returns early while a dialog is showing, so repeated calls do not stack dialogs.
        if (dialog != null && dialog.isShowing()) return;
        MyLogger.i("show permission setting dialog");
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.check_info_title)
                .setMessage(R.string.check_info_message)
                .setPositiveButton(R.string.check_info_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // 打开本应用的设置页
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.check_info_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        VelrarioSDK.ins().exit();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Clearing the field lets the next showDialog build a fresh dialog.
        dialog = null;
    }
}
