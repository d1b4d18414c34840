package com.velrario.jxsdk.net;

public class MyPhpGet {
    public final String url;
    public final NetRequestListener listener;

    public MyPhpGet(String url, NetRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }
}
