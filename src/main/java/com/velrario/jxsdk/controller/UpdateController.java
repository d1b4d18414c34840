/*
 * Handles the update-check step of startup: when the AUTO_UPDATE_APK setting is "1" it needs a
 * network connection and hands the check to AutoUpdateAPK, otherwise it finishes the step at once.
 * Finishing means state 2 plus message 1 to the SDK, the same hand-off ThirdSDKController makes.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.ValueCallback;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.update.AutoUpdateAPK;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * 更新
 */

public class UpdateController implements IStepHandler {
    /**
     * 0 before the step starts, 1 while checking, 2 once stepOver has run.
     */
    private int _state = 0;

    /**
     * Request code given to startActivityForResult when the user is sent to the wireless settings
     * screen.
     */
    public static final int AR_CHECK_UPDATE = 1;


    @Override
    public void doing() {
        setState(1);

        checkApkUpdate();
    }

    private void stepOver() {
        setState(2);
        MyLogger.i("-----------------完成检查更新检查----------------");
        MyLogger.i(" useLocalFile= " + VelrarioConfig.useLocalFile);
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }



    /**
     * 检查APK自动更新
     *
     */
    private void checkApkUpdate() {
        // Only the exact string "1" turns the check on; a missing or any other value goes straight
        // to stepOver.
        if ("1".equals(InitConfig.getSetting("AUTO_UPDATE_APK"))) {

            final Context context = VelrarioSDK.ins().base.context;
            final Activity activity = VelrarioSDK.ins().getActivity();
            // 无网络
            if (!VelrarioSDK.ins().isOpenNetwork(context)) {
                String tips = activity.getString(R.string.apk_update_err_tips_1);
                VelrarioSDK.ins().showTipsLong(tips);

                // With CHECK_NETWORK "1" the user is asked to open network settings; otherwise the
                // whole check reruns after a 3000 delay, repeating until a connection appears.
                if ("1".equals(InitConfig.getSetting("CHECK_NETWORK"))) {
                    settingNetwork(activity, AR_CHECK_UPDATE);
                } else {
                    // 延迟后重新检查
                    VelrarioSDK.ins().delayCall(new VelraRioCallBackListener() {
                            public void onCallback(Object arg) {checkApkUpdate();}
                        }, 3000);
                }
            }
            // 有网络
            else {
                new AutoUpdateAPK(activity, new ValueCallback<Integer>() {
                    @Override
                    public void onReceiveValue(Integer value) {
                        // AutoUpdateAPK reports 1 to let startup continue; any other value counts
                        // as a failed or refused update and closes the activity.
                        if (value == 1) {
                            // 继续下一步
                            stepOver();
                        } else {
                            // 退出游戏
                            String tips = activity.getString(R.string.apk_update_err_tips_0);
                            VelrarioSDK.ins().showTipsLong(tips);
                            activity.finish();
                        }
                    }
                });
            }
        }
        // 该项配置为1时, 才执行升级操作
        else {
            stepOver();
        }
    }



    /**
     * 设置网络
     *
     * @param context Context
     * @param requestType 请求类型
     */
    private void settingNetwork(final Context context, final int requestType) {
        // 提示是否设置连接网络
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Activity activity = VelrarioSDK.ins().getActivity();
        String title = activity.getString(R.string.apk_update_err_tips_3);
        String message = activity.getString(R.string.apk_update_err_tips_4);
        builder.setTitle(title).setMessage(message);

        // 是=连接网络
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // 设置网络连接
                try {
                    Intent intent;
                    // Build.VERSION.SDK holds the API level as a string; above 10 (Gingerbread
                    // MR1) the public wireless-settings action is used, while older levels open
                    // the settings component by its class name.
                    if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                    } else {
                        intent = new Intent();
                        ComponentName comp = new ComponentName("com.android.settings",
                                "com.android.settings.WirelessSettings");
                        intent.setComponent(comp);
                        intent.setAction("android.intent.action.VIEW");
                    }
                    ((Activity)context).startActivityForResult(intent, requestType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // 否=退出游戏
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Turning down network setup ends the game by finishing the activity.
                dialog.cancel();
                ((Activity)context).finish();
            }
        });

        // 启动对话框
        AlertDialog alert = builder.create();
        // Touches outside the dialog don't dismiss it, so the user has to pick YES or NO.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }


    @Override
    public int getState() {
        return _state;
    }
    @Override
    public void setState(int state) {
        _state = state;
    }

}
