/*
 * Routes calls from the web game to the native SDK and sends results back into the page. Inbound
 * calls take one of two paths. UI work is posted to the SDK's UI handler. Reporting, ads and
 * similar events are passed by name to the third-party proxy through invokeProxy, and are dropped
 * when no proxy exists. Outbound calls build a javascript: URL that calls an optional window
 * callback, with each text argument quoted by jsString. Login user info is held in loginUserJson
 * until firstLoad marks the game ready, so it reaches the page whichever of setLoginUser and
 * firstLoad comes second.
 */
package com.velrario.jxsdk.bridge;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.IThirdProxy;
import com.velrario.jxsdk.controller.ThirdSDKController;
import com.velrario.jxsdk.controller.WebGameController;
import com.velrario.jxsdk.manager.WebCacheManager;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * 网页游戏与 SDK 之间的中转：转发到第三方代理或在 UI 线程执行
 */
public class GameBridgeAgent {

    /**
     * Lazily created shared instance; the page bridge takes it once at construction, so bridge
     * objects share this agent's login and ready state.
     */
    private static GameBridgeAgent _ins = null;

    public static GameBridgeAgent ins() {
        if (_ins == null) {
            _ins = new GameBridgeAgent();
        }
        return _ins;
    }

    /** 为 true 时强制启用 p15 profile，否则读取配置 BRIDGE_PROFILE */
    public static boolean forceP15Profile = false;

    /**
     * The value is trimmed and case is ignored, so " P15 " counts; a missing setting or any
     * exception while reading it yields false.
     */
    public static boolean isP15Profile() {
        if (forceP15Profile) return true;
        try {
            String v = InitConfig.getSetting("BRIDGE_PROFILE");
            return v != null && v.trim().equalsIgnoreCase("p15");
        } catch (Exception e) { return false; }
    }

    /**
     * Only the exact value 1 after trimming enables the shim; values such as true or yes do not.
     */
    public static boolean isConchShimEnabled() {
        try {
            String v = InitConfig.getSetting("BRIDGE_CONCH_SHIM");
            return v != null && v.trim().equals("1");
        } catch (Exception e) { return false; }
    }

    private WebGameController game() {
        return VelrarioSDK.ins().gameController;
    }

    /**
     * Returns null when the SDK has no third-party controller yet, which invokeProxy treats as a
     * reason to drop the event.
     */
    private IThirdProxy proxy() {
        ThirdSDKController third = VelrarioSDK.ins().third;
        return third == null ? null : third.proxy;
    }

    /**
     * UI-touching work goes through this handler because JavascriptInterface calls arrive on a
     * WebView background thread, not the UI thread.
     */
    private void post(Runnable r) {
        VelrarioSDK.ins().uiHandler.post(r);
    }

    /** 经 IThirdProxy 转发事件，代理为空时丢弃 */
    private void invokeProxy(String method, String param) {
        IThirdProxy p = proxy();
        if (p != null) {
            // A null param is sent as an empty string, so the proxy never receives null.
            p.methodInvoke(method, param == null ? "" : param);
        } else {
            MyLogger.w("GameBridgeAgent: proxy 为空，丢弃事件 " + method);
        }
    }

    public void hideSplash() {
        post(() -> VelrarioSDK.ins().base.hideBgImage());
    }

    public void setFontColor(String color) {
        invokeProxy("SET_FONT_COLOR", color);
    }

    public void showTips(String tips) {
        post(() -> VelrarioSDK.ins().showTips(tips));
    }

    public void bgColor(String color) {
        invokeProxy("BG_COLOR", color);
    }

    public void loading(double progress) {
        // The cast truncates toward zero, so a progress of 42.9 shows as 42.
        post(() -> VelrarioSDK.ins().base.setTxUpdateText(String.valueOf((int) progress)));
    }

    public void showProgressText(String txt) {
        post(() -> VelrarioSDK.ins().base.setTxUpdateText(txt));
    }

    public void showTextInfo(boolean show) {
        invokeProxy("SHOW_TEXT_INFO", String.valueOf(show));
    }

    public void firstLoad() {
        post(() -> {
            VelrarioSDK.ins().base.hideBgImage();  // 将 BgImage 设置为不可见
            // 登录回包可能在游戏就绪前到达，此处标记就绪并补发暂存的用户信息
            gameReady = true;
            trySendUserInfo();
        });
    }

