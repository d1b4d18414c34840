package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * SDK自带的精简版: 打开OBB目录中的main/patch扩展文件
 */
public class APKExpansionSupport {
    /** OBB文件名中的包名, 为空时使用应用包名 */
    public static String packName;

    /**
     * 版本为0的文件不打开; 文件不存在时抛出IOException
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String pack = packName == null || packName.isEmpty() ? ctx.getPackageName() : packName;
        File dir = getObbDir(ctx);
        ZipResourceFile zrf = new ZipResourceFile();
        if (mainVersion > 0) {
            zrf.addPatchFile(new File(dir, "main." + mainVersion + "." + pack + ".obb"));
        }
        if (patchVersion > 0) {
            zrf.addPatchFile(new File(dir, "patch." + patchVersion + "." + pack + ".obb"));
        }
        return zrf;
    }

    /**
     * 共享存储不可用时getObbDir()为null(Robolectric中也是), 改用内部存储的obb目录
     */
    public static File getObbDir(Context ctx) {
        File dir = ctx.getObbDir();
        return dir != null ? dir : new File(ctx.getFilesDir(), "obb");
    }
}
