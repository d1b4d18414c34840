/*
 * Connects the game shell to QuickSDK: it starts the channel SDK, runs login, logout, account
 * switching, payment and exit, forwards role data to the channel, and runs a rewarded-video ad
 * flow whose results go to the H5 page. initSDK installs an Activity lifecycle tracker, the login,
 * logout, switch-account, pay and exit notifiers, and the init notifier before it calls Sdk.init,
 * so the results that arrive later through those notifiers already have listeners. loginUser is
 * the shared login flag: login and switch-account callbacks set it, and loginOut and SDK-side
 * logouts clear it. getEnterLink and ad verification read it. Page requests enter through
 * methodInvoke, which dispatches on the method name. Ad results go to the page at once while the
 * main Activity is in front, or wait in pendingAdResultJson until it resumes.
 */
package com.velrario.p15web;

import com.velrario.jxsdk.utils.MyLogger;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.controller.IThirdProxy;
import com.velrario.jxsdk.controller.JxGameData;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.p15web.sensitive.SensitiveWordBridge;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.util.AdError;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.util.Map;

import velrario.game.OceanPayOrderQuery;

import org.json.JSONObject;

/**
 * QuickSDK 三方代理实现
 *
 * <h3>接入流程</h3>
 * <ol>
 *   <li>{@link #initSDK(VelraRioCallBackListener)} - 初始化 SDK</li>
 *   <li>注册 Activity 生命周期回调</li>
 *   <li>LoginNotifier 回调 → 回传登录结果</li>
 * </ol>
 */
public class QuickSDKProxy implements IThirdProxy {

    // ======================== SDK 生命周期 ========================

    /** 初始化完成回调 */
    private VelraRioCallBackListener<Void> initCallback;

    /**
     * Set only in the init notifier's onSuccess, so a later initSDK call skips all setup and
     * answers its callback at once.
     */
    private boolean isSDKInit = false;

    /**
     * 登录用户信息，同时作为"已登录"标志使用。
     * null 表示未登录态（初始状态或登出后），非 null 表示已登录。
     * 登录成功后写入，登出后置 null。
     */
    private Bundle loginUser = null;

    /**
     * 登出流程标志：由 loginOut 发起的注销，其注销回调不再重复返回登录。
     */
    private boolean isLoggingOut = false;

    // ======================== 业务数据 ========================

    /** 服务器 UID，进入游戏时由 LOG_GAMEENTER 赋值 */
    private String serverUid = "";

    /** 账号名称，进入游戏时由 LOG_GAMEENTER 赋值 */
    private String accountName = "";

    /** 累计充值金额（元），由 UP_RECHARGE 更新 */
    private int accountPayAmount = 0;

    /**
     * 当前广告位ID缓存，广告无效时回传给前端。
     */
    private String mCurAdPosId = "";

    /** 标记本次广告是否真正看完并发奖 */
    private boolean mRewardEarned = false;

    /** 激励视频发奖回调中的事务ID。 */
    private volatile String mLastTransId = "";

    /**
     * 广告结果缓存——页面处于后台时暂存，回到前台恢复。
     */
    private volatile String pendingAdResultJson = null;

    /** 前后台状态追踪（通过 ActivityLifecycleCallbacks 维护） */
    private volatile boolean isForeground = true;

    // ======================== 初始化 ========================

    @Override
    public void initSDK(VelraRioCallBackListener<Void> callback) {
        // The callback is stored before any check so the init notifier, which fires later, reports
        // to the most recent caller.
        this.initCallback = callback;
        // Already initialized: answer the new caller immediately instead of registering notifiers
        // and lifecycle callbacks a second time.
        if (isSDKInit) {
            if (initCallback != null) initCallback.onCallback(null);
            return;
        }
        String productCode = InitConfig.getSetting("QUICK_PRODUCT_CODE");
        String productKey = InitConfig.getSetting("QUICK_PRODUCT_KEY");
        Activity main = VelrarioSDK.ins().getActivity();

        // Both the product code and the key are required. On this path only a tip is shown and the
        // stored callback is not invoked.
        if (productCode == null || productCode.isEmpty() || productKey == null || productKey.isEmpty()) {
            MyLogger.e("------------初始化失败，QUICK_PRODUCT_CODE 为空");
            VelrarioSDK.ins().showTipsLong("初始化失败，ProductCode 为空");
            return;
        }
        MyLogger.i("----- 开始初始化QuickSDK, productCode=" + productCode);
        // The lifecycle tracking and the notifiers are installed before Sdk.init below, so the
        // init, login and pay callbacks already have listeners when they fire.
        registActivityCallBack(main);
        setupSDKNotifiers();

        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                MyLogger.i("QuickSDK初始化成功");
                // The flag is set before the callback runs, so an initSDK call made from inside
                // the callback takes the early-return path.
                isSDKInit = true;
                // The app ID and device ID are written before trackStep so that the init step
                // event already carries them.
                EventData.getInstance().setAppId(VelrarioSDK.ins().getActivity().getPackageName());
                String distinctId = Extend.getInstance().getDeviceID(VelrarioSDK.ins().getActivity());
                EventData.getInstance().setDistinctId(distinctId);

                // 上报SDK初始化成功
                trackStep("sdk_init_success", 1);

                if (initCallback != null) initCallback.onCallback(null);

                // 初始化广告转化平台 SDK
                Activity act = VelrarioSDK.ins().getActivity();
                // The conversion SDK needs a live Activity. Without one it is skipped, and the
                // init result has already been delivered.
                if (act != null) {
                    Context context = act.getApplicationContext();
                    BDConvertConfig config = new BDConvertConfig();
                    config.setEnableLog(true);
                    BDConvert.INSTANCE.init(context, config, act);
                }
            }

