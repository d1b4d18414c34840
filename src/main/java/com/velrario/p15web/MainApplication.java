/*
 * Sets up each process at start: it gives secondary processes their own WebView data, initializes
 * the Velrario SDK and the pay file log, and turns off the ad SDK's multi-process mode. The GDT ad
 * SDK starts only once the agreement flag in PreferenceManager is set; otherwise the static
 * initAdSdk is left for a later call. isAdSdkInited then records how that start ended.
 */
package com.velrario.p15web;

import com.velrario.jxsdk.utils.MyLogger;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.qq.e.ads.cfg.MultiProcessFlag;
import com.qq.e.comm.managers.GDTAdSdk;
import com.quicksdk.QuickSdkApplication;

import velrario.game.OceanPayFileLog;

public class MainApplication extends QuickSdkApplication {

    // 广告SDK初始化完成标志
    public static volatile boolean isAdSdkInited = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // 非主进程的 WebView 使用独立的数据目录
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            if (!getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        VelrarioSDK.ins().initApplication(this, "com.velrario.dxcymxj", 43, "1.0.33", false);
        OceanPayFileLog.init(this);
        // 关闭广告SDK的多进程模式
        MultiProcessFlag.setMultiProcess(false);

        // 检查用户是否已同意隐私政策，同意后才初始化广告SDK
        PreferenceManager prefManager = new PreferenceManager(this);
        if (prefManager.isAgreementAccepted()) {
            initAdSdk(getApplicationContext());
        } else {
            MyLogger.i("---------ad------ 用户尚未同意隐私政策，延后初始化广告SDK");
        }
    }

    /**
     * 初始化广告SDK（需确认用户同意后调用）
     */
    public static void initAdSdk(Context context) {
        // 从配置读取广告 AppId
        String adAppId = InitConfig.getSetting("AdAppId");
        // A missing or blank id is replaced with an empty string, and the SDK is still initialized
        // and started with it.
        if (adAppId == null || adAppId.trim().isEmpty()) {
            MyLogger.e("---------ad------未配置广告APPID(AdAppId)，激励视频将无法初始化");
            adAppId = "";
        }
        GDTAdSdk.initWithoutStart(context, adAppId);
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
                isAdSdkInited = true;
                MyLogger.i("---------ad------ gdt onStartSuccess");
            }

            @Override
            public void onStartFailed(Exception e) {
                isAdSdkInited = false;
                MyLogger.e("---------ad----- gdt onStartFailed:" + e.toString());
            }
        });
    }
}
