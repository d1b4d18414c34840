/*
 * Runs the privacy-agreement step of start-up. doing() marks the step running, then checkNotice()
 * either finishes at once when an acceptance is already stored for this package, or opens an
 * agreement screen through the third-party proxy or a fragment. Acceptance arrives through
 * userAgreeHandler(), which may store it, closes the screen and calls stepOver().
 */
package com.velrario.jxsdk.controller;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.frags.FragmentClassName;
import com.velrario.jxsdk.frags.FragmentManager;
import com.velrario.jxsdk.utils.JxSharedPreference;
import com.velrario.jxsdk.utils.MyLogger;

public class AgreementController implements IStepHandler {
    /**
     * 是否同意隐私协议
     */
    public Boolean isAgree = false;

    /**
     * Step state: 0 before doing(), 1 while the agreement is pending, 2 after stepOver().
     */
    private int _state = 0;

    @Override
    public void doing() {
        setState(1);
        checkNotice();
    }

    /**
     * 隐私协议步骤完成
     * */
    public void stepOver() {
        isAgree = true;
        JxSharedPreference.set("isAgree", "1");
        // Setting state 2 and then sending message 1 to the SDK is how every step handler here
        // reports that it has finished.
        setState(2);
        MyLogger.i("-----------------隐私协议确认框----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }

    /**
     * 检查协议公告
     * */
    private void checkNotice() {
        Boolean isAgree = false;
        String pkgName = VelrarioSDK.ins().base.context.getPackageName();
        // The key is per package, e.g. com.example.game gives agreement_notice_com.example.game;
        // it is not the "isAgree" key that stepOver() writes.
        String name = "agreement_notice_" + pkgName;
        String val = JxSharedPreference.get(name);
        if (val != null && "1".equals(val)) {
            isAgree = true;
        }

        // 已同意则直接完成，否则弹出隐私协议框
        if(isAgree) {
            stepOver();
        }
        else {
            // 第三方协议界面
            if(VelrarioSDK.ins().useThirdAgreement) {
                // Nothing here finishes the step; it stays in state 1 until userAgreeHandler() or
                // stepOver() is called.
                VelrarioSDK.ins().third.proxy.methodInvoke("showThirdAgreement","");
            }else{
                MyLogger.i("switch fragment : agree");
                String gp = InitConfig.getSetting("GAME_PLAT_NAME");
                String fgename;
                // Only the platform name "noble" picks the alternate fragment; any other value,
                // null included, uses the default one.
                if("noble".equals(gp))
                    fgename = FragmentClassName.AGREEMENT_NOBLE;
                else
                    fgename = FragmentClassName.AGREEMENT;
                FragmentManager.getIns().switchFragment(fgename,"1,null");
            }
        }
    }

    /**
     * 用户同意协议
     * */
    public void userAgreeHandler() {
        // With AGREE_EVERY_LUANCH set to "1" nothing is stored, so checkNotice() shows the
        // agreement again on the next launch.
        if(!"1".equals(InitConfig.getSetting("AGREE_EVERY_LUANCH"))) {
            String pkgName = VelrarioSDK.ins().base.context.getPackageName();
            String name = "agreement_notice_" + pkgName;
            JxSharedPreference.set(name, "1");
        }

        FragmentManager.getIns().clearFragment();
        stepOver();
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
