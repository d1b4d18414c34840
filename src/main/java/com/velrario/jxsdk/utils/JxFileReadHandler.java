/*
 * Callback for file work: progress text, then a typed completion.
 */
package com.velrario.jxsdk.utils;

public interface JxFileReadHandler<T> {
    /**
     * 位置当前读取的大小
     */
    public void onProgress(String curSize);
    /**
     * 读取完成
     * @param t
     */
    public void onComplete(T t);
}
