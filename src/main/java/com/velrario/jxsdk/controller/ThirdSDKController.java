/*
 * Runs the third-party SDK step of startup. doing marks it in progress (state 1) and asks the
 * proxy to initialize, then at once marks it done (state 2) and sends message 1 to the SDK. When
 * init reports back, login starts through preSDKLogin, and its outcome comes back through
 * thirdSDKLoginResult. Pay, method calls and the entry link go to the proxy, and each does nothing
 * (or returns "") while no proxy is set.
 */
package com.velrario.jxsdk.controller;

import android.os.Bundle;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

public class ThirdSDKController implements IStepHandler {
    private int _state = 0;

    public IThirdProxy proxy;
    public boolean isSignIn = false;
    public Bundle loginUser = null;

    @Override
    public void doing() {
        // 设置处理中状态
        setState(1);

        // 接入第三方SDK
        thirdSDKInit();
    }

    private void stepOver() {
        setState(2);
        MyLogger.i("-----------------完成第三方SDK初始化----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    /**
     * 设置通道代理
     *
     */
    public void setProxy(IThirdProxy proxy) {
        this.proxy = proxy;

        // 如果正处于初始化步骤, 则初始化第三方SDK并在完成后登陆
        if (getState() == 1) {
            this.proxy.initSDK(new VelraRioCallBackListener<Void>() {
                @Override
                public void onCallback(Void arg) {
                    thirdSDKLogin();
                }
            });
        }
    }

    /**
     * 第三方SDK初始化
     */
    public void thirdSDKInit() {
        if (proxy != null) {
            proxy.initSDK(new VelraRioCallBackListener<Void>() {
                @Override
                public void onCallback(Void arg) {
                    // 初始化完成后调用SDK登陆
                    thirdSDKLogin();
                }
            });
        }
        // Runs with or without a proxy and without waiting for the init callback, so startup moves
        // on right away.
        stepOver();
    }



    /**
     * 第三方SDK登录
     */
    public void thirdSDKLogin() {
        if (proxy != null) {
            proxy.preSDKLogin();
        }
    }


    public void thirdSDKLoginResult(final Bundle loginResult) {
        // 登录成功
        if (loginResult != null) {
            // Any non-null bundle counts as success; the "account" key is only logged.
            isSignIn = true;
            loginUser = loginResult;
            MyLogger.i("Welcome back,account: " + loginResult.getString("account"));
            VelrarioSDK.ins().gameController.enterGame();
        }
        // 登录失败
        else {
            isSignIn = false;
            loginUser = null;
        }
    }

    /**
     * 支付
     */
    public void thirdStartPay(String payInfo) {
        if(proxy != null){
            proxy.startPay(payInfo);
        }
    }

    /**
     * 第三方SDK接口调用
     * @param method 操作
     * @param parameters 参数
     */
    public void thirdMethodCall(String method, String parameters) {
        if(proxy != null){
            proxy.methodInvoke(method,parameters);
        }
    }

    public String getEnterLink() {
        if (proxy != null) {
            return proxy.getEnterLink();
        }
        MyLogger.e("未获取登陆链接");
        return "";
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
