/*
 * Compares the installed APK's version code with the newest one reported by a configured URL. When
 * a newer version exists, it shows a dialog whose single button opens the download link.
 * Construction starts the check at once, so the activity and callback must be ready when the
 * object is made. The dialog cannot be cancelled, so in the update case the callback fires only
 * after the user presses the button.
 */
package com.velrario.jxsdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.net.NetRequestListener;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.VelrarioHelper;

import org.json.JSONObject;

/**
 * APK 版本检查：AUTO_UPDATE_URL 返回 {"versionCode":N,"url":"下载地址"}。
 * 回调 1 = 已是最新；0 = 检查失败，或有新版本并已打开下载链接。
 */
public class AutoUpdateAPK {
    private final Activity activity;
    private final ValueCallback<Integer> callback;

    public AutoUpdateAPK(Activity activity, ValueCallback<Integer> callback) {
        this.activity = activity;
        this.callback = callback;
        check();
    }

    private void check() {
        String url = InitConfig.getSetting("AUTO_UPDATE_URL");
        MyLogger.i("check apk update: " + url);
        VelrarioHelper.sendPhpGet(url, new NetRequestListener() {
            @Override
            public void OnCallBack(int resultCode, String result) {
                int newest;
                String link;
                try {
                    // A non-zero result code is turned into an exception, so the same catch
                    // handles network failure, bad JSON and a missing versionCode, each reporting
                    // 0.
                    if (resultCode != 0) throw new Exception("request failed " + resultCode + ": " + result);
                    JSONObject json = new JSONObject(result);
                    newest = json.getInt("versionCode");
                    // optString returns an empty string instead of throwing when url is missing,
                    // so only versionCode is required.
                    link = json.optString("url");
                } catch (Exception e) {
                    MyLogger.e("check apk update error: " + e);
                    callback.onReceiveValue(0);
                    return;
                }
                int current = VelrarioSDK.ins().base.versionCode;
                MyLogger.i("apk version: " + current + " newest: " + newest);
                // Example: with installed version 12, a server value of 12 or 11 reports 1, while
                // 13 shows the dialog.
                if (newest <= current) {
                    callback.onReceiveValue(1);
                } else {
                    showUpdate(link);
                }
            }
        });
    }

    private void showUpdate(final String link) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.apk_update_context_0)
                .setPositiveButton(R.string.apk_update_context_1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 在浏览器中打开下载链接
                        try {
                            // A failure to start a viewer is only logged, and the callback below
                            // still gets 0.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        } catch (Exception e) {
                            MyLogger.e("open update link error: " + e);
                        }
                        callback.onReceiveValue(0);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
