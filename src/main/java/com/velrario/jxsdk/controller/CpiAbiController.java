/*
 * Runs the CPU ABI step: doing() marks it running, reads the device's primary ABI and logs it with
 * whether CHECK_X86_ENABLE is "1", then finishes through onConfirm(), which sets state 2 and sends
 * message 1 to the SDK. The step finishes whichever ABI is found.
 */
package com.velrario.jxsdk.controller;

import android.os.Build;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.MyLogger;

/**
 * cpi架构检测
 * */
public class CpiAbiController implements IStepHandler {

    private int _state = 0;

    @Override
    public void doing() {
        setState(1);
        checkCPIabi();
    }

    /**
     * 检查架构
     */
    private void checkCPIabi() {
        String cpuinfo = null;

        try {
            // SUPPORTED_ABIS lists ABIs in preference order, so index 0 is the primary one; a
            // runtime without the field raises NoSuchFieldError, rethrown as a RuntimeException.
            cpuinfo = Build.SUPPORTED_ABIS[0];
            cpuinfo = cpuinfo.toLowerCase();
        } catch (NoSuchFieldError ex) {
            throw new RuntimeException("Can not detect device's ABI");
        }

        // 检查是否是x86架构，结果未使用
        cpuinfo.contains("x86");

        MyLogger.i("checkCPIabi: " + cpuinfo + "enablex86download:"
                + "1".equals(InitConfig.getSetting("CHECK_X86_ENABLE")));

        // 结束
        onConfirm();
        return;
    }

    /**
     * 确定
     *
     */
    public void onConfirm() {
        setState(2);

        // 完成检查ABI
        MyLogger.i("-----------------完成检查ABI----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int val) {
        _state = val;
    }
}
