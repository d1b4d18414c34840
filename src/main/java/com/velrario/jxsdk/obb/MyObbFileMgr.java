package com.velrario.jxsdk.obb;

import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.OBBController;
import com.velrario.jxsdk.controller.Step;
import com.velrario.jxsdk.net.MyHttpUtil;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.VelrarioHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;

/**
 * 后台下载缺少的OBB文件, 进度和结果在主线程报告给OBB步骤
 */
public class MyObbFileMgr {

    public static void downloadObbFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                if (ObbUtils.mainSize > 0 && !VelrarioConfig.isMainObbValied) {
                    code = download(VelrarioConfig.mainObbUrl, ObbUtils.mainFile, ObbUtils.mainSize);
                }
                if (code == 0 && ObbUtils.patchSize > 0 && !VelrarioConfig.isPatchObbValied) {
                    code = download(VelrarioConfig.patchObbUrl, ObbUtils.patchFile, ObbUtils.patchSize);
                }
                if (code == 0 && !ObbUtils.expansionFilesDelivered()) {
                    code = -2; // 大小不一致
                }
                final int result = code;
                final OBBController controller = getController();
                if (result == 0) {
                    VelrarioSDK.ins().uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            controller.onDownloadComplete();
                        }
                    });
                } else {
                    // onDownloadFail会重新下载, 间隔2秒
                    VelrarioSDK.ins().uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            controller.onDownloadFail(result);
                        }
                    }, 2000);
                }
            }
        }, "MyObbFileMgr").start();
    }

    private static OBBController getController() {
        return (OBBController) VelrarioSDK.ins().step.stepMap.get(Step.STEP_OBB);
    }

    /**
     * 先写入.tmp再改名. 返回0成功, HTTP状态码或-1失败
     */
    private static int download(String url, File file, final long size) {
        MyLogger.i("开始下载obb:" + url + " -> " + file);
        File tmp = new File(file.getPath() + ".tmp");
        Response response = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            response = MyHttpUtil.getInstance().getSyncResponse(url);
            if (!response.isSuccessful()) {
                return response.code();
            }
            in = response.body().byteStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                final int percent = (int) (done * 100 / size);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final String desc = VelrarioHelper.formatSize(done) + "/" + VelrarioHelper.formatSize(size);
                    VelrarioSDK.ins().uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getController().onDownloadUpdate(percent, desc);
                        }
                    });
                }
            }
            out.flush();
            FileUtils.close(out);
            return tmp.renameTo(file) ? 0 : -1;
        } catch (Exception e) {
            MyLogger.e("下载obb失败:" + e.getMessage());
            return -1;
        } finally {
            FileUtils.close(in, out, response);
        }
    }
}
