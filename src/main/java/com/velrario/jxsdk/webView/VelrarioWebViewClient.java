/*
 * Hooks the game WebView's page lifecycle. When a page starts loading, a shim script may be run
 * first. Every resource request and every load error goes to one MyResourceClient per instance,
 * which can supply replacement responses. A crashed render process brings up an alert whose
 * callback exits the SDK.
 */
package com.velrario.jxsdk.webView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.bridge.GameBridgeAgent;
import com.velrario.jxsdk.res.MyResourceClient;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;

public class VelrarioWebViewClient extends WebViewClient {
    MyResourceClient client = new MyResourceClient();

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // P15 环境下注入 conch 兼容垫片
        if (GameBridgeAgent.isP15Profile() && GameBridgeAgent.isConchShimEnabled()) {
            try {
                String js = GameBridgeAgent.getConchShimJs();
                view.loadUrl(js);
                MyLogger.i("已注入 conch 兼容垫片");
            } catch (Exception e) {
                MyLogger.e("注入 conch 垫片失败:" + e.getMessage());
            }
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // The result goes straight back to the WebView and the default implementation is never
        // asked. Under the WebViewClient contract, a null result lets the WebView load the URL
        // itself.
        return client.shouldInterceptRequest(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String url = request.getUrl().toString();
        client.onReceivedError(url,"游戏页面报错");
        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Activity activity = VelrarioSDK.ins().getActivity();
        String[] info = {activity.getString(R.string.apk_exit_title), activity.getString(R.string.apk_webview_crash)};
        MyLogger.e("检测到webview渲染崩溃,即将退出");
        VelraRioCallBackListener listener = new VelraRioCallBackListener() {
            @Override
            public void onCallback(Object data) {
                VelrarioSDK.ins().exit();
            }
        };
        VelrarioSDK.ins().showAlert(info, listener, null);
        // Returning true tells the platform the crash is handled, so the app process is not
        // killed. The dead WebView must not be used again, and the alert's callback exits through
        // VelrarioSDK.
        return true;
    }
}
