package com.velrario.jxsdk.net;

/**
 * resultCode 0 = 成功, result为返回内容; 其他值 = 失败, result为错误信息
 */
public interface NetRequestListener {
    void OnCallBack(int resultCode, String result);
}
