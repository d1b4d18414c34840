package com.velrario.jxsdk;

/**
 * SDK 运行时配置：CDN 地址与 OBB 扩展包信息。
 */
public class VelrarioConfig {
    public static String cdnUrl = "";
    public static String mainObbUrl = "";
    public static String patchObbUrl = "";
    public static int mainObbVer = 0;
    public static int patchObbVer = 0;
    public static Long mainObbSize = 0L;
    public static Long patchObbSize = 0L;
    public static boolean isObbValid = false;
    public static boolean isEnableHomeCheck = false;
    public static boolean isMainObbValied = false;
    public static boolean isPatchObbValied = false;
    public static boolean isMainObbNeedDownload = false;
    public static boolean isPatchObbNeedDownload = false;
    public static boolean useLocalFile = false;
}
