/*
 * Answers a WebView's resource requests from local copies before the network, and reports the
 * loading progress on the SDK's base controller. Nothing is intercepted unless the
 * GAME_LOCAL_CACHE setting is "1". When it is, requests go through these sources in order:
 * platform loading images, the obb expansion zip, files on disk or in assets, and then a
 * synchronous network fetch. Returning null at any step leaves the request to the page's own
 * loader. The first-JS request is where the CDN base is set (if still empty) and the game view is
 * shown, so it must be seen before CDN-relative lookups work.
 */
package com.velrario.jxsdk.res;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebResourceResponse;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.R;
import com.velrario.jxsdk.controller.BaseController;
import com.velrario.jxsdk.net.MyHttpUtil;
import com.velrario.jxsdk.utils.AESUtils;
import com.velrario.jxsdk.utils.AssetFileUtils;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.VelraRioCallBackListener;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;
import com.velrario.jxsdk.utils.OkHttpInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class MyResourceClient {

    /**
     * 拦截所有请求的函数
     */
    public WebResourceResponse shouldInterceptRequest(String url) {
        // Comparing against the literal means a missing (null) setting also turns interception
        // off.
        if(!"1".equals(InitConfig.getSetting("GAME_LOCAL_CACHE"))){
            return null;
        }
        MyLogger.v("RES: 开始加载 :"+url);
        // The platform loading and background images take priority over every other source,
        // including the first-JS handling below.
        WebResourceResponse wr = specialPlatLoad(url);
        if(wr!=null){
            return wr;
        }
        String web = InitConfig.getSetting("GAME_FIRST_JS");
        // The first-JS name is matched anywhere in the URL. If no CDN is configured, the text
        // before it becomes the CDN base: for "a/b/web.js?v=1" with name "web.js", cdnUrl becomes
        // "a/b/".
        if(url.indexOf(web)!=-1){
            MyLogger.v("RES: 需要初始化Version.vs文件");
            showEnterGameStep(2);
            if(VelrarioConfig.cdnUrl.isEmpty()){
                VelrarioConfig.cdnUrl = url.substring(0, url.indexOf(web));
                MyLogger.w("-------------------->重要<--------------------");
                MyLogger.w("使用web.js的路径当cdn:"+VelrarioConfig.cdnUrl);
                MyLogger.w("-------------------->重要<--------------------");
                // 资源步骤时还不知道cdn, 此时再取cdn上的version.vs
                MyResourceHelper.initCdnVersion(MyResourceHelper.downloadVersionVSBlock(
                        MyResourceHelper.getCDNResUrl(ResPath.versionVsResName)));
            }
            // The request still returns null, so the page loads the first JS itself, whether or
            // not the CDN was derived here.
            showGameView();
            return null;
        }
        // API patterns and extension-less paths are handed back to the page unchanged.
        if(checkRequestUrl(url)){
            MyLogger.v("RES: API请求交给页面自行处理 :"+url);
            return null;
        }
        // Only scripts that carry a query string are skipped. A plain "x.js" goes on to the
        // lookups below.
        if(url.indexOf(".js?")==-1?false:true){
            MyLogger.v("RES: js文件交由页面自行处理 :"+url);
            return null;
        }

        // Element 0 is the bare resource name. It can be null, in which case every local lookup is
        // skipped and only the network fetch is tried.
        String[] tmpResult = MyResourceHelper.getPureResUrl(url);
        String resName = tmpResult[0];
        //region 加载资源文件获取
        if(resName!=null) {
            MyLogger.v("RES: 开始查找资源 :"+resName);

            // The game reads its own version.vs through the page, so a cached copy is never served
            // for it.
            if (resName.contains("version.vs")){
                MyLogger.v("RES: 游戏内读取version.vs文件");
                return null;
            }

            // A null from the obb lookup, including a checksum mismatch, falls through to the
            // asset and disk lookups.
            if(VelrarioConfig.isObbValid){
                WebResourceResponse response = tryGetResFromObb(url, resName);
                if(response!=null){
                    return response;
                }
            }

            WebResourceResponse response = tryGetResFromAssets(url, resName);
            if(response!=null){
                return response;
            }
        }

        // This is also reached when resName is null; the streaming wrapper then receives a null
        // name.
        WebResourceResponse response = downloadResFromNetWork(url,resName);
        if(response!=null){
            return response;
        }

        MyLogger.i("没有正常获取资源名称，交给页面自行处理!");
        return null;
    }

    private WebResourceResponse specialPlatLoad(String url){
        String fileName = null;
        int urlIndexOf = -1;
        boolean isExists;

        Context context = VelrarioSDK.ins().base.context;

        // Each setting names an asset file. It is served only if the URL contains that name and
        // the asset exists, and the whole file is read into memory with the MIME type taken from
        // the request URL.
        fileName = InitConfig.getSetting("PLAT_LOADING");
        if ((fileName != null) && (!fileName.isEmpty())) {
            urlIndexOf = url.indexOf(fileName);
            isExists = AssetFileUtils.isAssetsFileExist(context, fileName);
            if ((urlIndexOf > -1) && isExists) {
                byte[] loadingsource = AssetFileUtils.readFile(context, fileName);
                return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(loadingsource));
            }
        }

        // Checked only when the loading image did not match, so a URL containing both names gets
        // the loading image.
        fileName = InitConfig.getSetting("PLAT_SERVERBACKGROUND");
        if ((fileName != null) && (!fileName.isEmpty())) {
            urlIndexOf = url.indexOf(fileName);
            isExists = AssetFileUtils.isAssetsFileExist(context, fileName);
            if ((urlIndexOf > -1) && isExists) {
                byte[] loadingsource = AssetFileUtils.readFile(context, fileName);
                return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(loadingsource));
            }
        }

        return null;
    }

    /**
     * Only logs the failing URL and the description. No recovery is attempted here.
     */
    public void onReceivedError(String failingUrl, String description) {
        MyLogger.e("error:" + description);
        MyLogger.e("at:" + failingUrl);
        if(failingUrl!=null){
            String target = "api/door?";//加载首页失败。
            failingUrl.indexOf(target);
        }
    }

    /**
     * 检查请求是交给页面处理的URL
     */
    private Boolean checkRequestUrl(String url){
        // GAME_REQUEST_API is a comma-separated list of substrings. With "api/,login", any URL
        // containing either one returns true.
        String apiSetting = InitConfig.getSetting("GAME_REQUEST_API");
        String[] apiPatterns = apiSetting.split(",");
        for(int i = 0;i<apiPatterns.length;i++){
            String apiPattern = apiPatterns[i];
            if(url.indexOf(apiPattern)>-1){
                return true;
            }
        }
        try {
            URL urldata = new URL(url);
            // Takes the text after the last '/', including any query. "x/pic.png" gives "pic.png",
            // which has a dot, so it is intercepted (false). "x/door" gives "door", which goes to
            // the page (true). "x/door?a=1.2" also contains a dot, so it is intercepted.
            String lastSegment = url.substring(url.lastIndexOf('/')+1);
            if(lastSegment.contains(".")){
                return false;
            }
            return true;
        }catch (Exception e){
            MyLogger.e("checkRequestUrl error:"+e.getMessage() + e.getCause());
            return true;
        }
    }

    /**
     * Every locally built response claims status 200 and UTF-8, whatever the source. The wildcard
     * CORS header lets page scripts read the bytes across origins.
     */
    public WebResourceResponse createResponse(String mimeType, InputStream data) {
        Map<String, String> headers=new HashMap<String, String>();
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(mimeType, "UTF-8", 200, "request:ok", headers, data);
    }

    /**
     * Obb entries are named by the MD5 of the versioned resource name, not by the resource name
     * itself.
     */
    private WebResourceResponse tryGetResFromObb(String url, String resName) {
        //region Obb解压缩部分
        MyLogger.v("try get res from Obb --> " + resName);

        final String resNameMd5 = MyMD5Util.getStrMD5(MyResourceHelper.getResVersionName(url));
        MyLogger.v("resName：" + resName);
        MyLogger.v("resNameMd5：" + resNameMd5);

        final ZipResourceFile expansionFile = MyResourceHelper.getObbZipFile();
        if(expansionFile==null){
            MyLogger.v("读取不到obb");
            return null;
        }

        InputStream in = null;
        try {
            in = expansionFile.getInputStream(resNameMd5);

            if (in != null) {
                // The whole entry is buffered so that its checksum can be checked against the
                // resource record before anything is served.
                byte[] originBuf = FileUtils.readInputSteam(in);

                // MD5校验对应数据. 如果没有.使用crossWalk原流程
                if (!MyResourceHelper.isFileValid(resName, originBuf)) {
                    MyLogger.v("obb文件MD5与资源服务器记录不一致,文件交由crosswalk自行处理0 :"+resName);
                    return null;
                }

                MyLogger.v("资源从obb加载 :"+resName);
                return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(originBuf));
            } else {
                MyLogger.v("资源从网络加载7 :"+resName);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // Runs on every path, including the early checksum return.
            FileUtils.close(in);
        }
        return null;
        //endregion
    }

    /**
     * Tries four sources in order: the core-resource folder, the save folder, a plain bundled
     * asset, and an AES-encrypted bundled asset. Core-folder and plain-asset copies are skipped
     * when the resource is flagged for download.
     */
    private WebResourceResponse tryGetResFromAssets(String url, String resName) {

        MyLogger.v("try Get Res From Assets -->" + url);
        //region ASSETS 部分
        String resVersionName = MyResourceHelper.getResVersionName(url);
        final String resNameMd5 = MyMD5Util.getStrMD5(resVersionName);
        final boolean resNeedDownload = MyResourceHelper.isResNeedDownload(resName);

        // A failed checksum here does not return; the save folder is tried next.
        if (MyResourceHelper.isFileExistsByMd5(resNameMd5) && !resNeedDownload) {
            // 从本地的dataroot/coreRes下加载资源
            String filePath = ResPath.getCoreResourceFilePath(resNameMd5);
            byte[] buf = FileUtils.readFile(filePath);

            // MD5校验对应数据. 如果没有.使用crossWalk原流程
            if (MyResourceHelper.isFileValid(resName, buf)) {
                MyLogger.v("资源从本地加载 :"+resName);
                return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(buf));
            } else {
                MyLogger.d("coreRes中的文件与资源服务器记录不一致,文件交由crosswalk自行处理1 :"+resName);
            }
        }

        // 从本地存储路径下加载.如果存在.且未删除.请立即改用本地路径加载
        String filePath = ResPath.getSaveFolderPath() + File.separator + resNameMd5;

        // Unlike the core folder, the saved copy is used even when the resource is flagged for
        // download, as long as its checksum matches.
        if ((new File(filePath)).exists()) {

            byte[] buf = FileUtils.readFile(filePath);
            // MD5校验对应数据. 如果没有.使用crossWalk原流程
            if (MyResourceHelper.isFileValid(resName, buf)) {
                MyLogger.v("资源从已保存文件中加载 :"+resName);
                return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(buf));
            } else {
                MyLogger.v("保存的文件MD5与资源服务器记录不一致,文件交由crosswalk自行处理2 :"+resName);
            }
        }


        Context context = VelrarioSDK.ins().base.context;
        String fileFullPath = ResPath.coreResFolder + "/" + resNameMd5;
        byte[] originBuf = AssetFileUtils.readFile(context, fileFullPath);

        // A plain asset that fails the checksum returns null at once, so the encrypted copy is not
        // tried.
        if ((originBuf != null) && (!resNeedDownload)) {
            // MD5检验对应数据.如果不一致.走crossWalk原流程

            if (!MyResourceHelper.isFileValid(resName, originBuf)) {
                MyLogger.v("Assets文件MD5与资源服务器记录不一致,文件交由crosswalk自行处理3 :"+resName);
                return null;
            }
            MyLogger.v("资源从ASSET加载 :"+resName);
            return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(originBuf));
            //endregion
        } else {
            // Taken when there is no plain asset or the resource needs downloading. The encrypted
            // asset's name is the hex-encrypted versioned name plus ".aes". Its decrypted bytes
            // are served without a checksum check, and any failure is silently turned into null.
            try {
                String strEncFileName = AESUtils.encryptHexString(resVersionName);
                String newfileFullPath = AESUtils.folderName + "/" + strEncFileName + ".aes";
                MyLogger.v("mmmmm尝试加密加载 :" + resVersionName + " => " + newfileFullPath);
                byte[] encBuf = AssetFileUtils.readFile(context, newfileFullPath);
                if (encBuf != null) {
                    MyLogger.v("mmmmm资源从加密AST加载 :"+resName);
                    byte[] decBuf = AESUtils.decrypt(encBuf);
                    return createResponse(MyResourceHelper.getMimeType(url), new ByteArrayInputStream(decBuf));
                }
            }catch (Exception e){}
        }

        return null;
    }

    /**
     * Fetches a page synchronously and buffers its whole body in 256-byte reads. When home
     * checking is on, the body's MD5 must equal the "Txitech" response header. A missing or
     * different header serves a warning page and reopens the URL in the game web view after a
     * delay. A non-200 or null response reopens it at once and returns null.
     */
    private WebResourceResponse downloadIndexDataFromNetWork(String url){
        Response response = null;
        MyLogger.i("downloadIndexDataFromNetWork ---===== ");
        try {
            response = MyHttpUtil.getInstance().getSyncResponse(url);
        } catch (IOException ioe) {
            return null;
        }

        if (null != response && response.code() == 200) {
            InputStream is = response.body().byteStream();

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                while (true){
                    int read = is.read(buffer);
                    if(read>-1) {
                        output.write(buffer, 0, read);
                    }else{
                        break;
                    }
                }

                output.flush();
                byte[] data = output.toByteArray();

                //region 首页校验----
                if(VelrarioConfig.isEnableHomeCheck){
                    // A missing header is treated the same as a mismatch.
                    String md5 = response.header("Txitech");
                    String tmpmd5 = MyMD5Util.getFileMD5(data);
                    System.out.println("myTest md5-----:"+tmpmd5+" "+md5+" "+url);

                    if(null == md5 || !tmpmd5.equals(md5)){
                        // The same value sets both the reload delay and the page's starting
                        // countdown: 6000 / 1000 = 6 seconds shown.
                        long timeout = 6000;
                        String md5ErrorHtml = "<!DOCTYPE html><html>" +
                                "  <head>" +
                                "    <title>Md5CheckError</title>" +
                                "    <meta charset=\"UTF-8\">" +
                                "    <meta content=\"width=device-width, initial-scale=1,maximum-scale=1.0,user-scalable=no\" name=\"viewport\" />" +
                                "    <meta content=\"yes\" name=\"apple-mobile-web-app-capable\" />" +
                                "    <meta content=\"black\" name=\"apple-mobile-web-app-status-bar-style\" />" +
                                "    <meta content=\"telephone=no\" name=\"format-detection\" />" +
                                "  </head>" +
                                "  <body onload=\"clock()\">" +
                                "    <div align='center'>" +
                                "      <h1 style='color:red'>网络可能被劫持！</h1>" +
                                "      <p id='countDown'>程序将自动在4秒后进行刷新重试!</p>" +
                                "        <h2>您可以通过以下方式尝试登录：</h2>" +
                                "        <div align=\"left\">" +
                                "          <ol style=\"margin: 0 auto; color: orangered\">" +
                                "            <li>切换网络，从4G切换成wifi.</li>" +
                                "            <li>断开网络，重新连接.</li>" +
                                "            <li>更换wifi网络.</li>" +
                                "            <li>切换电信/联通网络.</li>" +
                                "          </ol>" +
                                "        </div>" +
                                "    </div>" +
                                "  <script type='text/javascript'>" +
                                "    var tmpTime = " + timeout / 1000 + ";" +
                                "    function clock() {" +
                                "      console.log(tmpTime);" +
                                "      document.getElementById('countDown').innerHTML = '程序将自动在'+ tmpTime +'秒后进行刷新重试!';" +
                                "      tmpTime = tmpTime - 1;" +
                                "      setTimeout(clock, 1000);" +
                                "    }" +
                                "  window.onload = clock;" +
                                "  </script>" +
                                "  </body></html>";

                        // The background image is hidden so the warning page is visible. The
                        // reload is scheduled rather than run now, so the page can be shown first.
                        VelrarioSDK.ins().base.hideBgImage();
                        VelrarioSDK.ins().delayCall(new VelraRioCallBackListener() {
                            @Override
                            public void onCallback(Object data) {
                                VelrarioSDK.ins().gameController.showWebView(url);
                            }
                        }, (int) timeout);

                        // Encoded as UTF-8 to match the charset that createResponse declares.
                        return createResponse("text/html", new ByteArrayInputStream(md5ErrorHtml.getBytes("UTF-8")));
                    }else{
                        return createResponse("text/html", new ByteArrayInputStream(data));
                    }
                }else{
                    return createResponse("text/html", new ByteArrayInputStream(data));
                }
            }catch (Exception e){

            }finally {
                FileUtils.close(is);
            }
        }else{
            // An I/O failure returns earlier and skips this reload. Only a null or non-200 answer
            // reaches it.
            VelrarioSDK.ins().gameController.showWebView(url);
        }

        return null;
    }

    private WebResourceResponse downloadResFromNetWork(String url,String resName) {
        WebResourceResponse ret = null;
        Response response = null;

        try {
            // Any exception, not only I/O, returns null so the page fetches the resource itself.
            response = MyHttpUtil.getInstance().getSyncResponse(url);
        } catch (Exception ioe) {
                return null;
        }

        // Only a 200 gives a response; any other answer is closed. The body is streamed through
        // OkHttpInputStream along with resName and url instead of being buffered here.
        if (null != response && response.code() == 200) {
            OkHttpInputStream data = new OkHttpInputStream();
            data.load(response.body().byteStream(), resName, url);

            ret = createResponse(MyResourceHelper.getMimeType(url), data);
        } else if (null != response) {
            // Closing the unused response releases its connection.
            response.close();
        }
        return ret;
    }

    /**
     * Step 6 sets its text and the progress (6-1)/6, which truncates to 83. The following calls
     * then overwrite them with empty text and a null progress.
     */
    private void showGameView(){
        MyLogger.i("showGameView");
        showEnterGameStep(6);
        BaseController baseController = VelrarioSDK.ins().base;
        baseController.hideBgImage();
        baseController.setTxUpdateText("");
        baseController.setMyUpdateProgress(null);
    }


    /**
     * Steps 1 to 6 map to their string resources, and any other value gives empty text. Progress
     * is (step-1)/6 truncated to a percent: step 2 gives 0.1667, which becomes "16", and step 1
     * gives "0". Values outside 1 to 6 are not clamped, so step 7 gives "100" and step 0 gives
     * "-16".
     */
    public void showEnterGameStep(int step){
        Activity mActivity = VelrarioSDK.ins().getActivity();
        BaseController baseController = VelrarioSDK.ins().base;
        baseController.setTxUpdateText(step == 1 ? mActivity.getString(R.string.enter_game_step_1) :
                step == 2 ? mActivity.getString(R.string.enter_game_step_2) :
                        step == 3 ? mActivity.getString(R.string.enter_game_step_3) :
                                step == 4 ? mActivity.getString(R.string.enter_game_step_4) :
                                        step == 5 ? mActivity.getString(R.string.enter_game_step_5) :
                                                step == 6 ? mActivity.getString(R.string.enter_game_step_6) :
                                                        "");
        double p = (step - 1) * 1.0 / 6.0;

        baseController.setMyUpdateProgress((int)(p*100) + "");
    }
}
