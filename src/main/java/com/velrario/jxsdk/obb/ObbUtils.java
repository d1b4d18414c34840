/*
 * Works out the expected main and patch expansion file paths in the app's OBB directory and checks
 * whether each has arrived at its exact size. initXAPKS must run first, because it fills the
 * static fields that expansionFilesDelivered reads. Until then those fields stay null and zero, so
 * every file counts as not delivered. The delivery check also writes the validity flags into
 * VelrarioConfig for other code to read.
 */
package com.velrario.jxsdk.obb;

import android.content.Context;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.utils.MyLogger;

import java.io.File;

/**
 * 期望的OBB文件(main.<ver>.<包名>.obb, patch.<ver>.<包名>.obb)及其是否已在OBB目录中
 */
public class ObbUtils {
    static File mainFile = null;
    static File patchFile = null;
    static long mainSize = 0;
    static long patchSize = 0;

    /**
     * 应用的OBB目录, 不存在时创建
     */
    public static String getSaveFilePath() {
        File dir = APKExpansionSupport.getObbDir(VelrarioSDK.ins().base.context);
        // mkdirs returns false when the directory already exists, and its result is ignored, so an
        // existing directory is fine.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void initXAPKS(int mainVer, Long mainObbSize, int patchVer, Long patchObbSize) {
        Context context = VelrarioSDK.ins().base.context;
        // OBB步骤在资源步骤(initCoreResource)之前, 这里先设置包名, 下载和读取用同一个文件名
        APKExpansionSupport.packName = InitConfig.getSetting("OBB_PACK_NAME");
        String pack = APKExpansionSupport.packName == null || APKExpansionSupport.packName.isEmpty()
                ? context.getPackageName() : APKExpansionSupport.packName;
        File dir = new File(getSaveFilePath());
        mainFile = new File(dir, "main." + mainVer + "." + pack + ".obb");
        patchFile = new File(dir, "patch." + patchVer + "." + pack + ".obb");
        // A null size becomes 0, which marks that file as not expected, so expansionFilesDelivered
        // accepts its absence.
        mainSize = mainObbSize == null ? 0 : mainObbSize;
        patchSize = patchObbSize == null ? 0 : patchObbSize;
    }

    /**
     * 大小大于0的文件都存在且大小一致时为true; 同时设置VelrarioConfig中的有效标记
     */
    public static boolean expansionFilesDelivered() {
        VelrarioConfig.isMainObbValied = isFileDelivered(mainFile, mainSize);
        VelrarioConfig.isPatchObbValied = isFileDelivered(patchFile, patchSize);
        VelrarioConfig.isObbValid = VelrarioConfig.isMainObbValied;
        MyLogger.i("obb main:" + VelrarioConfig.isMainObbValied + " patch:" + VelrarioConfig.isPatchObbValied);
        // Example: mainSize 1000 with a 1000-byte main file and patchSize 0 gives true, even
        // though isPatchObbValied is false.
        return (mainSize <= 0 || VelrarioConfig.isMainObbValied)
                && (patchSize <= 0 || VelrarioConfig.isPatchObbValied);
    }

    private static boolean isFileDelivered(File file, long size) {
        return size > 0 && file != null && file.exists() && file.length() == size;
    }
}
