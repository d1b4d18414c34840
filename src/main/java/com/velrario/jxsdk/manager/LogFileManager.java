/*
 * Selects recent SDK log files, zips each set once, and trims the log directory. getLogFiles lists
 * the log folder and reverses that list. It then keeps up to five entries and filters them by a
 * device id from CCIDUtils and by a timestamp parsed from each file name. getLogZipFile zips
 * whatever getLogFiles returns and records the set in JxSharedPreference under an MD5 of its path
 * list, so the same set is not zipped twice. retainLogFile passes the log folder to
 * FileUtils.clearFolder with a limit of 10.
 */
package com.velrario.jxsdk.manager;

import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.CCIDUtils;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.JxSharedPreference;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogFileManager {
    /**
     * The cap applies before the name and time filters, so fewer than five paths can be returned.
     */
    private final int MAX_FILES = 5;
    private LogFileManager() {

    }

    public static LogFileManager ins() {
        return LogFileManager.Holder.INSTANCE;
    }

    private static class Holder {
        private static final LogFileManager INSTANCE = new LogFileManager();
    }

    public ArrayList<String> getLogFiles(long timeFrom) {
        String mLogFilePath = ResPath.getLogResourcePath();
        File mLogFileDir = new File(mLogFilePath);
        ArrayList<String> allLogFiles = new ArrayList<>();
        FileUtils.getSubFiles(mLogFileDir, allLogFiles, "");
        String key = CCIDUtils.getUniqueId(VelrarioSDK.ins().base.context);
        ArrayList<String> rst = new ArrayList<String>();

        // 倒序
        Collections.reverse(allLogFiles);
        // 最多取 5 个文件
        int sz = Math.min(MAX_FILES, allLogFiles.size());
        List<String> subset = new ArrayList<String>(allLogFiles.subList(0, sz));

        for (String logFile: subset) {
            File f = new File(mLogFilePath + File.separator + logFile);
            String fileName = f.getName();
            long fileTime = 0;
            // For "abc_12345.log", idx1 is 3 and idx2 is 9, giving key2 "abc" and timeStr "12345".
            // For "abc_12345" with no dot, idx2 becomes the length and the time comes out the
            // same.
            int idx1 = fileName.lastIndexOf("_");
            int idx2 = fileName.lastIndexOf(".");
            // 如果"_"之后没有"."
            if (idx1 > idx2) idx2 = fileName.length();
            String key2 = idx1 > 0 ? fileName.substring(0, idx1) : fileName;
            String timeStr = "0";
            if (idx1 > 0 && idx1 < fileName.length()) {
                timeStr = fileName.substring(idx1 + 1, idx2);
            }
            // Only names whose part before the last underscore contains the device id are kept. A
            // name with no underscore keeps timeStr "0", and parseLong throws on non-numeric text.
            if (key2.indexOf(key) > -1) {
                fileTime = Long.parseLong(timeStr);
            } else {
                continue;
            }

            long startTime = VelrarioSDK.ins().startTimestamp;
            // 负数表示相对启动时间的偏移, 正数为时间戳
            if (timeFrom < 0) timeFrom = startTime + timeFrom;

            if (fileTime < timeFrom) continue;
            // Files stamped at or after this launch's start time are skipped, leaving only logs
            // from earlier runs.
            if (fileTime >= startTime) continue;
            rst.add(f.getPath());
        }
        MyLogger.i("getLogFiles5:" + rst.toString() + " count:" + rst.size());
        return rst;
    }

    public String getLogZipFile(long timeFrom) {
        ArrayList<String> files = getLogFiles(timeFrom);
        if (files.size() <= 0) {
            MyLogger.i("未找到符合条件的log文件");
            return "";
        }
        // 判断这些文件是否已压缩过
        String[] paths = files.toArray(new String[0]);
        // The key depends on the exact path order, so the same files listed in another order count
        // as a new set.
        String md5 = MyMD5Util.getStrMD5(Arrays.toString(paths));
        Boolean isZipped = "1".equals(JxSharedPreference.get("log_" + md5));
        if (isZipped) {
            MyLogger.i("这个日志已经压缩过了,不需要再次压缩");
            return "";
        }
        String zipFolder = ResPath.getLogResourcePath();
        // Naming the zip by the MD5 means a given set of paths always maps to the same archive
        // name in the log folder.
        String zipName = md5 + ".zip";
        String zipPath =  zipFolder + File.separator + zipName;
        MyLogger.i("getLogZipFile2:"+zipPath);
        try {
            FileUtils.zipFiles(zipPath, paths);
        } catch (IOException e) {
            MyLogger.e("压缩LOG文件失败");
            return "";
        }
        // 记录已压缩
        JxSharedPreference.set("log_" + md5, "1");
        return zipPath;
    }

    public void retainLogFile() {
        String mLogFilePath = ResPath.getLogResourcePath();
        File mLogFileDir = new File(mLogFilePath);
        FileUtils.clearFolder(mLogFileDir, 10);
    }
}
