/*
 * Sends login and registration requests to the door API and keeps the resulting sign-in state in
 * static fields read by VelrarioLoginController. signIn() posts account and password as JSON; on
 * success it stores a user bundle, sets signInState and calls the controller's jxLogin(), which
 * then finishes or holds the login step based on that bundle. regist() posts account, password,
 * cname and cid, and on success signs in with the same bundle. Server result codes map to tip
 * messages, and logout() clears the user and sign-in state.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.net.NetRequestListener;
import com.velrario.jxsdk.utils.VelrarioHelper;
import com.velrario.jxsdk.utils.MyLogger;

import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * 登录管理类
 * */
public class VelrarioLoginManager {
    /**
     * 登录地址
     */
    public static String api_login = "/api/door/login";
    /**
     * 注册地址
     */
    public static String api_regist = "/api/door/register";

    /**
     * 登录状态
     * */
    public static boolean signInState = false;
    /**
     * Read once when this class is first loaded, so VelrarioSDK's loginController must be set by
     * then; a later replacement is not seen here.
     */
    private static VelrarioLoginController controller = VelrarioSDK.ins().loginController;
    private static boolean _agreeState = false;

    /**
     * Base URL in front of api_login and api_regist; while it is empty, signIn() and regist() show
     * a tip and send nothing.
     */
    private static String httpReqRoot = "";

    /**
     * 当前用户对象
     */
    private static Bundle _currUser = null;

    /**
     *
     * @param info 登录参数
     * @param activity activity
     */
    public static void signIn(final android.os.Bundle info, final Activity activity) {

        String pathRoot = httpReqRoot;
        if (pathRoot.isEmpty()) {
            VelrarioSDK.ins().showTipsLong("请求的door未配置");
            return;
        }

        final String httpURL = pathRoot + api_login;
        String account = info.getString("account");
        String password = info.getString("password");
        // Only this masked string is logged; the real password goes into the JSON body.
        String params = "account=" + account + "&passwd=***";
        MyLogger.i("login request :", httpURL + "?" + params);

        // 构建JSON
        JsonObject json = new JsonObject();
        json.addProperty("account", account);
        json.addProperty("passwd", password);

        RequestBody body = VelrarioHelper.getPhpReuest(json);

        VelrarioHelper.sendPhpPost(httpURL, new NetRequestListener() {
            @Override
            public void OnCallBack(int resultCode, String result) {
                try {
                    // The body is parsed before resultCode is checked, so a body that is not JSON
                    // lands in the catch block and is only logged.
                    JSONObject dataObj = new JSONObject(result);
                    if (resultCode == 0) {
                        String code = dataObj.getString("code");
                        String msg = dataObj.getString("msg");
                        if ("0".equals(code)) {
                            MyLogger.i("login--succes--", "reson:" + result);
                            String data = dataObj.getString("data");
                            JSONObject jsonObject = new JSONObject(data);
                            // 帐户
                            String account = jsonObject.getString("account");
                            // 是否认证
                            int verify = jsonObject.getInt("is_verify");
                            // 最后登录时间
                            String loginTime = jsonObject.getString("last_login_time");

                            // Only is_verify 2 counts as verified; a code "0" reply with another
                            // value shows the "-999" message and leaves signInState unchanged.
                            if (verify == 2) {
                                // 构建用户对象
                                _currUser = new android.os.Bundle();
                                _currUser.putString("account", account);
                                _currUser.putInt("is_verify", verify);
                                // last_login_time must be a numeric string; otherwise parseLong
                                // throws before signInState is set and the failure is only logged.
                                _currUser.putLong("timestamp", Long.parseLong(loginTime));
                                // 登录成功
                                signInState = true;
                                // jxLogin() now sees signInState true and is_verify 2, so it
                                // builds the signed arguments and finishes the login step.
                                controller.jxLogin(info);
                                // 关闭等待框
                                VelrarioSDK.ins().hideWaitDialog();
                            } else {
                                // 未实名认证
                                showLoginFailMsg("-999");
                            }
                        } else if ("-4".equals(code)) {
                            // 未成年人
                            _currUser = new android.os.Bundle();
                            // Code "-4" stores a placeholder user with is_verify 0 and marks the
                            // user signed in, so jxLogin() shows the under-age tip and leaves the
                            // step running; the calling activity is then closed.
                            _currUser.putString("account", "");
                            _currUser.putInt("is_verify", 0);
                            _currUser.putLong("timestamp", 0L);
                            signInState = true;
                            controller.jxLogin(info);
                            // 关闭等待框
                            VelrarioSDK.ins().hideWaitDialog();
                            // 关闭当前界面
                            activity.finish();
                        } else {
                            MyLogger.i("login--fail--", "reson:" + result);
                            showLoginFailMsg(code);
                        }
                    } else {
                        // A non-zero resultCode is only logged; no tip is shown and the wait
                        // dialog is not hidden here.
                        MyLogger.i("login--error--", "reson:" + result);
                    }
                } catch (Exception e) {
                    MyLogger.i("login--error--", "e:" + e);
                }
            }
        }, body);

    }

