/*
 * Builds the storage paths the SDK uses, all under one root directory. Core resources, logs, cache
 * and save data each get a folder one level below the root, and the file-path methods add the
 * given name one level further down. Every call recomputes the root from the SDK's context, so
 * nothing is cached.
 */
package com.velrario.jxsdk.res;

import android.content.Context;
import android.os.Environment;

import com.velrario.jxsdk.VelrarioSDK;

import java.io.File;

public class ResPath {

    public static final String resFolder = "velrario_resource";
    public static final String coreResFolder = "coreRes";
    public static final String logFolder = "log";
    public static final String cacheFolder = "cache";
    public static final String saveFolder = "save";
    public static final String downloadFolder = Environment.DIRECTORY_DOWNLOADS;

    public static final String updateFile = "update.txt";
    /**
     * Name of the manifest inside assets, and the key its own entry has in the resource maps.
     */
    public static final String versionVsResName = "res/version.vs";
    public static final String fileListResName = "filelist.txt";

    /**
     * @tag 获取资源的根目录
     */
    public static String getResourcePath() {
        // getExternalFilesDir returns null when shared storage is unavailable. The same folder in
        // the app's internal files directory is used then.
        Context context = VelrarioSDK.ins().base.context;
        File file = context.getExternalFilesDir(downloadFolder);

        if (file == null) {
            return new File(context.getFilesDir(), downloadFolder).getAbsolutePath();
        } else {

            return file.getAbsolutePath();
        }
    }

    /**
     * @return 核心资源的目录
     */
    public static String getCoreResourcePath() {
        // With a root of R, the core folder is R/coreRes and getCoreResourceFilePath("x") gives
        // R/coreRes/x; no folder is created here.
        return getResourcePath() + File.separator + coreResFolder;
    }

    /**
     * @tag 获取文件的资源地址
     */
    public static String getCoreResourceFilePath(String fileName) {
        // The name is appended as given, so a name containing slashes points into subfolders.
        return getCoreResourcePath() + File.separator + fileName;
    }

    /**
     * @tag 获取log目录
     */
    public static String getLogResourcePath() {
        return getResourcePath() + File.separator + logFolder;
    }

    /**
     * @tag 获取带有日志扩展名文件名
     */
    public static String getLogFileResPath(String fName) {
        return getLogResourcePath() + File.separator + fName;
    }

    /**
     * @tag 获取cache目录
     */
    public static String getCacheFolderPath() {
        return getResourcePath() + File.separator + cacheFolder;
    }

    /**
     * @tag 获取文件cache数据
     */
    public static String getCacheFilePath(String fileName) {
        return getCacheFolderPath() + File.separator + fileName;
    }

    /**
     * @tag 获取本地的存储目录
     */
    public static String getSaveFolderPath() {
        return getResourcePath() + File.separator + saveFolder;
    }

    /**
     * @tag 获取文件存储数据
     */
    public static String getSaveFilePath(String fileName) {
        return getSaveFolderPath() + File.separator + fileName;
    }
}
