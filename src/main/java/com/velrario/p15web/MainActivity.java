/*
 * Runs the game's launch screen. It sets up an immersive fullscreen window and holds start-up
 * until the QuickSDK privacy agreement is accepted. It then hands views, a fragment container and
 * a QuickSDKProxy to VelrarioSDK and starts the SDK's step flow. The isInited flag, set near the
 * end of continueInit, separates two phases. Before it, lifecycle callbacks reach only the
 * platform and the QuickSDK Sdk hooks. After it, they also go to the proxy, and some run doStep
 * again. Window features are requested before setContentView, which requestWindowFeature needs.
 */
package com.velrario.p15web;

import com.velrario.jxsdk.utils.MyLogger;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.velrario.jxsdk.VelrarioSDK;
import com.quicksdk.BaseCallBack;
import com.quicksdk.Sdk;

public class MainActivity extends Activity {
    // 游戏sdk proxy
    private QuickSDKProxy proxy;
    // 父activity 的 bundle
    public Bundle savedState;

    // 初始化是否完成
    private boolean isInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so continueInit can pass it to the proxy, which may happen after the privacy dialog
        // rather than inside onCreate.
        this.savedState = savedInstanceState;

        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 全屏显示,电池电量、系统时间(顶部状态条);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 3. 适配刘海屏
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // SHORT_EDGES lets content draw into a display cutout on the short edges. The field
            // exists only on API 28 and up, which is why the version check guards it.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // 2.设置content的view
        setContentView(R.layout.activity_main);

        // 4. 隐藏系统栏，沉浸式全屏
        hideBottomUIMenu();

        // 检查是否需要显示隐私政策
        PreferenceManager preferenceManager = new PreferenceManager(this);
        // The flag is read on every launch, so the privacy dialog shows only until the user first
        // agrees.
        boolean agreementAccepted = preferenceManager.isAgreementAccepted();

