package com.velrario.jxsdk.net;

import okhttp3.RequestBody;

public class MyPhpPost {
    public final String url;
    public final RequestBody body;
    public final NetRequestListener listener;

    public MyPhpPost(String url, RequestBody body, NetRequestListener listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
    }
}
