/*
 * Runs the login step: doing() marks it running and opens the login fragment, while applyLogin()
 * and jxLogin() act on the sign-in state kept in VelrarioLoginManager. A signed-in user with
 * is_verify 2 gets signed login arguments from onSDKSignedIn() and the step finishes; another
 * is_verify value shows the under-age tip and the step stays running. loginOver() sets state 2 and
 * sends message 1 to the SDK.
 */
package com.velrario.jxsdk.controller;

import android.os.Bundle;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.frags.FragmentClassName;
import com.velrario.jxsdk.frags.FragmentManager;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;

public class VelrarioLoginController implements IStepHandler {
    public String loginArgs;
    public String loginSign;


    private Long lastClickTime;

    private int _state = 0;

    @Override
    public void doing() {
        setState(1);
        toLogin();
    }
    /**
     * 申请登陆
     */
    public synchronized void applyLogin() {

        // lastClickTime is a boxed Long and stays null until the first call here.
        lastClickTime = System.currentTimeMillis();

        // 去登陆
        jxLogin(null);
    }

    /**
     * 进入登录
     */
    public void toLogin() {
        FragmentManager.getIns().switchFragment(FragmentClassName.LOGIN);
    }


    /**
     * 进入注册
     */
    public void toRegist() {
        FragmentManager.getIns().switchFragment(FragmentClassName.REGIST);
    }

    /**
     * 登陆平台
     */
    public void jxLogin(Bundle info) {

        MyLogger.i("jxLogin");

        boolean signInState = VelrarioLoginManager.signInState;
        MyLogger.i("jxLogin", "SignInState:" + signInState);
        // 登录状态
        if (signInState) {
            // 返回用户信息
            Bundle user = VelrarioLoginManager.getCurrUser();
            MyLogger.i("jxLogin", "currUser: " + (user != null ? user.getString("account") : "null"));

            // A null user while signed in does nothing, so the step stays in state 1.
            if (user != null) {
                int is_verify = user.getInt("is_verify");
                if (is_verify == 2) {
                    onSDKSignedIn(user);
                } else {
                    showForceExit("-1");
                }

            }
        }
        // 尚未登陆
        else {
            // When not signed in, the step finishes at once and loginArgs and loginSign are not
            // built.
            loginOver();
        }
    }


    /**
     * 提示未成年用户无法登陆
     */
    public void showForceExit(String code) {
        String youngPrompt = VelrarioSDK.ins().getActivity().getString(R.string.apk_login_young);
        VelrarioSDK.ins().showTips(youngPrompt);
    }

    public void onSDKSignedIn(Bundle user) {
        // The timestamp is whole seconds, e.g. 12345678 ms gives "12345".
        long curr = System.currentTimeMillis();
        // 时间戳
        String timestamp = curr / 1000 + "";
        String account = user.getString("account");
        String extend = "";

        // The key from LOGIN_SIGN_KEY is hashed after the arguments but not kept with them.
        String args = String.format("account=%s&extend=%s&fcm=1&server_id=1&time=%s", account, extend, timestamp);
        // With account a1 and that time, args is account=a1&extend=&fcm=1&server_id=1&time=12345
        // and sign is the MD5 of args followed by the key.
        String sign = MyMD5Util.getStrMD5(args + InitConfig.getSetting("LOGIN_SIGN_KEY"));
        this.loginArgs = args;
        this.loginSign = sign;

        // 登陆完成
        loginOver();
    }

    /**
     * 登陆步骤完成
     * */
    private void loginOver() {
        setState(2);
        // 完成登陆
        MyLogger.i("-----------------完成登陆注册----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int val) {
        _state = val;
    }
}
