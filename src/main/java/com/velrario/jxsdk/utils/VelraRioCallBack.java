/*
 * Two-outcome callback: onSuccess carries data, and onFailed carries nothing.
 */
package com.velrario.jxsdk.utils;

public interface VelraRioCallBack<T> {
    void onSuccess(T data);
    void onFailed();
}
