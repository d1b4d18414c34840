/*
 * Forwards WebView chrome events to the static MyUIClient hooks: load progress, focus requests,
 * the before-unload prompt and console message text. Each override still calls the platform
 * default, and that default's return value decides whether unload and console events count as
 * handled.
 */
package com.velrario.jxsdk.webView;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velrario.jxsdk.res.MyUIClient;

public class VelrarioWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        MyUIClient.onProgressChanged(newProgress);
    }

    @Override
    public void onRequestFocus(WebView view) {
        super.onRequestFocus(view);
        MyUIClient.onRequestFocus(view);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        // MyUIClient only sees the URL and message; the JsResult goes solely to the default
        // handler, which settles the prompt.
        MyUIClient.onJsBeforeUnload(view,url,message);
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MyUIClient.onConsoleMessage(consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }
}
