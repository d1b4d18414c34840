/*
 * Runs the first-launch core resource step off the main thread. It copies the bundled core files
 * that are not yet on disk, reporting percent progress, then records the bundled resource version.
 * When a CDN URL is configured, it also loads the CDN version list. Progress and completion go
 * back to ResourceController on the UI thread through onProgressUpdate and onPostExecute.
 */
package com.velrario.jxsdk.res;

import android.content.Context;
import android.os.AsyncTask;

import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.ResourceController;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 解析包内version.vs, 复制包内coreRes到本地coreRes目录, 保存资源版本, 再拉取cdn的version.vs
 */
class MyCpCoreResAsyncTask extends AsyncTask<Void, Integer, Void> {

    private final ResourceController controller = VelrarioSDK.ins().res;

    @Override
    protected Void doInBackground(Void... params) {
        Map<String, MyResourceHelper.ResStruct> localMap = MyResourceHelper.parseVersionVSFromAssets();

        Context context = VelrarioSDK.ins().base.context;
        try {
            String[] names = context.getAssets().list(ResPath.coreResFolder);
            for (int i = 0; i < names.length; i++) {
                String toPath = ResPath.getCoreResourceFilePath(names[i]);
                // 文件名是带版本资源名的MD5, 已存在即为同一文件
                if (!new File(toPath).exists()) {
                    FileUtils.copyOneFileFromAsset(context, ResPath.coreResFolder + "/" + names[i], toPath, null);
                }
                // Percent done after each file: for example, 3 of 4 files gives 3*100/4 = 75, and
                // multiplying before dividing keeps integer precision.
                publishProgress((i + 1) * 100 / names.length);
            }
        } catch (IOException e) {
            MyLogger.e("复制核心资源失败:" + e.getMessage());
        }

        // 资源版本 = 包内version.vs中version.vs自身的版本
        MyResourceHelper.ResStruct vs = localMap == null ? null : localMap.get(ResPath.versionVsResName);
        // If no list was parsed or it has no entry for version.vs, version 0 is saved.
        controller.saveResVersion(vs == null ? 0 : vs.localVersion);

        if (!VelrarioConfig.cdnUrl.isEmpty()) {
            MyResourceHelper.initCdnVersion(MyResourceHelper.downloadVersionVSBlock(
                    MyResourceHelper.getCDNResUrl(ResPath.versionVsResName)));
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        controller.updateProgress(String.valueOf(values[0]));
    }

    @Override
    protected void onPostExecute(Void result) {
        controller.initCoreResourceFinished();
    }
}
