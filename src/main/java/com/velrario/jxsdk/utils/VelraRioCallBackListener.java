/*
 * Single-method callback that delivers one result of type T.
 */
package com.velrario.jxsdk.utils;

public interface VelraRioCallBackListener<T> {
    void onCallback(T result);
}
