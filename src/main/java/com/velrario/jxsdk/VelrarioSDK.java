package com.velrario.jxsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.velrario.jxsdk.controller.AgreementController;
import com.velrario.jxsdk.controller.BaseController;
import com.velrario.jxsdk.controller.CpiAbiController;
import com.velrario.jxsdk.controller.OBBController;
import com.velrario.jxsdk.controller.PermissionController;
import com.velrario.jxsdk.controller.ResourceController;
import com.velrario.jxsdk.controller.Step;
import com.velrario.jxsdk.controller.StepController;
import com.velrario.jxsdk.controller.ThirdSDKController;
import com.velrario.jxsdk.controller.UpdateController;
import com.velrario.jxsdk.controller.VelrarioLoginController;
import com.velrario.jxsdk.controller.WebGameController;
import com.velrario.jxsdk.frags.FragmentManager;
import com.velrario.jxsdk.lang.LanContextWrapper;
import com.velrario.jxsdk.manager.LogFileManager;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.VelrarioHelper;

import java.io.File;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;

/**
 * SDK 入口：持有各步骤控制器，驱动启动流程（消息 1 = 执行下一步）。
 */
public class VelrarioSDK {
    private static VelrarioSDK _ins;

    public static VelrarioSDK ins() {
        if (_ins == null) {
            _ins = new VelrarioSDK();
        }
        return _ins;
    }