            @Override
            public void onFailed(String error, String traceId) {
                MyLogger.e("QuickSDK初始化失败:" + error + " trace:" + traceId);
                // 上报SDK初始化失败
                trackStepFail("sdk_init_failed", -1, error);
                // 初始化失败 → Android 端直接弹窗，不通知 H5
                VelrarioSDK.ins().getActivity().runOnUiThread(() ->
                        new AlertDialog.Builder(VelrarioSDK.ins().getActivity())
                                .setTitle("启动失败")
                                .setMessage("遇到不可抗拒的错误，请联系客服或重新打开游戏。")
                                .setCancelable(false)
                                .setPositiveButton("确定", (di, w) -> {
                                    // The dialog can't be cancelled, so this button is its only
                                    // exit and it closes the app. The page is not told about the
                                    // failure.
                                    di.dismiss();
                                    VelrarioSDK.ins().exit();
                                })
                                .show()
                );
            }
        });

        // Starts QuickSDK. Success or failure arrives later through the init notifier set above.
        Sdk.getInstance().init(main, productCode, productKey);
    }

    /**
     * 注册各事件回调
     */
    private void setupSDKNotifiers() {

        // ---------- 登录回调 ----------
        QuickSDK.getInstance().setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                MyLogger.i("------------ 登录成功 uid:" + userInfo.getUID());
                String loginUid = userInfo.getUID();
                String token = userInfo.getToken();
                String name = userInfo.getUserName();
                // unionid comes from the channel's extension data and is empty when function 202
                // is unsupported or its data can't be parsed.
                String unionid = getExtUserInfo();

                // 登录成功 → 设置事件追踪用户标识
                EventData.getInstance().setAccountId(loginUid);
                // 上报登录授权成功
                trackStep("login_success", 3);

                // 1. 构造标准格式 JSON
                try {
                    // The JSON build has its own try, so a failure here only skips the page
                    // notification. The Bundle below is still stored and the shell still receives
                    // the login result.
                    JSONObject userJson = new JSONObject();
                    userJson.put("uid", loginUid);
                    userJson.put("platform", InitConfig.getSetting("Platform"));
                    userJson.put("unionid", unionid);
                    userJson.put("v", System.currentTimeMillis());
                    userJson.put("token", token);
                    userJson.put("name", name);
                    // 通知 H5 登录成功
                    GameBridgeAgent.ins().setLoginUser(userJson.toString());
                    MyLogger.i("loginUser uid: " + loginUid);
                } catch (Exception e) {
                    MyLogger.e("拼装 loginUser 失败: " + e);
                }
                // 2. 存储 Bundle
                Bundle bundle = new Bundle();
                bundle.putString("account", loginUid);
                bundle.putString("token", token);
                // Setting loginUser marks the logged-in state that getEnterLink, loginOut and ad
                // verification check.
                loginUser = bundle;
                // The shell gets only the account and token. The richer JSON above goes to the
                // page through GameBridgeAgent.
                VelrarioSDK.ins().third.thirdSDKLoginResult(bundle);
                // 广告转换平台 - 注册事件上报
                ConvertReportHelper.onEventRegister("quickgame", true);
            }

            @Override
            public void onCancel() {
                // Cancel and failure both reopen the login UI on the UI thread, so the user stays
                // in the login loop until a login succeeds.
                MyLogger.i("------------ 登录取消,重新拉起登录");
                // 上报登录取消
                trackStepFail("login_cancel", -2, "");
                // 登录状态仍为"未登录"（loginUser=null），重新拉起登录
                VelrarioSDK.ins().getActivity().runOnUiThread(() -> preSDKLogin());
            }

            @Override
            public void onFailed(String error, String traceId) {
                // The same relaunch as cancel, with the SDK's error text attached to the failure
                // step event.
                MyLogger.e("------------ 登录失败:" + error);
                // 上报登录失败
                trackStepFail("login_failed", -3, error);
                // 登录状态仍为"未登录"（loginUser=null），重新拉起登录
                VelrarioSDK.ins().getActivity().runOnUiThread(() -> preSDKLogin());
            }
        });

        // ---------- 注销回调 ----------
        QuickSDK.getInstance().setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                MyLogger.i("------------ 注销成功, isLoggingOut:" + isLoggingOut);
                // loginOut sets isLoggingOut just before it calls logout, so a logout it started
                // ends here without a redirect. Resetting the flag lets the next SDK-side logout
                // take the full path below.
                if (isLoggingOut) {
                    isLoggingOut = false;
                    return;
                }
                // Only SDK-side logouts get here; loginOut's caller goes back to login itself.
                loginUser = null;
                // Clearing the page's login user matches what loginOut does, so both logout paths
                // leave the bridge in the same state.
                GameBridgeAgent.ins().clearLoginUser();
                // 回到登录页面并拉起登录
                VelrarioSDK.ins().gameController.backToLogin(true);
                MyLogger.i("------------ 注销成功，回登录页并拉起登录");
            }

            @Override
            public void onFailed(String error, String traceId) {
                MyLogger.e("------------ 注销失败:" + error);
            }
        });

        // ---------- 切换账号回调 ----------
        QuickSDK.getInstance().setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // Unlike the login path, this JSON has no unionid and the shell's login-result
                // hook isn't called. The page is reloaded instead.
                MyLogger.i("------------ 切换账号成功 uid:" + userInfo.getUID());
                // 切换成功后更新登录信息并刷新页面
                // 1. 构造新账号登录信息 JSON
                try {
                    JSONObject userJson = new JSONObject();
                    userJson.put("uid", userInfo.getUID());
                    userJson.put("platform", InitConfig.getSetting("Platform"));
                    userJson.put("v", System.currentTimeMillis());
                    userJson.put("token", userInfo.getToken());
                    userJson.put("name", userInfo.getUserName());
                    // The old user is cleared before the new one is set, so the bridge ends up
                    // holding only the switched account.
                    GameBridgeAgent.ins().clearLoginUser();
                    GameBridgeAgent.ins().setLoginUser(userJson.toString());
                } catch (Exception e) {
                    MyLogger.e("SwitchAccount error: " + e);
                }
                Bundle bundle = new Bundle();
                bundle.putString("account", userInfo.getUID());
                bundle.putString("token", userInfo.getToken());
                // The Bundle is written even if the JSON step threw, so loginUser always follows
                // the account the SDK reports.
                loginUser = bundle;
                // Later events are attributed to the new account.
                EventData.getInstance().setAccountId(userInfo.getUID());
                // Reloading the webview makes the page start again under the new account's login
                // data.
                VelrarioSDK.ins().gameController.refreshWebview();
            }

            @Override
            public void onCancel() {
                MyLogger.i("------------ 切换账号取消");
            }

            @Override
            public void onFailed(String error, String traceId) {
                MyLogger.e("------------ 切换账号失败:" + error);
            }
        });

        // ---------- 支付回调 ----------
        QuickSDK.getInstance().setPayNotifier(new PayNotifier() {
            @Override
            public void onCancel(String cpOrderID) {
                MyLogger.i("------------ 支付取消 cpOrderID:" + cpOrderID);


                // Cancel and failure both stop the pending order query with a reason and report
                // false to the page. Failure passes the SDK's error text, or fail when that text
                // is null.
                OceanPayOrderQuery.cancel("cancel");
                GameBridgeAgent.ins().sendPayBack("false");
            }

            @Override
            public void onFailed(String errorCode, String error, String cpOrderID) {
                MyLogger.e("------------ 支付失败:" + error);


                OceanPayOrderQuery.cancel(error != null ? error : "fail");
                GameBridgeAgent.ins().sendPayBack("false");
            }

            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                MyLogger.i("------------ 支付成功 sdkOrderID:" + sdkOrderID + " cpOrderID:" + cpOrderID);

                // 通知 H5 支付结果
                GameBridgeAgent.ins().sendPayBack("true");
                Log.i("OceanPay", "STEP=PayNotifier.onSuccess sdkOrderID=" + sdkOrderID + " cpOrderID=" + cpOrderID + " extras=" + extrasParams);
                // 1. 支付成功后启动订单查询。
                if (sdkOrderID == null || sdkOrderID.length() == 0) {
                    Log.w("OceanPay", "STEP=SKIP query reason=empty_sdkOrderID");
                } else {
                    Log.i("OceanPay", "STEP=startQueryAfterSuccess");
                    OceanPayOrderQuery.startAfterPaySuccess(sdkOrderID);
                }
            }
        });

        // ---------- 退出回调 ----------
        QuickSDK.getInstance().setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                MyLogger.i("------------ 退出成功");
                // This is where the app really exits when thirdExit hands exiting to the channel's
                // own dialog through Sdk.exit.
                VelrarioSDK.ins().exit();
            }

            @Override
            public void onFailed(String error, String traceId) {
                MyLogger.e("------------ 退出失败:" + error);
            }
        });
    }

    // 获取渠道用户数据
    private String getExtUserInfo() {
        // Returns the open_id field from the channel's extension data for function 202. It returns
        // an empty string when the function is unsupported, the data isn't JSON or the field is
        // missing.
        String unionid = "";
        try {
            if (Extend.getInstance().isFunctionSupported(202)) {
                String extData = Extend.getInstance()
                        .callFunction(VelrarioSDK.ins().getActivity(), 202);
                JSONObject extJson = new JSONObject(extData);
                unionid = extJson.optString("open_id", "");
            }
        } catch (Exception e) {
            MyLogger.e("getExtUserInfo error: " + e);
        }
        return unionid;
    }

    // ======================== 登录生命周期 ========================

    @Override
    public void preSDKLogin() {
        // 拉起 QuickSDK 登录界面，登录结果通过 LoginNotifier 异步回调
        MyLogger.i("拉起QuickSDK登录界面...");
        // 上报登录UI展示
        trackStep("login_ui_show", 2);
        // The step event is sent before the UI opens, so each attempt is counted, including the
        // relaunches after a cancel or failure. The login call itself runs on the UI thread.
        Activity main = VelrarioSDK.ins().getActivity();
        main.runOnUiThread(() -> User.getInstance().login(main));
    }

    @Override
    public void loginOut(String reason) {
        // A null loginUser means there is nothing to log out. Returning early also avoids leaving
        // isLoggingOut set with no logout callback to clear it.
        if (loginUser == null) {
            MyLogger.i("已处于未登录状态，跳过注销");
            return;
        }
        // Local state is cleared right away, not in the callback, so the app counts as logged out
        // even if the SDK later reports a logout failure.
        loginUser = null;
        GameBridgeAgent.ins().clearLoginUser();
        // The flag is set before logout is called so the logout notifier sees it, even if the SDK
        // answers synchronously.
        isLoggingOut = true;
        User.getInstance().logout(VelrarioSDK.ins().getActivity());
    }

    // ======================== 进入游戏 ========================

    @Override
    public String getEnterLink() {
        // An empty string means not ready: either login hasn't succeeded yet or the remote config
        // hasn't supplied gameDoor.
        if (loginUser == null) {
            MyLogger.i("还没有登录成功,暂不加载游戏页 ........");
            return "";
        }
        String door = RemoteConfigManager.ins().gameDoor;
        if (door.isEmpty()) {
            MyLogger.i("远程配置尚未就绪,等待 gameDoor ........");
            return "";
        }
        return door;
    }

    // ======================== 支付 ========================

    @Override
    public void startPay(String jsonStr) {
        // Maps the page's order JSON onto QuickSDK's role and order objects. Missing fields become
        // empty strings or zero rather than errors.
        MyLogger.i("拉起充值:" + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);

            // 提取参数
            String serverID = json.optString("cpsid", "");
            // cpsid wins over serverId. serverId is read only when cpsid is missing or empty.
            if (serverID.isEmpty()) serverID = json.optString("serverId", "");
            String serverName = json.optString("serverName", "");
            String goodsID = json.optString("productId", "");
            String goodsName = json.optString("productName", "");
            String goodsDesc = json.optString("productDesc", "");
            double amountCent = json.optDouble("amount", 0);
            // amount is in cents and is divided by 100 to get yuan, e.g. 648 becomes 6.48. The
            // same value is used as both the order amount and the unit price.
            float price = (float) amountCent / 100.0F;
            String roleID = json.optString("roleID", "");
            String roleName = json.optString("roleName", "");
            String roleLevel = json.optString("roleLevel", "");
            String cpOrderId = json.optString("ext", "");
            // count may arrive as a decimal and is truncated, e.g. 1.9 becomes 1. A missing count
            // becomes 0.
            int count = (int) json.optDouble("count", 0);
            String vipLevel = json.optString("roleVipLevel", "");
            // roleVipLevel is preferred. When it is absent, the numeric vipLevel is used as text,
            // with 0 as the default.
            if (vipLevel.isEmpty()) vipLevel = String.valueOf(json.optInt("vipLevel", 0));
            String partyName = json.optString("guildName", "");
            String wssDomain = json.optString("wssDomain", "");
            String roleCTime = json.optString("roleCreateTime", "");

            // 构造角色信息和订单信息
            GameRoleInfo roleInfo = new GameRoleInfo();
            roleInfo.setServerID(serverID);
            roleInfo.setServerName(serverName);
            roleInfo.setGameRoleName(roleName);
            roleInfo.setGameRoleID(roleID);
            roleInfo.setRoleCreateTime(roleCTime);
            roleInfo.setGameUserLevel(roleLevel);
            roleInfo.setVipLevel(vipLevel);
            // The game balance is always sent as the fixed value 1.
            roleInfo.setGameBalance("1");
            roleInfo.setPartyName(partyName);

            OrderInfo orderInfo = new OrderInfo();
            // The channel order ID is the millisecond time followed by a random number from 0 to
            // 999, with no padding, e.g. time 5000 and 42 give 500042. The page's own order ID
            // from ext travels in the extras params.
            orderInfo.setCpOrderID(System.currentTimeMillis() + "" + ((int)(Math.random() * 1000)));
            orderInfo.setGoodsName(goodsName);
            orderInfo.setCount(count);
            orderInfo.setAmount(price);
            orderInfo.setGoodsID(goodsID);
            orderInfo.setGoodsDesc(goodsDesc);
            orderInfo.setPrice(price);
            orderInfo.setExtrasParams(cpOrderId);
            // A callback URL is set only when the page supplies wssDomain. It is built on that
            // host's pay path over https.
            if (!wssDomain.isEmpty()) {
                orderInfo.setCallbackUrl("https://" + wssDomain + "/api/pay/mzfapk");
            }

            // The outcome arrives later through the pay notifier. Only exceptions thrown while
            // parsing or calling pay reach the catch below and are reported as false.
            Payment.getInstance().pay(VelrarioSDK.ins().getActivity(), orderInfo, roleInfo);
            MyLogger.i("进行充值:" + goodsName + " 金额:" + price);
        } catch (Exception e) {
            MyLogger.e("startPay error: " + e);
            GameBridgeAgent.ins().sendPayBack("false");
        }
    }

    @Override
    public String getPayFlag() {
        // The same Platform setting is also put into the login JSON sent to the page.
        return InitConfig.getSetting("Platform");
    }

    // ======================== JS 桥接 ========================

    @Override
    public void methodInvoke(String method, String param) {
        // A null method is ignored. Any exception from a handler is logged in the catch below, so
        // a bad request never propagates to the bridge.
        if (method == null) return;
        try {
            switch (method) {
                case "REPORT_DATA":
                    handleReportData(param);
                    break;
                case "LOG_GAMEENTER":
                    handleLogGameEnter(param);
                    break;
                case "LOG_ROLE_ENTERSERVER":
                // Both enter-server names are accepted and only logged.
                case "LOG_ROLE_ENTERED_SERVER":
                    // 进服打点，仅记录日志
                    MyLogger.i("收到进服打点请求 " + method + "：" + param);
                    break;
                case "SHOW_AD":
                    loadAd(param);
                    break;
                case "CHECK_SENSITIVE":
                    // 敏感词检测
                    SensitiveWordBridge.checkFromJS(param);
                    break;
                case "UP_RECHARGE":
                    handleUpRecharge(param);
                    break;
                case "UPLOAD_ERROR":
                    // The raw parameter is forwarded unchanged as an h5-error report.
                    VelrarioSDK.ins().postError("h5-error", param);
                    break;
                case "LOGIN_CALLBACK":
                    MyLogger.i("loginCallBack:" + param);
                    break;
                case "SDK_EXIT":
                    // The same exit path as a back press and as a report event named logout.
                    thirdExit();
                    break;
                // QuickSDK 中不需要处理的客户端事件，显式忽略
                case "SET_FONT_COLOR":
                case "BG_COLOR":
                case "SHOW_TEXT_INFO":
                case "showAccountPage":
                case "SHARE":
                    MyLogger.i("忽略事件:" + method + " param:" + param);
                    break;
                default:
                    MyLogger.w("Unknown methodInvoke: " + method + " param: " + param);
                    break;
            }
        } catch (Exception e) {
            MyLogger.e("methodInvoke exception: " + e);
        }
    }

    private void handleReportData(String param) {
        // Null or blank input is dropped silently, before anything is logged.
        if (param == null || param.trim().isEmpty()) return;
        MyLogger.i("收到上报信息：" + param);
        try {
            JSONObject json = new JSONObject(param);
            String type = json.optString("type", "");
            String eventName = json.optString("eventName", "");

            // Only the type report, in any letter case, is handled. Any other type is just logged.
            if ("report".equalsIgnoreCase(type)) {
                // ── 上报给渠道 SDK ──
                switch (eventName) {
                    case "createRole":
                        onReportRole(json, "createRole");
                        break;
                    case "levelUp":
                        onReportRole(json, "levelUp");
                        break;
                    case "logout":
                        // 退出游戏
                        thirdExit();
                        break;
                    case "onlineTime":
                        // 在线时长不上报
                        break;
                    default:
                        // Any other report event goes to the channel's node upload with the full
                        // JSON, using the device ID as the open ID argument.
                        String gameOpenID = Extend.getInstance().getDeviceID(VelrarioSDK.ins().getActivity());
                        Extend.getInstance().uploadNode(VelrarioSDK.ins().getActivity(), eventName, json.toString(), gameOpenID);
                        MyLogger.i("Unhandled report eventName: " + eventName);
                        break;
                }
            } else {
                MyLogger.i("REPORT_DATA ignored unknown type: " + type);
            }
        } catch (Exception e) {
            MyLogger.e("Can't REPORT_DATA: " + e);
        }
    }

    private void handleLogGameEnter(String param) {
        if (param == null || param.trim().isEmpty()) return;
        try {
            JSONObject json = new JSONObject(param);
            String eventName = json.optString("eventName", "");
            switch (eventName) {
                case "loginFinish":
                    // loginFinish only records accountName and serverUid. serverUid then becomes
                    // the second choice for the ad verification user ID.
                    accountName = json.optString("accountName", "");
                    serverUid = json.optString("uid", "");
                    MyLogger.i("上报进入游戏成功:" + param);
                    break;
                case "enterServer":
                    // Choosing a server updates local role data only, with no channel call.
                    logSelectServer(json);
                    break;
                case "enterGame":
                    // Entering the game reports the role to the channel, which onReportRole
                    // follows with an extension call.
                    onReportRole(json, "enterGame");
                    break;
                default:
                    MyLogger.i("Unhandled LOG_GAMEENTER event: " + eventName);
                    break;
            }
        } catch (Exception e) {
            MyLogger.e("LOG_GAMEENTER error: " + e);
        }
    }

    /**
     * Records the chosen role in EventData and in the hero Bundle so that later events and game
     * data use it.
     */
    private void logSelectServer(JSONObject json) {
        // 选服 → 记录角色信息，不推渠道 setGameRoleInfo
        try {
            String serverId = json.optString("serverId", "");
            String roleId = json.optString("roleId", "");
            String roleName = json.optString("roleName", "");
            // A missing level defaults to 1, the same default onReportRole uses.
            int level = json.optInt("level", 1);

            // 同步写入 EventData
            EventData.getInstance().setRoleInfo(serverId, roleId, roleName, level);
            // 同步更新 JxGameData.hero，非数字 ID 忽略
            try {
                // IDs are stored as ints. A non-numeric roleId stops both writes, but a bad
                // serverId after a good roleId keeps the roleId, e.g. roleId 12 with serverId s1
                // stores only roleId 12.
                Bundle hero = JxGameData.getIns().hero;
                if (!roleId.isEmpty()) hero.putInt("roleId", Integer.parseInt(roleId));
                if (!serverId.isEmpty()) hero.putInt("serverId", Integer.parseInt(serverId));
            } catch (NumberFormatException ignored) {}
        } catch (Exception e) {
            MyLogger.e("logSelectServer error: " + e);
        }
    }

    /**
     * Builds a GameRoleInfo from the page's role JSON and pushes it to the channel for createRole,
     * levelUp and enterGame.
     */
    private void onReportRole(JSONObject json, String eventType) {
        try {
            String serverID = json.optString("serverId", "");
            String serverName = json.optString("serverName", "");
            String roleID = json.optString("roleId", "");
            int roleLevel = json.optInt("level", 1);
            String roleName = json.optString("roleName", "");
            String vipLevel = json.optString("roleVipLevel", "");
            // The same VIP rule as startPay: roleVipLevel first, then the numeric vipLevel,
            // defaulting to 0.
            if (vipLevel.isEmpty()) vipLevel = String.valueOf(json.optInt("vipLevel", 0));
            String partyName = json.optString("guildName", "");
            String partyID = json.optString("guildId", "");
            String roleGender = json.optString("gender", "");
            String power = json.optString("power", "");
            String roleCTime = json.optString("roleCreateTime", "");

            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(serverID);
            gameRoleInfo.setServerName(serverName);
            gameRoleInfo.setGameRoleName(roleName);
            gameRoleInfo.setGameRoleID(roleID);
            gameRoleInfo.setVipLevel(vipLevel);
            gameRoleInfo.setGameUserLevel(String.valueOf(roleLevel));
            gameRoleInfo.setPartyName(partyName);
            gameRoleInfo.setRoleCreateTime(roleCTime);
            gameRoleInfo.setPartyId(partyID);
            gameRoleInfo.setGameRoleGender(roleGender);
            gameRoleInfo.setGameRolePower(power);

            // 创角时间在 30 秒内且为 createRole 事件时视为新建角色
            long nowSeconds = System.currentTimeMillis() / 1000;
            boolean isCreateRole = false;
            // Only a createRole event whose creation time in seconds lies within 30 seconds of
            // now, either side, counts as a new role. E.g. now 1000 and roleCreateTime 975 give a
            // diff of 25, so true, while 960 gives 40, so false. A missing or unparsable time
            // leaves it false.
            if (!roleCTime.isEmpty()) {
                try {
                    long diff = Math.abs(nowSeconds - Long.parseLong(roleCTime));
                    isCreateRole = diff <= 30 && eventType.equals("createRole");
                } catch (Exception e) {
                    MyLogger.e("解析roleCreateTime错误: " + e);
                }
            }

            MyLogger.i("----------- 上报角色信息, 事件类型: " + eventType);
            // Every role event goes through setGameRoleInfo. The boolean tells the channel whether
            // this is a freshly created role.
            User.getInstance().setGameRoleInfo(VelrarioSDK.ins().getActivity(), gameRoleInfo, isCreateRole);
            // enterGame also calls extension function 104, but only when the channel reports it as
            // supported.
            if ("enterGame".equals(eventType)) {
                if (Extend.getInstance().isFunctionSupported(104)) {
                    Extend.getInstance().callFunction(VelrarioSDK.ins().getActivity(), 104);
                }
            }
        } catch (Exception e) {
            MyLogger.e("onReportRole(" + eventType + ") error: " + e);
        }
    }

    private void handleUpRecharge(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // totalRecharge arrives in cents, and integer division drops the remainder, e.g. 12399
            // gives 123. A missing key sets 0, while unparsable input keeps the previous amount.
            accountPayAmount = obj.optInt("totalRecharge", 0) / 100;
        } catch (Exception e) {
            MyLogger.e("upRechargeAmount error: " + e);
        }
        MyLogger.i("------------ 更新用户总充值金额: " + accountPayAmount);
    }

    private void thirdExit() {
        MyLogger.i("----------- 调用SDK退出接口");
        // When the channel shows its own exit dialog, the final exit happens in the exit notifier.
        // Otherwise the shell's own exit request is used.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            // 当前渠道有退出确认框，交由 SDK 弹出
            Sdk.getInstance().exit(VelrarioSDK.ins().getActivity());
        } else {
            // 当前渠道无退出确认框，走自身的退出流程
            VelrarioSDK.ins().reqExit();
        }
    }

    // ======================== 广告 ========================

    /** 当前激励视频广告实例 */
    private RewardVideoAD mRewardVideoAD;

    /**
     * 处理 JS 发来的广告请求
     * <p>
     * 回调通知 JS：sendAdResult(JSON: {adID, success(1/0), code, msg, transId})。
     */
    private void loadAd(String param) {
        // Resolves the ad slot, then builds, configures and loads a new rewarded video on the UI
        // thread. Every failure is reported to the page through notifyAdResult.
        final String posId = resolveAdPosId(param);
        if (posId == null || posId.isEmpty()) {
            MyLogger.e("loadAd 失败：未配置激励视频广告位ID(posId)");
            notifyAdResult("", false, -1, "缺少广告位ID");
            return;
        }
        // An ad SDK that isn't ready yet only causes a warning; loading still goes ahead.
        if (!MainApplication.isAdSdkInited) {
            MyLogger.w("loadAd 警告：广告SDK尚未初始化完成，仍尝试加载 posId=" + posId);
        }
        MyLogger.i("开始加载激励视频广告 posId=" + posId);
        final Activity activity = VelrarioSDK.ins().getActivity();
        // Per-ad state is reset on the UI thread, so a new ad starts without the previous ad's
        // reward flag or transaction ID.
        activity.runOnUiThread(() -> {
            try {
                mRewardEarned = false;
                mLastTransId = "";
                mCurAdPosId = posId;
                // The listener captures posId, so its results name this request even if a later
                // request changes mCurAdPosId.
                mRewardVideoAD = new RewardVideoAD(
                        activity, posId, buildRewardListener(posId));
                // SSV options are applied after the ad is built and before loadAD, so the load
                // request carries them.
                applyServerSideVerification(param);
                mRewardVideoAD.loadAD();
            } catch (Exception e) {
                MyLogger.e("loadAd 异常：" + e);
                notifyAdResult(posId, false, -1, "加载异常:" + e.getMessage());
            }
        });
    }

    /** 构建激励视频广告监听器 */
    private RewardVideoADListener buildRewardListener(final String posId) {
        return new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                MyLogger.i("激励视频广告加载成功 onADLoad");
            }

            @Override
            public void onVideoCached() {
                // 缓存完成后立即展示
                MyLogger.i("激励视频广告缓存完成，尝试展示");

                // The ad is shown as soon as it is cached, so the page never gets a separate
                // loaded signal. It learns the outcome only from close, error or the validity
                // check.
                showRewardVideoIfReady();
            }

            @Override
            public void onReward(Map<String, Object> map) {
                // The reward flag and transaction ID are read when the ad closes. A reward that
                // arrives after close would not change the result already sent.
                mRewardEarned = true;
                if (map != null) {
                    Object transId = map.get("transId");
                    mLastTransId = transId == null ? "" : String.valueOf(transId);
                }
                MyLogger.i("激励视频发放奖励 onReward transId=" + mLastTransId);
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onADClick() {
            }

            @Override
            public void onADClose() {
                MyLogger.i("激励视频关闭 onADClose，rewarded=" + mRewardEarned);
                // Close produces the single result of a shown ad: success 1 with code 0 if
                // onReward fired first, otherwise success 0 with code 1.
                notifyAdResult(posId, mRewardEarned, mRewardEarned ? 0 : 1,
                        mRewardEarned ? "reward" : "closed_without_reward");
            }

            @Override
            public void onError(AdError error) {
                // A null error is reported as code -1 with the message unknown.
                int code = error == null ? -1 : error.getErrorCode();
                String msg = error == null ? "unknown" : error.getErrorMsg();
                MyLogger.e("激励视频出错 onError code=" + code + " msg=" + msg);
                notifyAdResult(posId, false, code, msg);
            }
        };
    }

    /** 展示已缓存的激励视频，无效时回传失败结果 */
    private void showRewardVideoIfReady() {
        // Without an ad instance it returns quietly. An invalid or expired cached ad is reported
        // with code 2, using mCurAdPosId because this method has no posId of its own.
        if (mRewardVideoAD == null) return;
        try {
            if (!mRewardVideoAD.isValid()) {
                MyLogger.e("showRewardVideo：广告无效或已过期");
                notifyAdResult(mCurAdPosId, false, 2, "ad_invalid");
                return;
            }
            mRewardVideoAD.showAD(VelrarioSDK.ins().getActivity());
        } catch (Exception e) {
            // A show exception is reported to JS as code -1.
            MyLogger.e("showRewardVideo 异常：" + e);
            notifyAdResult(mCurAdPosId, false, -1, "展示异常:" + e.getMessage());
        }
    }

    /**
     * 解析广告位ID
     * <p>
     * 兼容两种入参格式：
     * 1. 纯文本：直接作为广告位ID使用
     * 2. JSON：从 {@code posId} / {@code adId} / {@code id} 字段提取
     * 两者均无时，从 {@link InitConfig#getSetting(String)} 读取 RewardAdPosId 兜底
     */
    private String resolveAdPosId(String param) {
        // The lookup order is posId, then adId, then id. An empty posId key still wins, e.g.
        // {"adId":"A1"} gives A1, but {"posId":"","adId":"A1"} gives an empty string and so the
        // RewardAdPosId setting.
        String posId = "";
        if (param != null && !param.trim().isEmpty()) {
            String trimmed = param.trim();
            if (trimmed.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(trimmed);
                    posId = json.optString("posId",
                            json.optString("adId", json.optString("id", "")));
                } catch (Exception e) {
                    // Malformed JSON leaves posId empty, so the configured RewardAdPosId is used
                    // rather than the raw text.
                    MyLogger.w("resolveAdPosId 解析JSON失败，按纯文本处理");
                }
            } else {
                posId = trimmed;
            }
        }
        if (posId == null || posId.isEmpty()) {
            // The setting itself may be null or empty, and loadAd treats that as a missing ID.
            posId = InitConfig.getSetting("RewardAdPosId");
        }
        return posId;
    }

    /**
     * 给服务端校验（SSV）设置参数
     * <p>
     * userId 优先取参数中的 userId，其次 serverUid、已登录账号，最后降级为设备ID。
     */
    private void applyServerSideVerification(String param) {
        // Must run after mRewardVideoAD is built. A failure here is only logged and the ad loads
        // without SSV options.
        if (mRewardVideoAD == null) return;
        try {
            String userId = "";
            String extData = "";
            if (param != null && param.trim().startsWith("{")) {
                JSONObject json = new JSONObject(param.trim());
                userId = json.optString("userId", "");
                // The custom data is ext, or ex when ext is absent.
                extData = json.optString("ext", json.optString("ex", ""));
            }
            if (userId == null || userId.isEmpty()) {
                userId = serverUid != null ? serverUid : "";
            }
            if (userId == null || userId.isEmpty()) {
                Bundle user = loginUser;
                // Reached only when neither the parameter nor serverUid gave an ID. The Bundle's
                // account is the SDK UID stored at login or account switch.
                if (user != null) userId = user.getString("account");
            }
            if (userId == null || userId.isEmpty()) {
                userId = Extend.getInstance().getDeviceID(VelrarioSDK.ins().getActivity());
            }
            ServerSideVerificationOptions options =
                    new ServerSideVerificationOptions.Builder()
                            .setUserId(userId)
                            .setCustomData(extData)
                            .build();
            mRewardVideoAD.setServerSideVerificationOptions(options);
            MyLogger.i("设置激励视频SSV userId=" + userId);
        } catch (Exception e) {
            MyLogger.w("applyServerSideVerification 失败：" + e);
        }
    }

    /**
     * 将广告加载结果回传给 JS 侧
     * <p>
     * JS 签名：{@code function setGameAdBack(adBackJson)}，其中
     * {@code adBackJson.success} 为数字 1 = 成功，0 = 失败/无广告。
     * 若页面处于后台，结果暂存，回到页面后自动恢复。
     */
    private void notifyAdResult(String posId, boolean ok, int code, String msg) {
        // transId comes from the shared field, so it is the current ad's ID once onReward has set
        // it and empty otherwise.
        try {
            JSONObject result = new JSONObject();
            result.put("adID", posId == null ? "" : posId);
            result.put("success", ok ? 1 : 0);
            result.put("code", code);
            result.put("msg", msg == null ? "" : msg);
            result.put("transId", mLastTransId != null ? mLastTransId : "");
            String json = result.toString();
            // In the background only one result is kept; a second result arriving there overwrites
            // the first.
            if (isForeground) {
                sendAdResult(json);
            } else {
                MyLogger.i("页面处于后台，挂起广告结果待恢复：" + json);
                pendingAdResultJson = json;
            }
        } catch (Exception e) {
            MyLogger.e("notifyAdResult error: " + e);
        }
    }

    /** 执行广告结果回调注入 */
    private void sendAdResult(String json) {
        MyLogger.i("回调游戏广告结果：" + json);
        // The call is guarded, so a page without setGameAdBack ignores it. The JSON is inserted as
        // a literal object argument.
        VelrarioSDK.ins().gameController.executeJavaScript(
                "javascript:if(window.setGameAdBack)window.setGameAdBack(" + json + ")");
    }

    // ======================== 生命周期钩子 ========================

    /**
     * 注册 Activity 生命周期回调 → 追踪前后台状态。
     * 后台时广告回调结果暂存，回到前台自动补发；
     * 同时同步 GameBridgeAgent 的游戏活跃状态。
     */
    private void registActivityCallBack(Activity main){
        // Registered on the Application, so it sees every Activity, but only the main Activity
        // changes the foreground state and the game-active flag.
        main.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityPaused(Activity activity) {
                // Pauses of any other Activity are ignored and leave isForeground unchanged.
                if (activity == main) {
                    isForeground = false;
                    GameBridgeAgent.ins().setGameActive(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == main) {
                    isForeground = true;
                    GameBridgeAgent.ins().setGameActive(true);
                    // 恢复挂起的广告结果
                    String pending = pendingAdResultJson;
                    if (pending != null) {
                        pendingAdResultJson = null;
                        sendAdResult(pending);
                    }
                }
            }
        });
    }

    @Override
    public void onMainActivityCreate(Bundle savedInstanceState) {
        // Lifecycle hooks that QuickSDK needs are forwarded with the main Activity; the ones it
        // doesn't need are left empty.
        Sdk.getInstance().onCreate(VelrarioSDK.ins().getActivity());
    }

    @Override
    public void onMainActivityStart() {
        // QuickSDK 无需手动调用 onStart
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to QuickSDK, whose login and pay screens may return through it.
        Sdk.getInstance().onActivityResult(VelrarioSDK.ins().getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onActivityRestart() {
        Sdk.getInstance().onRestart(VelrarioSDK.ins().getActivity());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // QuickSDK 无需处理
    }

    @Override
    public void onActivityNewIntent(Intent intent) {
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityBackPress() {
        // A back press uses the same exit path as SDK_EXIT, so channels with their own dialog ask
        // for confirmation before exiting.
        thirdExit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // QuickSDK 无需处理
    }

    @Override
    public Boolean onKeyDown(int keyCode, KeyEvent event) { return null; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // QuickSDK 无需手动保存
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }

    @Override
    public void queryPurchases() {
        // QuickSDK 无需处理
    }

    @Override
    public void consumeItem(String purchaseToken) {
        // QuickSDK 无需处理
    }

    @Override
    public void reportCrash(Throwable throwable) {
    }


    @Override
    public void storeReview(String downloadUrl) {

    }
/**
     * 上报事件步骤（无错误信息）
     */
    private void trackStep(String stepName, int stepCode) {
        // Properties are cleared first so fields from the previous step, such as error_message,
        // don't leak into this event. step_code is sent as text and step_order as a number with
        // the same value.
        EventData.getInstance().clearProperties();
        EventData.getInstance().setProperties("step", stepName);
        EventData.getInstance().setProperties("step_code", String.valueOf(stepCode));
        EventData.getInstance().setProperties("step_order", stepCode);
        EventData.trackEvent("apk_step");
    }

    /**
     * 上报事件步骤（带错误信息）
     */
    private void trackStepFail(String stepName, int stepCode, String errorMsg) {
        EventData.getInstance().clearProperties();
        EventData.getInstance().setProperties("step", stepName);
        EventData.getInstance().setProperties("step_code", String.valueOf(stepCode));
        EventData.getInstance().setProperties("step_order", stepCode);
        // An empty or null message is left out, e.g. login_cancel passes an empty string and sends
        // no error_message. Failure steps use negative codes, -1 to -3, and success steps use 1 to
        // 3.
        if (errorMsg != null && !errorMsg.isEmpty()) {
            EventData.getInstance().setProperties("error_message", errorMsg);
        }
        EventData.trackEvent("apk_step");
    }

}
