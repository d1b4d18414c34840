package com.velrario.jxsdk;

import android.webkit.JavascriptInterface;

import com.velrario.jxsdk.utils.MyLogger;

/**
 * 旧版 jxApp 协议：页面发来的编号指令交给 WebGameController.handlerJSEvent。
 * 方法在 WebView 的 JavaBridge 线程被调用，指令处理会操作界面，所以转到 UI 线程执行。
 */
public class JxJSInterface {

    // 执行游戏内发来的指令
    @JavascriptInterface
    public void apkMethodCall(final int msgId, final String param) {
        MyLogger.i("jxApp.apkMethodCall:" + msgId + " param:" + param);
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                VelrarioSDK.ins().gameController.handlerJSEvent(msgId, param);
            }
        });
    }

    // 玩家登录了游戏（指令1000），param 为带 account/agent/cdn 的JSON；forceReport 让页面调用
    @JavascriptInterface
    public void enterLogin(String param) {
        apkMethodCall(1000, param);
    }
}