    public BaseController base = new BaseController();
    public WebGameController gameController = new WebGameController();
    public PermissionController permission = new PermissionController();
    public ThirdSDKController third = new ThirdSDKController();
    public StepController step = new StepController();
    public VelrarioLoginController loginController = new VelrarioLoginController();
    public ResourceController res = new ResourceController();
    public RuntimeLogManager runtimeLog = new RuntimeLogManager();
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                step.doStep();
            }
        }
    };

    public boolean isDebug = false;
    public boolean isWebViewInit = false;
    public boolean useThirdAgreement = false;
    public String versionName = "";
    public int curLangTag;
    public long startTimestamp;
    private String packageName;

    public void initApplication(Context context, String packageName, int versionCode, String versionName, boolean debug) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.isDebug = debug;
        base.versionName = versionName;
        base.versionCode = versionCode;
        base.isDebug = debug;
        base.context = context.getApplicationContext();
        startTimestamp = System.currentTimeMillis();
        InitConfig.load(context);

        // OBB 扩展包（未配置时大小为0，跳过下载）
        VelrarioConfig.mainObbVer = intSetting("OBB_MAIN_VER");
        VelrarioConfig.mainObbSize = (long) intSetting("OBB_MAIN_SIZE");
        VelrarioConfig.mainObbUrl = InitConfig.getSetting("OBB_MAIN_URL");
        VelrarioConfig.patchObbVer = intSetting("OBB_PATCH_VER");
        VelrarioConfig.patchObbSize = (long) intSetting("OBB_PATCH_SIZE");
        VelrarioConfig.patchObbUrl = InitConfig.getSetting("OBB_PATCH_URL");

        ((Application) base.context).registerActivityLifecycleCallbacks(gameController);
    }

    private static int intSetting(String key) {
        try {
            return Integer.parseInt(InitConfig.getSetting(key));
        } catch (Exception e) {
            return 0;
        }
    }

    public void preInitActivity(Activity activity) {
        base.main = activity;
        LanContextWrapper.wrap(activity);
    }

    /**
     * views 顺序: jxUpdate, img_back, updateProgress, loginBtn, videoView, mylayout, img_age
     */
    public void initActivity(Activity activity, View[] views, FrameLayout container) {
        base.main = activity;
        base.jxUpdate = (TextView) views[0];
        base.bgImage = (ImageView) views[1];
        base.updateProgress = (ProgressBar) views[2];
        base.loginBtn = (Button) views[3];
        base.video = (VideoView) views[4];
        base.relativeLayout = (RelativeLayout) views[5];
        base.ageIcon = (ImageView) views[6];
        FragmentManager.getIns().setContainer(container);
        // 系统 WebView 无需初始化引擎
        isWebViewInit = true;

        step.registStep(Step.STEP_AGREEMENT, new AgreementController());
        step.registStep(Step.STEP_PREMISSION, permission);
        step.registStep(Step.STEP_UPDATE, new UpdateController());
        step.registStep(Step.STEP_ABI, new CpiAbiController());
        step.registStep(Step.STEP_OBB, new OBBController());
        step.registStep(Step.STEP_RESOURCE, res);
        step.registStep(Step.STEP_THIRD_SDK, third);
        step.registStep(Step.STEP_LOGIN_RESIGN, loginController);
        step.registStep(Step.STEP_ENTER_GAME, gameController);
        step.init();
    }

    public Activity getActivity() {
        return base.main;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * 默认语言id（DEFAULT_LANGUAGE），0 = 跟随系统
     */
    public int getDefaultLocaleId() {
        return intSetting("DEFAULT_LANGUAGE");
    }

    public String getCurrencyCode() {
        try {
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isOpenNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void sendEmptyMessage2SDK(int what) {
        uiHandler.sendEmptyMessage(what);
    }

    public void delayCall(final VelraRioCallBackListener listener, int delay) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onCallback(null);
            }
        }, delay);
    }

    public void showTips(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void showTipsLong(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    private void toast(final String msg, final int duration) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(base.context, msg, duration).show();
            }
        });
    }

    public void hideWaitDialog() {
        base.hideWaitDialog();
    }

    /**
     * @param info {标题, 内容}；onCancel 为空时只有确定按钮
     */
    public void showAlert(final String[] info, final VelraRioCallBackListener onConfirm, final VelraRioCallBackListener onCancel) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(info[0]).setMessage(info[1]).setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.apk_alert_baseconfirm), (d, w) -> onConfirm.onCallback(null));
                if (onCancel != null) {
                    builder.setNegativeButton(activity.getString(R.string.apk_alert_basecancel), (d, w) -> onCancel.onCallback(null));
                }
                builder.show();
            }
        });
    }

    /**
     * 询问后退出游戏
     */
    public void reqExit() {
        Activity activity = getActivity();
        String[] info = {activity.getString(R.string.apk_exit_title), activity.getString(R.string.apk_exit_msg)};
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(info[0]).setMessage(info[1])
                        .setPositiveButton(activity.getString(R.string.apk_exit_confirm), (d, w) -> exit())
                        .setNegativeButton(activity.getString(R.string.apk_exit_cancel), null)
                        .show();
            }
        });
    }

    /**
     * 关闭所有界面并结束进程
     */
    public void exit() {
        MyLogger.i("---------------退出游戏--------------");
        if (getActivity() != null) {
            getActivity().finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    public void postError(String event, String msg) {
        MyLogger.e(event + ": " + msg);
        runtimeLog.addLog(event, msg);
    }

    /**
     * 上传最近一天的日志压缩包到 LOG_UPLOAD_URL
     */
    public void postAppLog() {
        final Context context = base.context;
        new File(ResPath.getLogResourcePath()).mkdirs();
        String zip = LogFileManager.ins().getLogZipFile(-24 * 3600 * 1000L);
        if (zip.isEmpty()) {
            showTips(context.getString(R.string.apk_logfile_error));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("package", packageName);
        data.addProperty("version", versionName);
        VelrarioHelper.sendPhpPost(InitConfig.getSetting("LOG_UPLOAD_URL"),
                (resultCode, result) -> showTips(context.getString(resultCode == 0 ? R.string.apk_logfile_success : R.string.apk_logfile_error)),
                VelrarioHelper.getFileRequest(new File(zip), data));
    }

    public void showCDNVideo(final URL url) {
        if (url == null) {
            MyLogger.e("视频地址为空");
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                base.video.setVisibility(View.VISIBLE);
                base.video.setVideoURI(Uri.parse(url.toString()));
                base.video.start();
            }
        });
    }
}