    public void getVersion() {
        // An empty override counts as unset; the page gets the value through
        // window.JxAppOnGetVersion, the same name the Conch shim's CallBackToJS derives for method
        // getVersion.
        String ver = (versionOverride != null && !versionOverride.isEmpty())
                ? versionOverride : VelrarioSDK.ins().versionName;
        game().executeJavaScript("javascript:if(window.JxAppOnGetVersion)window.JxAppOnGetVersion(" + jsString(String.valueOf(ver)) + ")");
    }

    /** 非空时替代 versionName 返回给游戏的版本号 */
    public volatile String versionOverride = null;

    public void askPay(String info) {
        post(() -> VelrarioSDK.ins().third.thirdStartPay(info));
    }

    public void showAccountPage(String info) {
        invokeProxy("showAccountPage", info);
    }

    public void loginout() {
        post(() -> game().backToLogin(true));
    }

    public void exitApp() {
        post(() -> VelrarioSDK.ins().reqExit());
    }

    // ────────────────────────────────
    // Data Reporting
    // ────────────────────────────────

    public void enterGame(String json) {
        invokeProxy("LOG_GAMEENTER", json);
    }

    public void uploadRoleInfo(String info) {
        invokeProxy("REPORT_DATA", info);
    }

    public void roleEnterServer(String json) {
        invokeProxy("LOG_ROLE_ENTERSERVER", json);
    }

    public void roleEnteredServer(String json) {
        invokeProxy("LOG_ROLE_ENTERED_SERVER", json);
    }

    public void loginCallBack(String info) {
        invokeProxy("LOGIN_CALLBACK", info);
    }

    // ────────────────────────────────
    // Ads / Share
    // ────────────────────────────────

    public void showAd(String json) {
        invokeProxy("SHOW_AD", json);
    }

    public void shareApi(String jsonStr) {
        invokeProxy("SHARE", jsonStr);
    }

    public void upRechargeAmount(String json) {
        invokeProxy("UP_RECHARGE", json);
    }

    public void checkSensitiveWord(String json) {
        invokeProxy("CHECK_SENSITIVE", json);
    }

    public void uploadError(String jsonStr) {
        invokeProxy("UPLOAD_ERROR", jsonStr);
    }

    public void clearCache() {
        post(() -> {
            try {
                WebCacheManager.ins().clearCacheHandler();
            } catch (Exception e) {
                MyLogger.e("清除缓存报错了。" + e.getMessage());
            }
        });
    }

    public void reloadGame() {
        post(() -> game().refreshWebview());
    }

    public void jxLinkToBrowserURL(String url) {
        post(() -> game().txLinkToBrowserURL(url));
    }

