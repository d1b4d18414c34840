/*
 * Runs the game-loading step: doing() waits until the SDK reports its WebView engine is ready,
 * then creates one full-screen WebView, exposes a "jxApp" JavaScript interface to it and loads the
 * enter link. Page messages come back through handlerJSEvent. It first handles each numeric id in
 * apkMethodCall, then forwards the id to any third-party method name registered for it. Native
 * calls into the page are built as "JavaScript:" URLs and loaded on the WebView's thread by
 * executeJavaScript. Lifecycle callbacks for the main activity pause, hide, resume or destroy the
 * shared WebView, and once it is destroyed every page call quietly does nothing.
 */
package com.velrario.jxsdk.controller;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.JsonObject;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.JxJSInterface;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.bridge.GameJSBridge;
import com.velrario.jxsdk.manager.WebCacheManager;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.webView.VelrarioWebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WebGameController implements IStepHandler, Application.ActivityLifecycleCallbacks {

    /**
     * Step state read through IStepHandler: 0 before doing(), 1 while the game is loading, 2 once
     * stepOver has run.
     */
    private int _state = 0;
    /**
     * Counts engine-wait retries so the waiting text can cycle; it is reset to 0 once the engine
     * is ready, so a later wait starts the cycle again.
     */
    private int waitCount = 0; // 等待引擎初始化的重试次数
    private boolean isEnableLocalCacheChecked = false;
    private Boolean isFirstLogin = true;
    /**
     * Last URL accepted by showWebView; the empty string means no game page has been loaded yet,
     * which onBackPressed uses to choose between a page back and an exit, and refreshWebview
     * reloads this value.
     */
    private String webUrl = "";
    /**
     * Maps JS event ids to third-party method names; registering the same id again replaces the
     * earlier name.
     */
    public HashMap<Integer, String> methodMap = new HashMap<>();
    private VelrarioWebView mWebView;

    // 开始本步骤：把WebView加入界面并加载游戏
    @Override
    public void doing() {
        // Marks the step as in progress before the possibly long wait for the engine.
        setState(1);

        addWebViewToStage();
    }


    /**
     * Marks the step finished and sends message 1 to the SDK so it can move on to the next step.
     */
    private void stepOver() {
        // 跳至下一步流程
        setState(2);

        MyLogger.i("-----------------完成游戏登录----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);

    }

    // 加入WebView组件，引擎未初始化时每1.5秒重试一次
    private void addWebViewToStage() {

        BaseController bc = VelrarioSDK.ins().base;
        if (!VelrarioSDK.ins().isWebViewInit) {
            // 检测到未初始化则显示等待加载字样
            waitCount += 1;
            // Only every third retry shows the longer text: retries 1 and 2 show three dots, retry
            // 3 shows six, retry 4 goes back to three.
            if (waitCount % 3 == 0) {
                bc.setTxUpdateText("Waiting engine init......");
            } else {

                bc.setTxUpdateText("Waiting engine init...");
            }
            // Reschedules this same method after 1500 ms; there is no retry limit, so it keeps
            // polling until isWebViewInit becomes true.
            VelrarioSDK.ins().delayCall(new VelraRioCallBackListener(){

                @Override
                public void onCallback(Object obj) {
                    addWebViewToStage();
                }
            }, 1500);

            return;
        }
        waitCount = 0;
        bc.setTxUpdateText(VelrarioSDK.ins().getActivity().getString(R.string.enter_game_step_7));

        // The WebView is created only once; later calls reuse it and only reload the game.
        if (mWebView==null) {

                     mWebView = new VelrarioWebView(VelrarioSDK.ins().getActivity(), null);
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                // Index 0 puts the WebView beneath the layout's other children, so views added
                // later are drawn above the game.
                VelrarioSDK.ins().base.relativeLayout.addView(mWebView, 0, rl);

                VelrarioWebView.setWebContentsDebuggingEnabled(VelrarioSDK.ins().isDebug);
                mWebView.setVerticalScrollBarEnabled(false);
                mWebView.setHorizontalScrollBarEnabled(false);

                // Both branches register under the same name "jxApp", so page code finds the same
                // global object whichever protocol is chosen.
                if (GameBridgeAgent.isP15Profile()) {
                    // P15 方案，通过 GameJSBridge 注入 jxApp 接口
                    mWebView.addJavascriptInterface(new GameJSBridge(), "jxApp");
                    MyLogger.i("使用 p15 JSBridge 协议(GameJSBridge)");
                } else {
                    // 旧版方案 JxJSInterface
                    mWebView.addJavascriptInterface(new JxJSInterface(), "jxApp");
                    MyLogger.i("使用友商 jxApp 协议(JxJSInterface)");
                }

                MyLogger.i("addXWalkView2Stage finished");
            }

        //加载游戏
        enterGame();
    }

    // 加载游戏入口地址
    public void enterGame() {
        String url = VelrarioSDK.ins().third.getEnterLink();

        // An empty enter link means login has not finished, so nothing is loaded here; the page
        // loads only when enterGame is called again with a non-empty link.
        if (url.isEmpty()) {
            MyLogger.i("------> webview初始化成功,等待完成登录.");
            return;
        }
        // WebView work is posted to the UI handler, and the null check inside is needed because
        // the WebView may be destroyed before the runnable runs.
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mWebView==null)return;//退出游戏的情况下有出现null
                showWebView(url);
            }
        }); // post end
    }

    /*
       显示游戏页面
     */
    public void showWebView(String url) {
        // Only the URL syntax is checked: a string with no known protocol, such as
        // "game/index.html", is rejected and webUrl keeps its old value.
        if (!isValidUrl(url)) {
            MyLogger.e("Invalid URL provided: " + url);
            return;
        }
        webUrl = url;
        final BaseController bc = VelrarioSDK.ins().base;
        // 延时隐藏背景图
        VelrarioSDK.ins().delayCall(new VelraRioCallBackListener() {
            @Override
            public void onCallback(Object object) {
                if (VelrarioSDK.ins().third.loginUser == null) {
                    return;
                }
                bc.hideBgImage();
            }
        }, 2000);

        if (mWebView != null) {
            MyLogger.i("showWebView:" + url);
            mWebView.loadUrl(url);
            // onResume and resumeTimers undo the pause applied by backToLogin or onActivityPaused,
            // so a reload after logout runs again.
            mWebView.onResume();
            mWebView.resumeTimers();
        }
        if (isFirstLogin) {
            isFirstLogin = false;
        }
    }

    private boolean isValidUrl(String url) {
        try {
            new java.net.URL(url);
            return true;
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }

    /* 执行游戏内发来的指令 */
    private void apkMethodCall(int msgId, String param) {
        BaseController bc = VelrarioSDK.ins().base;
        // Ids with no case here do nothing in this method, but handlerJSEvent still forwards them
        // to any registered third-party method.
        switch (msgId) {
            //等待框
            case 2:
                bc.hideWaitDialog();
                break;
            //等待框
            case 1:
                // The parameter "login" picks the login tip; any other value, null included, picks
                // the payment wait text.
                bc.showWaitDialog(!"login".equals(param) ? R.string.apk_pay_wait : R.string.apk_login_tips_2);
                break;
            // 保存文件
            case 6:
                txSaveFile(param);
                break;
            // 浏览器打开链接
            case 5:
                txLinkToBrowserURL(param);
                break;
            // 退出游戏
            case 4:
                // Only the exact string "true" exits at once; any other value asks through
                // reqExit.
                if ("true".equals(param)) {
                    VelrarioSDK.ins().exit();
                } else {
                    VelrarioSDK.ins().reqExit();
                }
                break;
            // 显示提示
            case 3:
                VelrarioSDK.ins().showTipsLong(param);
                break;
            // 返回登录
            case 9:
                backToLogin(true);
                break;
            case 8:
                backToLogin(true);
                break;

            // Ids 8 and 9 always start the channel login again, while 7 does so only when the
            // parameter is "true".
            case 7:
                MyLogger.i(" -  - --- -- - backtologin called");
                backToLogin("true".equals(param));
                break;
            // 第三方支付
            case 10:
                startPay(param);
                break;
            //  删除缓存
            case 11:
                try {
                    WebCacheManager.ins().clearCacheHandler();
                } catch (Exception e) {
                    MyLogger.e("清除缓存报错了。" + e.getMessage());
                }
                break;
            //  播放视频
            case 13:
                MyLogger.i("------------播放视频------------");
                tryPlayVideo(param);
                break;
            case 12:
                MyLogger.i("-------准备上传日志 -----------");
                VelrarioSDK.ins().postAppLog();
                break;
            // 玩家登录了游戏
            case 1000:
                initGameAccount(param);
                setGameDevice();
                sendEnterLoginBack();
                break;
        }
    }

    /* 播放视频，参数可以是地址，也可以是带url字段的JSON */
    private void tryPlayVideo(String param) {
        // The parameter is tried first as a plain URL, then as JSON with a "url" field; when both
        // fail, showCDNVideo receives null.
        URL url = null;
        try {
            url = new URL(param);
        } catch (MalformedURLException e) {
            MyLogger.i("传入的不是一个地址");
        }
        if (url == null) {
            try {
                JSONObject j = new JSONObject(param);
                url = new URL(j.getString("url"));
            } catch (Exception e) {
                MyLogger.e("播放视频报错了。" + e.getMessage());
            }
        }
        VelrarioSDK.ins().showCDNVideo(url);
    }

    //初始化游戏账号
    private void initGameAccount(String param) {
        MyLogger.i("玩家登录了游戏------");
        try {
            // account, agent and cdn are required: all fields are read before any put, so if one
            // is missing the JSONException leaves the bundle and cdnUrl unchanged; channel_id
            // defaults to 0.
            JSONObject j = new JSONObject(param);
            String account = j.getString("account");
            int agent = j.getInt("agent");
            String cdn = j.getString("cdn");
            // 渠道号可选
            int channelId = 0;

            if (j.has("channel_id")) {
                channelId = j.getInt("channel_id");
            }

            Bundle accountBundle = JxGameData.getIns().account;
            accountBundle.putString("account", account);
            accountBundle.putInt("agent", agent);
            accountBundle.putString("cdn", cdn);
            accountBundle.putInt("channel", channelId);
            // 覆盖CDN地址
            VelrarioConfig.cdnUrl = cdn;
            MyLogger.w("-------------------->重要<--------------------");
            MyLogger.w("修改了cdn:" + cdn);
            MyLogger.w("-------------------->重要<--------------------");
        } catch (JSONException e) {
            MyLogger.e("帐号数据解析失败");
        }

    }

    /* 执行游戏内函数：函数存在时以param为参数调用 */
    public void executeJavaScriptByParam(String funcName, String param) {
        // For funcName "JxGame.onPay" and param "{\"ok\":1}" this gives
        // JavaScript:if(JxGame.onPay)JxGame.onPay({"ok":1}); param is inserted as is, so it must
        // already be a valid JS expression.
        String url = String.format("JavaScript:if(%s)%s(%s)", funcName, funcName, param);
        MyLogger.i("" + url);
        try {
            executeJavaScript(url);
        } catch (Exception e) {
            MyLogger.e("执行JS失败:" + e.getCause());
        }
    }

    /* 给JS设定设备信息
     * 格式: {brand, model, device, language, location}
     */
    public void setGameDevice() {

        JsonObject deviceInfo = new JsonObject();
        deviceInfo.addProperty("brand", Build.BRAND);
        deviceInfo.addProperty("model", Build.MODEL);
        deviceInfo.addProperty("device", Build.DEVICE);
        deviceInfo.addProperty("language", VelrarioSDK.ins().curLangTag);
        deviceInfo.addProperty("location", Locale.getDefault().getDisplayCountry());
        String params = deviceInfo.toString();
        // A fallback SDK_SetDeviceInfo is defined only when the page lacks one; it ignores its
        // argument and copies only brand and model into JxGame.tparams, whereas a page-defined
        // version receives the full JSON object.
        String subcode = "if(!JxGame.SDK_SetDeviceInfo)JxGame.SDK_SetDeviceInfo=" +
          "function(){var t=JxGame.tparams||{};t.brand='" + Build.BRAND + "',t.model='" + Build.MODEL + "';JxGame.tparams=t};";
        subcode += "JxGame.SDK_SetDeviceInfo(" + params +  ")";
        String url = "JavaScript:" + subcode;
        MyLogger.i("" + url);
        try {
            executeJavaScript(url);
        }  catch (Exception e) {
            MyLogger.e("设备信息赋值失败");
        }
    }

    // 登录后把货币代码传给游戏
    public void sendEnterLoginBack(){
        JsonObject loginInfo = new JsonObject();
        loginInfo.addProperty("currencyCode", VelrarioSDK.ins().getCurrencyCode());
        String params = loginInfo.toString();
        // The guard means a page without sendEnterLoginBack gets no call and no script error.
        String subcode = "if(JxGame.sendEnterLoginBack)JxGame.sendEnterLoginBack(";
        subcode += params + ")";
        String url = "JavaScript:" + subcode;
        MyLogger.i("" + url);
        try {
            executeJavaScript(url);
        }  catch (Exception e) {
            MyLogger.e("给游戏传递参数报错");
        }
    }

    //游戏进入锁定状态
    public void showGameLock(){
        // There is no guard here, and the catch only covers Java-side failures; a missing page
        // function fails inside the page.
        String url = "JavaScript:JxGame.SDK_showLockView()";
        MyLogger.e(url);
        try {
            executeJavaScript(url);
        } catch (Exception e) {
            MyLogger.e("游戏内未定义SDK_showLockView方法");
        }
    }

    //游戏解锁
    public void hideGameLock(){
        String url = "JavaScript:JxGame.SDK_hideLockView()";
        MyLogger.e(url);
        try {
            executeJavaScript(url);
        } catch (Exception e) {
            MyLogger.e("游戏内未定义SDK_hideLockView方法");
        }
    }

    //强制让游戏调用 jxApp.enterLogin
    public void forceReport() {
        // The injected script builds {cdn} from JxGame.tparams.cdn, else window.config.cdn, and
        // passes it as a JSON string to jxApp.enterLogin, so the page reports its login back
        // through the bridge.
        String url = "JavaScript:if(!JxGame.SDK_gameLogin)JxGame.SDK_gameLogin=function(){var send={cdn:(JxGame.tparams && JxGame.tparams.cdn) || (window.config && window.config.cdn)};  var cfgStr = JSON.stringify(send); if(window.jxApp && window.jxApp.enterLogin)window.jxApp.enterLogin(cfgStr);};JxGame.SDK_gameLogin()";
        MyLogger.i("" + url);
        try {
            executeJavaScript(url);
        } catch (Exception e) {
            MyLogger.e( "强制调用webview,enterLogin失败:" + e.getMessage());
        }
    }

    /* 调用第三方支付 */
    public void startPay( String param){
        MyLogger.i("调用第三方支付");
        VelrarioSDK.ins().third.thirdStartPay(param);
    }

    //web的刷新
    public void refreshWebview() {
        // Reloads the stored webUrl; if no page was loaded yet, the empty URL fails validation in
        // showWebView and is only logged.
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            public void run() {
                String url = getWebUrl();//用原来的地址重新加载
                showWebView(url);
            }
        }); //post end
    }

    // 从游戏返回到渠道登录
    public void backToLogin(final Boolean immediate) {
        // immediate is unboxed inside the runnable, so it must not be null; webUrl is kept, so a
        // later refresh reloads the same game page.
        VelrarioSDK.ins().uiHandler.post(new Runnable() {
            public void run() {
                if (mWebView==null) {
                    return;
                }

                mWebView.onPause();
                mWebView.pauseTimers();

                BaseController bc = VelrarioSDK.ins().base;
                bc.showBgImage();
                bc.showAgeIcon();
                ThirdSDKController thrdCtrl = VelrarioSDK.ins().third;
                // The logout runs before any new login, so preSDKLogin always starts from a
                // logged-out channel state.
                thrdCtrl.proxy.loginOut("");

                // 需要时自动重新发起渠道登录
                if (immediate) {
                    thrdCtrl.proxy.preSDKLogin();
                }

            }
        });

    }

    public void txPlayerShare( String param){
        VelrarioSDK.ins().third.thirdMethodCall("playerShare", param);
    }

    //游戏分享回调给游戏
    public void playerShareCallBack(int isSuccess) {
        // For isSuccess 1 the call becomes JavaScript:JxGame.SDK_shareCallBack(1).
        String params = "(" + isSuccess + ")";
        String url = "JavaScript:JxGame.SDK_shareCallBack" + params;
        MyLogger.e(url);
        executeJavaScript(url);
    }

    //用浏览器打开链接
    public void txLinkToBrowserURL(String param) {

        // When no installed app can handle the URI, the ActivityNotFoundException is only logged.
        Uri uri = Uri.parse(param);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            VelrarioSDK.ins().getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MyLogger.e("no app opens " + param);
        }
    }

    //保存文件，参数为带path和data字段的JSON
    public void txSaveFile(String param) {
        try {
            // Both "path" and "data" are required; if either is missing, nothing is written.
            JSONObject j = new JSONObject(param);
            String path = j.getString("path");
            String data = j.getString("data");
            FileUtils.writeFileByString(path, data);
        } catch (JSONException e) {
            MyLogger.e("写入BASE64文件报错");
        }
    }

    //执行游戏内代码，在WebView线程中加载
    public void executeJavaScript(final String jsCode) {
        // Calls made before the WebView exists or after it is destroyed are dropped without
        // notice.
        if(mWebView==null){
            return;
        }
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(jsCode);
            }
        });
    }


    public void audioRecord(int status) {

    }

    public String getPayFlag() {
        return VelrarioSDK.ins().third.proxy.getPayFlag();
    }

    // 有游戏页面时交给游戏处理返回，否则直接退出
    public void onBackPressed() {
        // While a game page is loaded, the back key goes to the page's SDK_doWindowBack if it
        // defines one; otherwise the SDK is asked to exit.
        if (getWebView() != null && !getWebUrl().equals("")) {
            MyLogger.i("从页面退出");
            String url = "JavaScript:JxGame.SDK_doWindowBack&&JxGame.SDK_doWindowBack()";
            MyLogger.e(url);
            executeJavaScript(url);
        } else {
            MyLogger.i("直接退出");
            VelrarioSDK.ins().reqExit();
        }
    }

    public String getWebUrl() {
        return webUrl;
    }

    public VelrarioWebView getWebView() {
        // Returns null before the WebView is created and after the main activity is destroyed.
        if (mWebView==null) {
            return null;
        }
        return mWebView;
    }

    public void destroy() {
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int n) {
        _state = n;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the main activity matters here; lifecycle events from other activities are ignored.
        if (activity == VelrarioSDK.ins().base.main) {
            if(mWebView != null) {
                mWebView.resumeTimers();
                // 进入后台会隐藏，回到前台时重新显示
                mWebView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == VelrarioSDK.ins().base.main) {

            if(mWebView != null) {
                mWebView.pauseTimers();
                // The WebView is hidden while paused, and onActivityResumed makes it visible
                // again.
                mWebView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == VelrarioSDK.ins().base.main) {
            if(mWebView != null) {
                // After destroy the field is cleared, so later page calls return early, and a new
                // addWebViewToStage would build a fresh WebView.
                mWebView.destroy();
                mWebView = null;
            }

        }
    }

    //登记JS事件对应的第三方方法名
    public void registJSEvent(int eventId, String methodName) {
        methodMap.put(eventId, methodName);
    }

    public void handlerJSEvent(int msgId, String param) {
        // Built-in handling runs first, then the registered third-party method, so one id can
        // trigger both.
        apkMethodCall(msgId, param);
        MyLogger.i("收到JS事件，类型：" + msgId);

        if (methodMap != null) {
            String methodName = methodMap.get(msgId);
            if (methodName != null && !methodName.isEmpty()) {
                VelrarioSDK.ins().third.thirdMethodCall(methodName, param);
            }
        }
    }


}