    /**
     * 显示登陆失败消息
     * */
    public static void showLoginFailMsg(String icode) {
        String text = "";
        // Codes with no case, such as "-5", leave text empty, and that empty string is still
        // passed to showTips().
        switch (icode) {
            case "-1":
                text = "参数错误!";
                break;

            case "-2":
                text = "中宣部实名结果查询异常!";
                break;

            case "-3":
                text = "帐号或密码错误!";
                break;
            // "-999" comes from signIn() itself, passed for a verified flag other than 2.
            case "-999":
                text = "未成年人或未实名认证无法登陆游戏,请填写您的实名信息";
                break;
            case "-4":
                text = "未成年人无法登陆游戏";
                break;

            case "-7":
                text = "帐号不存在!";
                break;
        }
        VelrarioSDK.ins().showTips(text);
    }


    /**
     * 注册
     */
    public static void regist(final android.os.Bundle info, final Activity activity) {

        String pathRoot = httpReqRoot;
        if (pathRoot.isEmpty()) {
            VelrarioSDK.ins().showTipsLong("请求的door未配置");
            return;
        }

        final String httpURL = pathRoot + api_regist;
        String account = info.getString("account");
        String password = info.getString("password");
        String username = info.getString("cname");
        String usercid = info.getString("cid");
        String params = "account=" + account + "&passwd=***" + "&cname=***" + "&cid=***";
        MyLogger.i("regist request --", httpURL + "?" + params);

        JsonObject json = new JsonObject();
        json.addProperty("account", account);
        json.addProperty("passwd", password);
        json.addProperty("cname", username);
        json.addProperty("cid", usercid);
        RequestBody body = VelrarioHelper.getPhpReuest(json);
        // The registration bundle, password included, becomes the current user so a successful
        // reply can sign in with the same account and password; each failure path sets it back to
        // null.
        _currUser = info;
        VelrarioHelper.sendPhpPost(httpURL, new NetRequestListener() {
            @Override
            public void OnCallBack(int resultCode, String result) {
                try {
                    JSONObject dataObj = new JSONObject(result);

                    if (resultCode == 0) {
                        String code = dataObj.getString("code");
                        String msg = dataObj.getString("msg");

                        // The wait dialog is hidden after success and after a failure code, but
                        // not for a non-zero resultCode or a caught exception.
                        if (code.equals("0")) {
                            MyLogger.i("regist--succes--", "reson:" + result);
                            String data = dataObj.getString("data");
                            JSONObject jsonObject = new JSONObject(data);
                            String account = jsonObject.getString("account");
                            // 自动登陆

                            String text = activity.getString(R.string.apk_regist_success);
                            VelrarioSDK.ins().showTips(text);
                            // Switches to the login fragment, then signs in with the stored
                            // bundle; a successful signIn() replaces _currUser with the server's
                            // user.
                            controller.toLogin();
                            signIn(_currUser, activity);

                        } else {
                            _currUser = null;
                            showRegistFailMsg(code);
                            MyLogger.i("regist--fail--", "reson:" + result);
                        }
                        // 关闭等待框
                        VelrarioSDK.ins().hideWaitDialog();

                    } else {
                        _currUser = null;

                        MyLogger.i("regist--error--", "reson:" + result);
                    }
                } catch (Exception e) {
                    _currUser = null;
                    MyLogger.e("regist--error--");
                    e.printStackTrace();
                }
            }
        }, body);
    }
    /**
     * 显示注册失败消息
     * */
    private static void showRegistFailMsg(String icode) {
        String text = "";
        // The same code can mean something else here than at login, e.g. "-3" is a name error here
        // but a wrong account or password in showLoginFailMsg(); unmapped codes again give an
        // empty tip.
        switch (icode) {
            case "-1":
                text = "参数错误,请检查您的实名信息!";
                break;
            case "-2":
                text = "身份证错误!";
                break;
            case "-3":
                text = "名字填写错误!";
                break;
            case "-4":
                text = "身份证信息错误, 请重新填写!";
                break;
            case "-5":
                text = "上报异常,请检查您的实名信息!";
                break;
            case "-6":
                text = "帐号已存在!";
                break;
            case "-7":
                text = "网络异常!";
                break;
        }

        VelrarioSDK.ins().showTips(text);

    }


    /**
     * 获取协议状态
     *
     * @return boolean
     */
    public static boolean getAgreeState() {
        // Changed only through setAgreeState(); it is separate from AgreementController.isAgree
        // and from the stored agreement keys.
        return _agreeState;
    }
    /**
     * 获取当前用户信息
     *
     * @return bundle
     */
    public static Bundle getCurrUser() {
        // Returns the stored bundle itself, so a caller's changes alter the current user; it is
        // null before sign-in, after logout() and after a failed registration.
        return _currUser;
    }
    /**
     * 注销
     * */
    public static void logout() {
        // 登录状态
        signInState = false;
        // 当前用户
        _currUser = null;
    }
    /**
     * 设置协议状态
     *
     * @param val 布尔值
     */
    public static void setAgreeState(boolean val) {
        _agreeState = val;
    }
}