    public void setClipboard(String content) {
        // Empty content is rejected before posting, so no clipboard work is queued for it.
        if (content == null || content.isEmpty()) {
            MyLogger.e("setClipboard error: content is empty");
            return;
        }
        post(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) VelrarioSDK.ins().getActivity().
                        getSystemService(Context.CLIPBOARD_SERVICE);
                // The label is only descriptive; the text placed on the clipboard is content.
                ClipData mClipData = ClipData.newPlainText("simple text", content);
                cm.setPrimaryClip(mClipData);
                MyLogger.i("setClipboard success: " + content);
            } catch (Exception e) {
                MyLogger.e("setClipboard error: " + e.toString());
            }
        });
    }

    // ────────────────────────────────
    // 登录后用户信息回传前端
    // 登录回包(setLoginUser)可能在游戏 JS 就绪(firstLoad)之前到达，
    // 因此暂存用户信息 + gameReady 标记，firstLoad 与 setLoginUser 哪个后到都会发送。
    // ────────────────────────────────

    private volatile String loginUserJson = null;
    private volatile boolean gameReady = false;

    /**
     * The page runs JSON.parse on the escaped text, so loginResult must be valid JSON or the
     * page-side call throws.
     */
    public void sendUserInfo(String loginResult) {
        if (loginResult != null && !loginResult.isEmpty()) {
            MyLogger.i("-------------- 传给前端用户信息：" + loginResult);
            game().executeJavaScript("javascript:if(window.JxAppStartup)window.JxAppStartup(JSON.parse(" + jsString(loginResult) + "))");
        } else {
            MyLogger.e("用户信息为空，无法传给前端");
        }
    }

    public void setLoginUser(String loginResult) {
        // Stored before gameReady is checked so that a firstLoad task running afterwards finds it.
        this.loginUserJson = loginResult;
        MyLogger.i("setLoginUser: 已暂存用户信息, gameReady=" + gameReady);
        if (gameReady) {
            // The task reads loginUserJson when it runs, not now, so a later setLoginUser or
            // clearLoginUser changes what is sent; a cleared value ends in the empty-info log.
            post(() -> sendUserInfo(loginUserJson));
        }
    }

    /** 游戏首次加载完成(firstLoad)时调用：若登录回包已先到，此处补发 */
    private void trySendUserInfo() {
        // Reached only from the firstLoad UI task; if no login result has arrived yet,
        // setLoginUser will send it later because gameReady is now true.
        if (loginUserJson != null) {
            sendUserInfo(loginUserJson);
        } else {
            MyLogger.i("firstLoad: 游戏已就绪，等待接入方调用 setLoginUser 推送用户信息");
        }
    }

    public void setGameActive(boolean active) {
        // The boolean is concatenated as the JS literal true or false.
        game().executeJavaScript("javascript:if(window.setGameActive)window.setGameActive(" + active + ")");
    }

    public void sendPayBack(String jsonInfo) {
        // Null becomes an empty JS string instead of a parsed object; non-null input must be JSON
        // text.
        game().executeJavaScript("javascript:if(window.setGamePayBack)window.setGamePayBack(" +
                (jsonInfo == null ? "''" : "JSON.parse(" + jsString(jsonInfo) + ")") + ")");
    }

    public void sendSensitiveWordBack(String jsonInfo) {
        game().executeJavaScript("javascript:if(window.setSensitiveWordBack)window.setSensitiveWordBack(" +
                (jsonInfo == null ? "''" : "JSON.parse(" + jsString(jsonInfo) + ")") + ")");
    }

    /** 将文本编码为 JS 双引号字符串字面量，非字母数字字符一律写成 \\uXXXX */
    private static String jsString(String s) {
        // Capacity covers the all-alphanumeric case plus the quotes; each escaped character adds
        // six characters in place of one.
        StringBuilder sb = new StringBuilder(s.length() + 16).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('"').toString();
    }

    // ====================================================================
    // Egret Conch 兼容垫片：在引擎启动前建好 window.conchConfig(getOS)、
    // PlatformClass(call)、ExportJavaFunction(CallBackToJS)，
    // 把引擎的 call(method, param) 转到 window.jxApp 上同名的 @JavascriptInterface 方法，
    // CallBackToJS 转到 window.JxAppOn<Method> 回调。
    // 仅在 BRIDGE_CONCH_SHIM=1 时启用。
    // ====================================================================
    public static String getConchShimJs() {
        // A global flag makes repeat injection a no-op, and each object is created only when the
        // page lacks it, so an existing engine implementation wins. The shim's call passes null or
        // undefined as an empty string and converts other values to strings unless they are
        // numbers or booleans; exceptions are logged to the console, not rethrown. CallBackToJS
        // upper-cases the first letter of method, so getVersion calls
        // window.JxAppOnGetVersion(val) if it is defined.
        return "javascript:(function(){\n"
            + "  if(window.__jxConchShim)return; window.__jxConchShim=true;\n"
            + "  if(!window.conchConfig){window.conchConfig={};}\n"
            + "  if(!window.conchConfig.getOS){window.conchConfig.getOS=function(){return 'Conch-android';};}\n"
            + "  if(!window.PlatformClass){\n"
            + "    window.PlatformClass={ clsMap:{},\n"
            + "      createClass:function(name){\n"
            + "        return { call:function(method,param){\n"
            + "          try{ if(window.jxApp && typeof window.jxApp[method]==='function'){\n"
            + "            var v=(param===undefined||param===null)?'':param;\n"
            + "            /*数值/布尔保持原生类型，匹配 loading(double)/showTextInfo(boolean) 的Java签名*/\n"
            + "            if(typeof v!=='number'&&typeof v!=='boolean')v=''+v;\n"
            + "            return window.jxApp[method](v);\n"
            + "          } }\n"
            + "          catch(e){ if(window.console)console.log('jx bridge call error:'+e); }\n"
            + "        }};\n"
            + "      }\n"
            + "    };\n"
            + "  }\n"
            + "  if(!window.ExportJavaFunction){\n"
            + "    window.ExportJavaFunction={ CallBackToJS:function(cls,method,val){ var fn=window['JxAppOn'+method.charAt(0).toUpperCase()+method.slice(1)]; if(typeof fn==='function')fn(val); } };\n"
            + "  }\n"
            + "})()";
    }

    /** 清除暂存的用户信息并重置游戏就绪标记 */
    public void clearLoginUser() {
        // Because gameReady is also reset, the next login result waits for another firstLoad
        // before it is sent.
        this.loginUserJson = null;
        this.gameReady = false;
    }
}
