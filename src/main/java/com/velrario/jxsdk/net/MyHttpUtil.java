package com.velrario.jxsdk.net;

import android.os.Handler;
import android.os.Looper;

import com.velrario.jxsdk.utils.MyLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 全局唯一的OkHttp客户端
 */
public class MyHttpUtil {
    /** 网络失败(无响应)时回调的resultCode值 */
    private static final int NET_ERROR = -3;

    private static MyHttpUtil s_instance = null;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized MyHttpUtil getInstance() {
        if (s_instance == null) {
            s_instance = new MyHttpUtil();
        }
        return s_instance;
    }

    /**
     * 同步GET, 调用者负责读取并关闭body
     */
    public Response getSyncResponse(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    public void sendPhpPost(MyPhpPost post) {
        enqueue(new Request.Builder().url(post.url).post(post.body).build(), post.listener);
    }

    public void sendPhpGet(MyPhpGet get) {
        enqueue(new Request.Builder().url(get.url).build(), get.listener);
    }

    /**
     * 成功(2xx)回调0和body; HTTP错误回调状态码和body; 网络失败回调NET_ERROR. 都在主线程回调
     */
    private void enqueue(Request request, final NetRequestListener listener) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MyLogger.e("请求失败:" + call.request().url() + " " + e.getMessage());
                callBack(listener, NET_ERROR, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String body = response.body().string();
                    callBack(listener, response.isSuccessful() ? 0 : response.code(), body);
                } catch (IOException e) {
                    onFailure(call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void callBack(final NetRequestListener listener, final int resultCode, final String result) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnCallBack(resultCode, result);
            }
        });
    }
}
