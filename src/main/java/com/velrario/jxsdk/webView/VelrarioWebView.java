/*
 * Configures each instance in its inflation constructor, so the settings and clients apply to
 * WebViews created from layout XML.
 */
package com.velrario.jxsdk.webView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 游戏 WebView：开启 JS 与 DOM 存储，请求拦截/conch 垫片/渲染崩溃交给 VelrarioWebViewClient，
 * 页面事件交给 VelrarioWebChromeClient。
 */
public class VelrarioWebView extends WebView {

    public VelrarioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // DOM storage lets the page use localStorage.
        settings.setDomStorageEnabled(true);
        setWebViewClient(new VelrarioWebViewClient());
        setWebChromeClient(new VelrarioWebChromeClient());
    }
}
