/*
 * Static WebView callback hooks: focus, unload and console events are only logged at verbose
 * level, and progress changes are ignored.
 */
package com.velrario.jxsdk.res;

import android.view.View;

import com.velrario.jxsdk.utils.MyLogger;

public class MyUIClient {


	public static void onProgressChanged(int newProgress) {

	}

	public static void onRequestFocus(View view) {

		MyLogger.v("webview 即将获取焦点");
	}

	public static void onJsBeforeUnload(View view, String url, String message) {

		MyLogger.v("webview 即将unload："+message);
	}

	public static void onConsoleMessage(String message) {

		MyLogger.v("webview 输出信息："+message);
	}

}
