// Stand-in for the QuickSDK channel SDK (not available here): init, privacy dialog, exit and lifecycle hooks.
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;

/**
 * Init and exit answer through the notifiers held by QuickSDK, posted to the main looper, while
 * the lifecycle hooks only log.
 */
public class Sdk {
    private static final String TAG = QuickSDK.TAG;
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() {
        return INSTANCE;
    }

    // No channel server here: init always succeeds
    public void init(Activity activity, String productCode, String productKey) {
        Log.i(TAG, "init productCode=" + productCode);
        InitNotifier n = QuickSDK.getInstance().initNotifier;
        QuickSDK.answer(n, "InitNotifier.onSuccess", () -> n.onSuccess());
    }

    public void showPrivace(Activity activity, BaseCallBack callBack) {
        Log.i(TAG, "showPrivace");
        // The dialog is not cancelable, so only its two buttons close it; tests agree by clicking
        // the positive button.
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意用户协议与隐私政策后开始游戏。")
                .setCancelable(false)
                .setPositiveButton("同意", (d, w) -> {
                    Log.i(TAG, "privacy agreed");
                    callBack.onSuccess();
                })
                .setNegativeButton("拒绝", (d, w) -> {
                    Log.i(TAG, "privacy refused");
                    callBack.onFailed();
                })
                .show();
    }

    public void exit(Activity activity) {
        ExitNotifier n = QuickSDK.getInstance().exitNotifier;
        QuickSDK.answer(n, "exit -> ExitNotifier.onSuccess", () -> n.onSuccess());
    }

    public void onCreate(Activity activity) {
        Log.i(TAG, "onCreate");
    }

    public void onRestart(Activity activity) {
        Log.i(TAG, "onRestart");
    }

    public void onStart(Activity activity) {
        Log.i(TAG, "onStart");
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.i(TAG, "onStop");
    }

    public void onDestroy(Activity activity) {
        Log.i(TAG, "onDestroy");
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
    }
}
