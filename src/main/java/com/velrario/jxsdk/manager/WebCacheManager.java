/*
 * Locates and clears the caches left by the app's WebView. clearCacheHandler deletes two WebView
 * databases, the app cache directory, the WebView shared preferences on API 24 and above, and the
 * SDK cache folder from ResPath. It then posts a WebView cache and form-data clear to the UI
 * handler and shows a success or failure tip. getCacheFiles lists the application cache directory
 * through FileUtils.getSubFiles.
 */
package com.velrario.jxsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.webView.VelrarioWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @desc: 管理webview产生的缓存
 */
public class WebCacheManager {
    private WebCacheManager() {

    }

    public static WebCacheManager ins() {
        return WebCacheManager.Holder.INSTANCE;
    }

    private static class Holder {
        private static final WebCacheManager INSTANCE = new WebCacheManager();
    }

    public File getCacheDir() {
        // The application context is used, so the directory is the app-wide cache, not one tied to
        // an activity.
        Context context = VelrarioSDK.ins().base.context.getApplicationContext();
        return context.getCacheDir();
    }

    public ArrayList<String> getCacheFiles() {
        File cacheDir = getCacheDir();
        return FileUtils.getSubFiles(cacheDir, null, "");
    }
    /**
     * 清除缓存处理业务
     */
    public void clearCacheHandler() {
        Activity activity = VelrarioSDK.ins().getActivity();
        Context context = VelrarioSDK.ins().base.context;
        try {
            //先清除SqlliteCache----------------------------------------------------
            context.getApplicationContext().deleteDatabase("webview.db");
            context.getApplicationContext().deleteDatabase("webviewCache.db");
            //清除CacheDirectory----------------------------------------------------
            if (!FileUtils.deleteAll(context.getApplicationContext().getCacheDir()))
                throw new IOException("cache dir not cleared");
            //清除WebView的SharedPreferences
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.getApplicationContext().deleteSharedPreferences("WebView.SharedPreferences");
            }
            //清除CacheFolderPath
            File cacheFolder = new File(ResPath.getCacheFolderPath());
            // A folder that does not exist is skipped rather than treated as a failure.
            if (cacheFolder.exists() && !FileUtils.deleteAll(cacheFolder))
                throw new IOException("cache folder not cleared");
            // 清除WebView缓存和表单数据
            final VelrarioWebView mWebView = VelrarioSDK.ins().gameController.getWebView();
            if (mWebView != null) {
                // WebView calls are posted to the UI handler rather than run on the calling
                // thread, so they run after this method has already shown its tip.
                VelrarioSDK.ins().uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearCache(true);
                        mWebView.clearFormData();
                    }
                });
            }
            // The tip reflects only the database and file steps (a folder left behind gives the
            // failure tip); the posted WebView clear is not reported.
            String clearMsg = activity.getString(R.string.apk_clearcache_success);
            VelrarioSDK.ins().showTipsLong(clearMsg);
        } catch (Exception e) {
            e.printStackTrace();
            String clearMsg = activity.getString(R.string.apk_clearcache_fail);
            VelrarioSDK.ins().showTipsLong(clearMsg);
        }
    }
}
