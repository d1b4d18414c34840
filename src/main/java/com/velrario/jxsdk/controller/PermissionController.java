/*
 * Runs the permission step: doing reads the pre-notice and runtime-permission settings, then
 * either shows a one-time notice screen or requests permissions directly. Requests go through a
 * PermissionChecker created on first use. Grant callbacks come back in
 * onRequestPermissionsResult3, which acts only while the permission step is current. When
 * checkSDKVerionsAbove(13) holds, the storage check is skipped and the step confirms at once. The
 * latch in onGetAllPermission and the state check in onConfirm let message 1 reach the SDK once
 * per run, and setState(0) reopens both.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.frags.FragmentClassName;
import com.velrario.jxsdk.frags.FragmentManager;
import com.velrario.jxsdk.utils.VelrarioHelper;
import com.velrario.jxsdk.utils.JxSharedPreference;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.werb.permissionschecker.PermissionChecker;

public class PermissionController implements IStepHandler {
    static final String[] PERMISSIONS = new String[]{};
    private PermissionChecker checker;
    public Boolean isShowDialog = false;
    private int _state = 0;
    private int _repeat = 2;
    public boolean hadGetAllPermission = false;
    
    //运行时权限，来自 CHECK_PERMISSION_ALLOW 设置
    public static String[] runtime_permissions=null;

    public PermissionController() {
    }

    @Override
    public void doing() {
        setState(1);
        checkNotice();
    }

    /**
     * Persists "isShowPermission" and sets isShowDialog on every call, but the _state check lets
     * only the first call per run finish the step.
     */
    public void onConfirm() {
        isShowDialog = true;
        JxSharedPreference.set("isShowPermission", "1");

        if (_state == 2) return;

        setState(2);
        MyLogger.i("-----------------完成权限提示----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    private void checkNotice() {
        // The notice shows only when CHECK_PERMISSION_PRESHOW is "1" and this package's flag is
        // not yet "1". The flag is written right after switching to the notice, so later runs go
        // straight to the request.
        String Key = "permission_notice_" + VelrarioSDK.ins().getPackageName();
        String perVal = JxSharedPreference.get(Key);
        Boolean checked = perVal != null && perVal.equals("1");
        String settingValue = InitConfig.getSetting("CHECK_PERMISSION_PRESHOW");
        Boolean showNotice = settingValue != null && "1".equals(settingValue);

        settingValue = InitConfig.getSetting("CHECK_PERMISSION_ALLOW");
        MyLogger.i("需求运行时权限："+settingValue);
        if(settingValue!=null&&settingValue.contains("android.permission")){
            // runtime_permissions is static and stays null unless the setting contains
            // "android.permission". A value like
            // "android.permission.CAMERA,android.permission.RECORD_AUDIO" splits into two entries
            // without trimming, so spaces after commas stay in the names.
            runtime_permissions = settingValue.split(",");
            MyLogger.i("需求运行时权限："+runtime_permissions.toString());
        }

        if (!showNotice || checked) {
            applyAllPermissionAndDo();
        } else {
            // This branch requests nothing and leaves the step in state 1; StepController calls
            // doing again when it revisits this step in that state.
            FragmentManager.getIns().switchFragment(FragmentClassName.PERMISSION);
            JxSharedPreference.set(Key, "1");
        }
    }

    public void applyAllPermissionAndDo() {
        Activity context = VelrarioSDK.ins().getActivity();
        if (checker == null) {
            checker = new PermissionChecker(context);
        }

        // Runtime permissions are requested first, apart from the version branch below, which
        // alone decides whether the step confirms now.
        if(runtime_permissions!=null){
            MyLogger.i("请求运行时权限："+runtime_permissions.length);
            checker.requestPermissionsRuntime(runtime_permissions);
        }

        if (VelrarioHelper.checkSDKVerionsAbove(13)) {
            MyLogger.i("不再需要获取存储权限");
            onGetAllPermission();
        } else {
            if (checker.isLackPermissions(PERMISSIONS)) {
                checker.requestPermissions(); 
            } else {
                MyLogger.i("已经获取到应用所需的所有权限");
                onGetAllPermission();
            }
        }
    }

    /**
     * One-shot latch, so repeated grant callbacks confirm only once per run of the step.
     */
    public void onGetAllPermission() {
        if(!hadGetAllPermission) {
            hadGetAllPermission = true;
            onConfirm();
        }
    }

    public void onRequestPermissionsResult3(int requestCode, String[] permissions, int[] grantResults) {
        Activity context = VelrarioSDK.ins().getActivity();
        if (checker == null) {
            checker = new PermissionChecker(context);
        }

        //不是本阶段来的权限事件，不处理
        if (VelrarioSDK.ins().step.curr != Step.STEP_PREMISSION) {
            // Grant results arriving while another step is current stop here, so they cannot
            // confirm this step.
            return;
        }

        if (VelrarioHelper.checkSDKVerionsAbove(13)) {
            MyLogger.i("------安卓13的默认有共享位置的权限-----");
            onGetAllPermission();
            return;
        }

        try {
            if (checker.isLackPermissions(PERMISSIONS)) {
                MyLogger.i("应用还缺少权限3");

                // Each callback that still lacks permissions decrements first. Starting from 2,
                // the first such callback reaches 1 and shows the checker's dialog if
                // hasNoAskAgain is true, or refuse1Tip if not. Later callbacks reach 0 or below
                // and show the checker's dialog.
                _repeat--;
                if (_repeat == 2) {
                    applyAllPermissionAndDo();
                } else if (_repeat == 1) {
                    if (checker.hasNoAskAgain()) {
                        checker.showDialog();
                    } else {
                        refuse1Tip();
                    }
                } else {
                    checker.showDialog();
                }

            } else {
                MyLogger.i("已经获取到应用所需的所有权限");
                checker.hideDialog();
                onGetAllPermission();
            }
        } catch (Exception e) {
            // Checker errors are printed and swallowed, which leaves the step in state 1.
            e.printStackTrace();
        }

    }

    /**
     * Its only button re-requests through applyAllPermissionAndDo.
     */
    public void refuse1Tip() {
        Activity activity = VelrarioSDK.ins().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = activity.getString(R.string.apk_refuse_title);
        String msg = activity.getString(R.string.apk_refuse_msg);
        String confirm = activity.getString(R.string.apk_refuse_confirm);
        activity.getString(R.string.apk_refuse_cancel);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        applyAllPermissionAndDo();
                    }
                });
        builder.create().show();
    }

    /**
     * Same layout with the second message; its only button calls exit.
     */
    public void refuse2Tip() {
        Activity activity = VelrarioSDK.ins().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String title = activity.getString(R.string.apk_refuse_title);
        String msg = activity.getString(R.string.apk_refuse2_msg);
        String confirm = activity.getString(R.string.apk_refuse_confirm);
        activity.getString(R.string.apk_refuse_cancel);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        VelrarioSDK.ins().exit();
                    }
                });
        builder.create().show();
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int i) {
        _state = i;
        // A step sent back to 0 runs again, so the latch opens for its new confirm.
        if (i == 0) hadGetAllPermission = false;
    }
}
