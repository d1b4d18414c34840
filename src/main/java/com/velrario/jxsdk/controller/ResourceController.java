/*
 * Runs the resource step: doing marks the step running, sets the crypto values and starts
 * core-resource setup in MyResourceHelper. The step finishes only when initCoreResourceFinished is
 * called, which hides progress and posts message 1. Version and row writes pass through to one
 * DatabaseManager created with the controller.
 */
package com.velrario.jxsdk.controller;

import android.content.ContentValues;

import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.obb.ObbUtils;
import com.velrario.jxsdk.res.DatabaseManager;
import com.velrario.jxsdk.res.MyResourceHelper;
import com.velrario.jxsdk.utils.AESUtils;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;

import java.util.Map;

public class ResourceController implements IStepHandler {
    private int _state = 0;
    private DatabaseManager databaseManager = new DatabaseManager();

    @Override
    public void doing() {
        setState(1);
        checkCoreRes();
    }

    public void stepOver() {
        setState(2);
        MyLogger.i("-----------------完成资源检查----------------");
        MyLogger.i("                               ");
        VelrarioSDK.ins().sendEmptyMessage2SDK(1);
    }


    private void checkCoreRes() {
        initCryptoInfo();
        MyResourceHelper.getInstance().initCoreResource();

    }

    /**
     * AESUtils gets the raw GAME_FOLDER_AST setting as keystr and its MD5 as folderName, both
     * static, and both are set before checkCoreRes starts initCoreResource.
     */
    private void initCryptoInfo() {
        String AST = InitConfig.getSetting("GAME_FOLDER_AST");
        String folderName = MyMD5Util.getStrMD5(AST);

        AESUtils.keystr = AST;
        AESUtils.folderName = folderName;
    }




    /**
     * Forwards the progress text unchanged to the base controller.
     */
    public void updateProgress(String str) {
        VelrarioSDK.ins().base.setMyUpdateProgress(str);
    }

    public void initCoreResourceFinished() {
        MyLogger.i("initCoreResourceFinished---");
        VelrarioSDK.ins().base.hideProgress();
        ObbUtils.expansionFilesDelivered();
        stepOver();
    }

    // 保存资源版本号
    public void saveResVersion(int resVersion) {
        if (databaseManager != null) {
            databaseManager.saveResVersion(resVersion);
        }
    }

    public void updateOrInsert(String table, String condition, ContentValues values) {
        if (null != databaseManager) {
            databaseManager.updateOrInsert(table, condition, values);
        }

    }

    public void initCurResMap(Map<String, MyResourceHelper.ResStruct> loadMap) {
        if (null != databaseManager) {
            databaseManager.initCurResMap(loadMap);
        }
    }

    @Override
    public int getState() {
        return _state;
    }

    @Override
    public void setState(int i) {
        _state = i;
    }


}
