package com.velrario.jxsdk.net;

import com.velrario.jxsdk.res.MyResourceHelper;
import com.velrario.jxsdk.res.ResPath;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.Response;

/**
 * 资源后台下载队列: 一个线程按顺序从CDN下载, 保存到save目录(MyResourceClient查找的位置)
 */
public class MyDownloadManager {

    private static MyDownloadManager s_instance = null;

    private final Queue<String> waitingQueue = new ConcurrentLinkedQueue<String>();
    private volatile boolean isRunning = false;
    private Thread worker = null;

    public static synchronized MyDownloadManager getInstance() {
        if (s_instance == null) {
            s_instance = new MyDownloadManager();
        }
        return s_instance;
    }

    public void pushRes2WaitingQueue(String resName) {
        waitingQueue.offer(resName);
    }

    public synchronized void startUpAllDownloads() {
        isRunning = true;
        if (worker != null && worker.isAlive()) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String resName;
                while (isRunning && (resName = waitingQueue.poll()) != null) {
                    if (download(resName)) {
                        MyResourceHelper.notifyDowloadFileFinished(resName);
                    } else {
                        MyResourceHelper.notifyDowloadFileFailed(resName);
                    }
                }
            }
        }, "MyDownloadManager");
        worker.start();
    }

    /**
     * 当前文件下载完后停止, 其余留在队列中
     */
    public void pauseAllDownloads() {
        isRunning = false;
    }

    private boolean download(String resName) {
        Response response = null;
        try {
            response = MyHttpUtil.getInstance().getSyncResponse(MyResourceHelper.getCDNResUrl(resName));
            if (!response.isSuccessful()) {
                MyLogger.w("资源下载失败:" + resName + " code:" + response.code());
                return false;
            }
            byte[] data = response.body().bytes();
            if (!MyResourceHelper.isFileValid(resName, data)) {
                return false;
            }
            // 文件名与页面请求"resName?v=cdn版本"时查找的一致
            MyResourceHelper.ResStruct s = MyResourceHelper.curResMap.get(resName);
            String fName = MyMD5Util.getStrMD5(resName + "?v=" + (s == null ? 0 : s.cdnVersion));
            FileUtils.writeFile(ResPath.getSaveFolderPath(), fName, data);
            return true;
        } catch (Exception e) {
            MyLogger.w("资源下载失败:" + resName + " " + e.getMessage());
            return false;
        } finally {
            FileUtils.close(response);
        }
    }
}
