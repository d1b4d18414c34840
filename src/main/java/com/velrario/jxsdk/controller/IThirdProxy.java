/*
 * Declares what a third-party SDK adapter provides: forwarding of main-activity lifecycle, key,
 * permission and configuration events, SDK initialization with a completion callback, login
 * preparation and logout, payment start, purchase query and consumption, store review, crash
 * reporting, and an entry link and pay flag as strings. methodInvoke() is a generic entry chosen
 * by an action string; AgreementController calls it with "showThirdAgreement" and an empty
 * argument.
 */
package com.velrario.jxsdk.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velrario.jxsdk.utils.VelraRioCallBackListener;

public interface IThirdProxy {
    /**
     * 初始化第三方SDK
     * */
    void initSDK(VelraRioCallBackListener<Void> callable);

    /**
     * Activity结果回调
     * */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 引导线路
     * */
    String getEnterLink();
    /**
     * 商店评价
     * */
    void storeReview(String pkg);
    /**
     * 上报崩溃
     * */
    void reportCrash(Throwable t);
    /**
     * 登录前的一些配置
     * */
    void preSDKLogin();

    /**
     * 应用返回
     * */
    void onActivityBackPress();

    void onMainActivityCreate(Bundle savedInstanceState);

    /**
     * 获取支付标记
     * */
    String getPayFlag();

    void onMainActivityStart();

    /**
     * 查询购买记录
     * */
    void queryPurchases();
    /**
     * 消耗商品
     * */
    void consumeItem(String productID);

    /**
     * 权限请求结果
     * */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    /**
     * 配置变化
     * */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * 应用重新启动
     * */
    void onActivityRestart();

    void onSaveInstanceState(Bundle outState);

    /**
     * Returns a boxed Boolean, so an implementation may return null as well as true or false.
     */
    Boolean onKeyDown(int keyCode, KeyEvent event);
    /**
     * 第三方SDK登出
     * */
    void loginOut(String tag);
    /**
     * 开始支付
     * */
    void startPay(String payInfo);

    void onActivityNewIntent(Intent intent);

    void onWindowFocusChanged(boolean hasFocus);

    void methodInvoke(String action, String args);
}
