/*
 * Exposes the agent's operations to page JavaScript. Each @JavascriptInterface method has the same
 * name as its GameBridgeAgent method and passes its arguments through unchanged. Android runs
 * these methods on a WebView background thread rather than the UI thread, which is why the agent
 * posts UI work to its handler. The method names and parameter types form the page's calling
 * contract, and the Conch shim keeps numbers and booleans native so loading(double) and
 * showTextInfo(boolean) receive matching types.
 */
package com.velrario.jxsdk.bridge;

import android.webkit.JavascriptInterface;

/**
 * @名称 WEB安全接口
 * @描述 安全的WEB接口
 */
public class GameJSBridge {

    // 所有调用委托给 GameBridgeAgent
    private final GameBridgeAgent agent = GameBridgeAgent.ins();

    // === 生命周期控制 ===
    @JavascriptInterface
    public void hideSplash(){ agent.hideSplash(); }

    @JavascriptInterface
    public void setFontColor(String s){ agent.setFontColor(s); }

    @JavascriptInterface
    public void showTips(String tips){ agent.showTips(tips); }

    @JavascriptInterface
    public void bgColor(String color){ agent.bgColor(color); }

    /**
     * The page must pass a number; the agent truncates it to whole-number text.
     */
    @JavascriptInterface
    public void loading(double data){ agent.loading(data); }

    @JavascriptInterface
    public void showProgressText(String data){ agent.showProgressText(data); }

    /**
     * A JS boolean is required; the agent forwards it to the proxy as the string true or false.
     */
    @JavascriptInterface
    public void showTextInfo(boolean show){ agent.showTextInfo(show); }

    @JavascriptInterface
    public void firstLoad(){ agent.firstLoad(); }

    /**
     * Nothing is returned here; the version comes back through the JxAppOnGetVersion callback
     * instead.
     */
    @JavascriptInterface
    public void getVersion(){ agent.getVersion(); }

    // === 支付/账户 ===
    @JavascriptInterface
    public void askPay(String data){ agent.askPay(data); }

    @JavascriptInterface
    public void showAccountPage(String data){ agent.showAccountPage(data); }

    @JavascriptInterface
    public void loginout(){ agent.loginout(); }

    // === 应用控制 ===
    @JavascriptInterface
    public void exitApp(){ agent.exitApp(); }

    // === 数据上报 ===
    @JavascriptInterface
    public void enterGame(String data){ agent.enterGame(data); }

    @JavascriptInterface
    public void uploadRoleInfo(String data){ agent.uploadRoleInfo(data); }

    @JavascriptInterface
    public void roleEnterServer(String data){ agent.roleEnterServer(data); }

    @JavascriptInterface
    public void roleEnteredServer(String data){ agent.roleEnteredServer(data); }

    @JavascriptInterface
    public void loginCallBack(String data){ agent.loginCallBack(data); }

    // === 广告/分享 ===
    @JavascriptInterface
    public void showAd(String data){ agent.showAd(data); }

    @JavascriptInterface
    public void shareApi(String jsonStr){ agent.shareApi(jsonStr); }

    @JavascriptInterface
    public void upRechargeAmount(String data){ agent.upRechargeAmount(data); }

    @JavascriptInterface
    public void checkSensitiveWord(String data){ agent.checkSensitiveWord(data); }

    // === 日志 ===
    @JavascriptInterface
    public void uploadError(String jsonStr){ agent.uploadError(jsonStr); }

    // === 缓存/工具 ===
    @JavascriptInterface
    public void clearCache(){ agent.clearCache(); }

    @JavascriptInterface
    public void reloadGame(){ agent.reloadGame(); }

    /**
     * Null or empty content is logged and ignored by the agent.
     */
    @JavascriptInterface
    public void setClipboard(String content){ agent.setClipboard(content); }

    @JavascriptInterface
    public void jxLinkToBrowserURL(String weburl){ agent.jxLinkToBrowserURL(weburl); }
}