        if (!agreementAccepted) {
            // 需要显示隐私政策，暂停正常初始化流程
            showPrivacyThenInit(preferenceManager);
        } else {
            // 已同意隐私政策，直接继续初始化
            continueInit();
        }
    }

    /**
     * 显示隐私政策并在用户同意后继续初始化
     *
     * @param preferenceManager 临时的PreferenceManager实例
     */
    private void showPrivacyThenInit(PreferenceManager preferenceManager) {
        // Both outcomes move their work onto the UI thread with runOnUiThread, since continueInit
        // touches views and the refusal path finishes activities.
        Sdk.getInstance().showPrivace(this, new BaseCallBack() {
            @Override
            public void onSuccess(Object... args) {
                // 用户点击同意
                MyLogger.i("隐私政策：用户点击同意");
                // Agreement is saved before the ad SDK starts and before continueInit, so any
                // later launch skips the dialog.
                preferenceManager.setAgreementAccepted(true);
                // 初始化广告SDK
                MainApplication.initAdSdk(getApplicationContext());
                // 继续正常的初始化流程
                runOnUiThread(MainActivity.this::continueInit);
            }

            @Override
            public void onFailed(Object... args) {
                // 用户点击拒绝
                MyLogger.i("隐私政策：用户点击拒绝，退出游戏");
                runOnUiThread(() -> {
                    // Refusal finishes every activity in the task and then ends the process, so
                    // the app cannot go on without agreement.
                    finishAffinity();// 结束当前 Activity 和所有相关的 Activity(任务栈清空)
                    System.exit(0);  // 完全终止应用
                });
            }
        });
    }

    /**
     * 继续完成初始化操作（隐私政策检查通过后执行）
     */
    private void continueInit() {
        // 1. 预初始化Activity,緊接著activity create，生命週期還沒觸及其他的再做
        VelrarioSDK.ins().preInitActivity(this);

        // 2. 初始化控件
        TextView textView = findViewById(R.id.jxUpdate);
        ImageView icon = findViewById(R.id.img_back);
        ProgressBar progressBar = findViewById(R.id.updateProgress);
        progressBar.setVisibility(View.INVISIBLE);
        Button loginBtn = findViewById(R.id.loginBtn);
        VideoView videoView = findViewById(R.id.videoView);
        RelativeLayout relativeLayout = findViewById(R.id.mylayout);
        ImageView ageIcon = findViewById(R.id.img_age);
        View[] views = new View[]{textView,icon,progressBar,loginBtn,videoView,relativeLayout,ageIcon};

        // 默认隐藏
        loginBtn.setVisibility(View.INVISIBLE);

        // 点击按钮调用 preSDKLogin 重新登录SDK
        loginBtn.setOnClickListener(new View.OnClickListener() {
            // Kept per listener, so the 2000 ms window applies across all clicks on this button.
            // For clicks at T, T+1500 and T+2500 ms, only the first and third call preSDKLogin.
            private long lastClickTime = 0;
            @Override
            public void onClick(View view) {
                long currentTime = System.currentTimeMillis();
                // 如果两次点击时间间隔不超过2000ms，则忽略此次点击
                if (currentTime - lastClickTime > 2000) {
                    lastClickTime = currentTime;
                    // 执行点击逻辑
                    MyLogger.i("点击登陆游戏，重新登录SDK");
                    // Reaches the proxy registered on VelrarioSDK.third; continueInit registers it
                    // below, before this method returns, so no click can come first.
                    VelrarioSDK.ins().third.proxy.preSDKLogin();
                }
            }
        });

        // 3. 设置使用的Fragment和UI
        FrameLayout fragmentContainer = findViewById(R.id.fragmeLayout);
        VelrarioSDK.ins().initActivity(this, views,fragmentContainer);

        // 4.  初始化第三方SDK
        proxy=new QuickSDKProxy();
        // Registered before onMainActivityCreate and before doStep, so anything that later reaches
        // VelrarioSDK.ins().third.proxy finds it.
        VelrarioSDK.ins().third.setProxy(proxy);
        proxy.onMainActivityCreate(savedState);

        // 标记初始化完成
        isInited = true;
        // 启动远程配置管理器
        RemoteConfigManager.ins().start();

        // 5. 配置开始下一步流程
        VelrarioSDK.ins().step.doStep();
    }


    @Override
    protected void onStart() {
        super.onStart();
        Sdk.getInstance().onStart(this);

        // 防止过早调用 doStep，等待初始化完成
        if (!isInited){
            return;
        }

        // After initialisation, each onStart, for example when the app returns to the foreground,
        // runs the step flow again.
        VelrarioSDK.ins().step.doStep();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Sdk.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Sdk.getInstance().onStop(this);
    }

    // 申请敏感权限结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 防止过早回调,如果尚未初始化,则忽略掉回调
        if (!isInited){
            return;
        }
        VelrarioSDK.ins().permission.onRequestPermissionsResult3(requestCode, permissions, grantResults);
        proxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 其他Activity返回的结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 防止过早回调,如果尚未初始化,则忽略掉回调
        if (!isInited){
            return;
        }

        // A result from another activity advances the step flow first and is then passed to the
        // proxy.
        VelrarioSDK.ins().step.doStep();
        proxy.onActivityResult(requestCode, resultCode, data);
    }

    // 初始化完成后返回键交给第三方SDK处理
    @Override
    public void onBackPressed() {
        // Before initialisation the back key behaves normally. Afterwards it goes only to the
        // proxy and super is not called, so the activity is not finished here.
        if (!isInited){
            super.onBackPressed();
            return;
        }
        proxy.onActivityBackPress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 防止过早回调,如果尚未初始化,则忽略掉回调
        if (!isInited){
            return;
        }

        proxy.onActivityRestart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // 防止过早回调,如果尚未初始化,则忽略掉回调
        if (isInited){
            proxy.onActivityNewIntent(intent);
        }
        super.onNewIntent(intent);
    }

    // 游戏当前状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The latest saved state replaces the one from onCreate; it is read only in continueInit.
        savedState = outState;
    }
    /**
     * 隐藏系统栏，沉浸式全屏
     */
    protected void hideBottomUIMenu(){
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the system bars become visible again, for example after a swipe, they are
                // hidden at once and again 1000 ms later.
                if ( visibility == View.VISIBLE) {
                    setHideVirtualKey();

                    // new Handler() binds to the current thread's looper, here the UI thread that
                    // delivers visibility changes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //延时，添加做一次隐藏
                            setHideVirtualKey();
                        }
                    }, 1000);
                }
            }
        });
        //最后手动做一次隐藏
        setHideVirtualKey();

    }
    private void setHideVirtualKey(){
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing these flags.
        // LAYOUT_STABLE and LAYOUT_FULLSCREEN keep the content laid out under the bars, so it does
        // not shift when they appear.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(flags );
    }

    @Override
    protected void onDestroy() {
        MyLogger.i("---------------应用即将退出!--------------");
        super.onDestroy();
        // 仅在任务根Activity销毁时通知SDK
        if (!isTaskRoot()) {
            return;
        }
        Sdk.getInstance().onDestroy(this);
    }
}
