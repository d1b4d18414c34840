package com.velrario.jxsdk.controller;

/**
 * 初始化步骤
 * */
public interface IStepHandler {
    /**
     * 处理执行
     * */
    void doing();

    /**
     * 获取状态
     * */
    int getState();

    /**
     * 设置状态
     * */
    void setState(int state);
}
