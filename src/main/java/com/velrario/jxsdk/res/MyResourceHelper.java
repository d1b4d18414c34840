/*
 * Keeps track of which game resources are bundled, which the CDN offers and which have been
 * fetched, and updates that record as downloads finish. One binary version.vs format is parsed
 * twice. The copy in assets fills localResMap with local versions, and the copy from the CDN fills
 * resVerMap with CDN versions. CDN entries are then merged into curResMap, which the handler
 * updates and writes to the FileInfos table. initCdnVersion must succeed before
 * startUpAllDownloads queues anything, because the queue is built from names collected by the
 * parse.
 */
package com.velrario.jxsdk.res;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.velrario.jxsdk.InitConfig;
import com.velrario.jxsdk.VelrarioConfig;
import com.velrario.jxsdk.VelrarioSDK;
import com.velrario.jxsdk.controller.ResourceController;
import com.velrario.jxsdk.net.MyDownloadManager;
import com.velrario.jxsdk.net.MyHttpUtil;
import com.velrario.jxsdk.utils.FileUtils;
import com.velrario.jxsdk.utils.MyLogger;
import com.velrario.jxsdk.utils.MyMD5Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class MyResourceHelper {

    /**
     * Message codes for updateHandler; each notify method below posts one of them.
     */
    private static final int DOWNLOAD_VERSION_VS_FINISHE = 1;
    private static final int DOWNLOAD_FILE_FINISHED = 2;
    private static final int DOWNLOAD_FILE_FAILD = 3;
    private static final int WEB_DOWNLOAD_FILE_FINISHED = 6;
    private static final int START_UP_ALL_DOWNLOADS = 7;
    private static final int PAUSE_ALL_DOWNLOADS = 8;

    private static MyResourceHelper s_instance = null;
    /**
     * Set by initCdnVersion: false when no manifest bytes arrived, true after a parse;
     * startUpAllDownloads does nothing while it is false.
     */
    private static boolean versionVsIsValid = false;
    private static boolean versionVsIsInited = false;

    @Deprecated
    public static ConcurrentHashMap<String, ResStruct> localResMap = new ConcurrentHashMap<String, ResStruct>();
    /**
     * Resource name mapped to the entry parsed from the CDN manifest, holding cdnVersion and the
     * expected file MD5; isFileValid checks downloads against it.
     */
    private static ConcurrentHashMap<String, ResStruct> resVerMap = new ConcurrentHashMap<String, ResStruct>();
    @Deprecated
    public static ConcurrentHashMap<String, ResStruct> curResMap = new ConcurrentHashMap<String, ResStruct>();
    /**
     * MD5 of a bundled resource name mapped back to that name, filled only by the assets parse
     * (mode 0).
     */
    public static Map<String, String> coreResMap = new HashMap<String, String>();

    /**
     * Names in the order the latest parse read them; every parse replaces it, and
     * initDownloadQueue drains it and sets it to null.
     */
    private static Queue<String> mfList = null;
    private static boolean isDownloadQueueInited = false;

    /**
     * Read once when the class loads, so VelrarioSDK.ins().res must already be set before anything
     * touches this class.
     */
    private static ResourceController controller = VelrarioSDK.ins().res;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that first initialises this class. The notify methods can be called from download threads,
     * and the map and database updates then run on that looper's thread one message at a time.
     */
    public static Handler updateHandler = new UpdateHandle();

    private static class UpdateHandle extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DOWNLOAD_VERSION_VS_FINISHE:
                    MyLogger.d("version.vs文件已经下载完毕:");
                    VelrarioSDK.ins().base.onVersionVsInited();
                    break;
                case WEB_DOWNLOAD_FILE_FINISHED:
                    // The object is the full URL; getPureResUrl strips the CDN prefix and any
                    // version marker so the key matches curResMap.
                    String urlCDNWebFile = msg.obj.toString();

                    String[] urlCDNWebInfo = getPureResUrl(urlCDNWebFile);
                    String resNameWebCDN = urlCDNWebInfo[0];
                    //比较并且比较版本
                    if (null == resNameWebCDN || resNameWebCDN.isEmpty()) {
                        return;
                    }

                    ResStruct curResWebCDN = curResMap.get(resNameWebCDN);

                    if (null != curResWebCDN) {
                        // Marks the resource current by copying the CDN version into the local
                        // one, then stores that value under its path so the next start sees it as
                        // up to date.
                        curResWebCDN.localVersion = curResWebCDN.cdnVersion;
                        curResMap.put(resNameWebCDN, curResWebCDN);

                        ContentValues cvWebCDN = new ContentValues();
                        cvWebCDN.put("curversion", curResWebCDN.localVersion);
                        cvWebCDN.put("filepath", resNameWebCDN);
                        //再更新本地数据库
                        controller.updateOrInsert("FileInfos", resNameWebCDN, cvWebCDN);
                    }
                    break;
                case DOWNLOAD_FILE_FINISHED:
                    String resNameFull = msg.obj.toString();
                    if (null == resNameFull || resNameFull.isEmpty()) {
                        return;
                    }
                    //比较并且比较版本
                    ResStruct curRes = curResMap.get(resNameFull);

                    if (null != curRes) {
                        int oldVersion = curRes.localVersion;
                        curRes.localVersion = curRes.cdnVersion;
                        curResMap.put(resNameFull, curRes);

                        ContentValues cv = new ContentValues();
                        cv.put("curversion", curRes.localVersion);
                        cv.put("filepath", resNameFull);

                        //再更新本地数据库
                        MyLogger.d("下载并更新数据库数据:" + resNameFull + " "
                                + oldVersion + " " + curRes.cdnVersion);
                        controller.updateOrInsert("FileInfos", resNameFull, cv);
                    }
                    break;
                case START_UP_ALL_DOWNLOADS:
                    startUpAllDownloads();
                    break;
                case PAUSE_ALL_DOWNLOADS:
                    pauseAllDownloads();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * One resource's state: localVersion is what is on the device, cdnVersion is what the CDN
     * manifest lists, and fMd5 is the 32-character hash from the manifest.
     */
    public static class ResStruct {
        public ResStruct(String resName, int localVersion, int cdnVerison,
                         String fMD5Info) {
            this.resName = resName;
            this.localVersion = localVersion;
            this.cdnVersion = cdnVerison;
            this.fMd5 = fMD5Info;
        }

        public String resName = null;
        public int localVersion = 0;
        public int cdnVersion = 0;
        public String fMd5 = "";
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * from each creating one.
     */
    public static MyResourceHelper getInstance() {
        if (s_instance == null) {
            synchronized (MyResourceHelper.class) {
                if (s_instance == null) {
                    s_instance = new MyResourceHelper();
                }
            }
        }
        return s_instance;
    }

    private boolean initCoreResourceIsInite = false;

    public static ZipResourceFile zrf = null;

    public synchronized void initCoreResource() {
        if (initCoreResourceIsInite)
            return;
        initCoreResourceIsInite = true;

        // The OBB package name is handed to the expansion-file support before anything reads from
        // the OBB.
        APKExpansionSupport.packName = InitConfig.getSetting("OBB_PACK_NAME");
        String strCoreRes = InitConfig
                .getSetting("GAME_LOCAL_CACHE");
        boolean isLocalCache = "1".equals(strCoreRes);

        // Without local caching (setting other than "1") there is nothing to copy, so the
        // controller is told setup is finished right away.
        if (!isLocalCache) {
            controller.initCoreResourceFinished();
            return;
        }

        MyLogger.i("开始初始化核心资源数据");
        // curResMap is filled by the controller first; the copy task then runs on a new cached
        // thread pool, so this method returns without waiting for it.
        controller.initCurResMap(curResMap);
        MyCpCoreResAsyncTask cpCoreResAsTask = new MyCpCoreResAsyncTask();
        cpCoreResAsTask.executeOnExecutor(Executors.newCachedThreadPool());
        initCoreResourceIsInite = true;

        MyLogger.i("开始初始化核心资源数据 -- 2");
    }


    /**
     * Checks only whether a file with this name exists in the core resource folder; any exception
     * while building the path counts as absent.
     */
    public static boolean isFileExistsByMd5(String resName) {
        try {
            String fName = ResPath.getCoreResourceFilePath(resName);
            File file = new File(fName);

            return file.exists();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Looks up the MIME type for the URL's extension and falls back to application/octet-stream
     * when the extension is unknown, e.g. res/a.png gives image/png.
     */
    public static String getMimeType(String url) {
        String type = "application/octet-stream";

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        type = myMime.getMimeTypeFromExtension(extension);
        if (type == null || type.isEmpty())
            type = "application/octet-stream";

        return type;
    }

    /**
     * @des 在线初始化cdn version.vs数据
     */
    public synchronized static void initCdnVersion(byte[] bufferSteam) {

        ResStruct s = null;
        // A null buffer means the manifest download failed: versions are marked invalid, but the
        // finished message is still posted so onVersionVsInited runs either way.
        if (null != bufferSteam) {
            MyLogger.i("开始格式化资源服务器version.vs文件");
            parseVersionVSFromString(bufferSteam, resVerMap, 1);
            s = resVerMap.get(ResPath.versionVsResName);
        } else {
            versionVsIsValid = false;
            MyLogger.i("VERSION_VS文件无效");
            updateHandler.sendEmptyMessage(DOWNLOAD_VERSION_VS_FINISHE);
            return;
        }

        // The manifest lists itself; its local entries take the CDN version, so it is not treated
        // as out of date.
        if (null != s) {
            ResStruct localObs = localResMap.get(ResPath.versionVsResName);
            if (null != localObs) {
                localObs.localVersion = s.cdnVersion;
                localResMap.put(ResPath.versionVsResName, localObs);
            }
            ResStruct cObs = curResMap.get(ResPath.versionVsResName);
            if (null != cObs) {
                cObs.localVersion = s.cdnVersion;
            }
        }


        // Merge step: each CDN entry replaces the curResMap entry of the same name but takes over
        // that entry's localVersion, so the result carries both versions; names only in curResMap
        // stay as they were.
        for (Map.Entry<String, ResStruct> entry : resVerMap.entrySet()) {
            String key = entry.getKey();
            ResStruct value = entry.getValue();
            //合并curResMap

            ResStruct s1 = curResMap.get(key);
            if (null != s1) {
                value.localVersion = s1.localVersion;
            }
            curResMap.put(key, value);
        }

        versionVsIsValid = true;
        MyLogger.i("VERSION_VS文件有效");
        updateHandler.sendEmptyMessage(DOWNLOAD_VERSION_VS_FINISHE);
    }

    /**
     * Starts downloads only when local caching is on and the CDN manifest parsed; the queue is
     * built on the first such call only.
     */
    public static void startUpAllDownloads() {

        String strCoreRes = InitConfig
                .getSetting("GAME_LOCAL_CACHE");
        boolean isLocalCache = "1".equals(strCoreRes);

        if (!isLocalCache) {
            return;
        }

        if (!versionVsIsValid) {
            return;
        }
        MyLogger.i("启动资源下载");
        //进行下载初始化
        if (!isDownloadQueueInited) {
            isDownloadQueueInited = true;
            initDownloadQueue();
        }
        MyDownloadManager.getInstance().startUpAllDownloads();
    }

    public static void pauseAllDownloads() {
        MyLogger.i("暂停资源下载");
        MyDownloadManager.getInstance().pauseAllDownloads();
    }

    /**
     * Repeats the curResMap merge, then drains mfList and queues each name whose CDN entry has
     * localVersion different from cdnVersion; local 3 against CDN 4 is queued, 4 against 4 is not.
     * Names with no CDN entry are skipped, and once drained, a second call queues nothing until
     * another parse.
     */
    public static void initDownloadQueue() {
        for (Map.Entry<String, ResStruct> entry : resVerMap.entrySet()) {
            String key = entry.getKey();
            ResStruct value = entry.getValue();
            //合并curResMap

            ResStruct s1 = curResMap.get(key);
            if (null != s1) {
                value.localVersion = s1.localVersion;
            }
            curResMap.put(key, value);
        }
        int count = 0;
        if (null != mfList) {
            if (mfList.size() > 0) {
                while (!mfList.isEmpty()) {
                    String resName = mfList.poll();

                    ResStruct cdnR = resVerMap.get(resName);
                    if (null != cdnR) {
                        //如果版本有新
                        if (cdnR.localVersion != cdnR.cdnVersion) {
                            count++;
                            MyDownloadManager.getInstance().pushRes2WaitingQueue(resName);
                        }
                    }
                }
                mfList = null;
            }
        }

        MyLogger.i("待下载的文件数量:" + count + " cdnResMapSize:" + resVerMap.size() + " localResMapSize:" + localResMap.size() + " curResMapSize:" + curResMap.size());
    }

    /**
     * Each notify method only posts a message; the work happens later on updateHandler's thread.
     */
    public static void notifyDowloadFileFailed(String resName) {
        updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FILE_FAILD, resName));
    }

    public static void notifyDowloadFileFinished(String fName) {
        updateHandler.sendMessage(updateHandler.obtainMessage(DOWNLOAD_FILE_FINISHED, fName));
    }

    public static void notifyWebDownloadFileFinished(String fName) {
        updateHandler.sendMessageDelayed(updateHandler.obtainMessage(WEB_DOWNLOAD_FILE_FINISHED, fName), 20);
    }

    /**
     * Fetches the URL synchronously, blocking the calling thread; an IOException or a null
     * response is reported through postError and returns null, which initCdnVersion treats as an
     * invalid manifest.
     */
    public static byte[] downloadVersionVSBlock(String resName) {
        Response okHttpResponse = null;
        try {
            okHttpResponse = MyHttpUtil.getInstance().getSyncResponse(resName);
        } catch (IOException e) {
            VelrarioSDK.ins().postError(
                    "initVersionVs", "downloadVersionVSBlock failed 0");
            return null;
        }
        if (okHttpResponse == null) {
            VelrarioSDK.ins().postError(
                    "initVersionVs", "okHttpResponse is null");

            return null;
        }

        InputStream iStream = okHttpResponse.body().byteStream();

        // The whole body is read into memory and a copy is saved in the resource folder under the
        // MD5 of the manifest name before the bytes are returned.
        String path = ResPath.getResourcePath();
        String fName = MyMD5Util.getStrMD5(ResPath.versionVsResName);

        byte[] bufferSteam = FileUtils.readInputSteam(iStream);
        MyLogger.i("下载完成,字符长度：" + bufferSteam.length);
        MyLogger.i("准备写入文件：" + path + "/" + fName);

        FileUtils.writeFile(path, fName, bufferSteam);

        return bufferSteam;
    }

    /**
     * 根据ASSETS文件的version.vs初始化本地资源数据
     */
    public static Map<String, ResStruct> parseVersionVSFromAssets() {
        // Parses the bundled manifest into localResMap in mode 0, which also fills coreResMap;
        // returns null if assets have no manifest.
        MyLogger.i("开始解析本地version.vs");
        MyMD5Util.getStrMD5(ResPath.versionVsResName);
        Activity act = VelrarioSDK.ins().getActivity();
        try {
            InputStream io = null;
            io = act
                    .getAssets()
                    .open(ResPath.versionVsResName);
            byte[] bufferSteam = FileUtils.readInputSteam(io);

            MyLogger.i("开始格式化核心资源version.vs. bufferSize:" + bufferSteam.length);
            return parseVersionVSFromString(bufferSteam, localResMap, 0);

        } catch (IOException e) {
            MyLogger.e("Assets中的versionVS不存在");
            return null;
        }
    }

    /**
     * @param mode 0,本地核心解析,  1 网络版本解析
     * @tag 初始化格式化
     */
    public static Map<String, ResStruct> parseVersionVSFromString(byte[] versionContent, Map<String, ResStruct> resMap, int mode) {
        // Reads the manifest as a run of records: one length byte then the name, one length byte
        // then the decimal version text, then exactly 32 bytes of MD5. For bytes
        // 3,'a','/','b',1,'5' plus 32 hash bytes, the record is name a/b with version 5, and next
        // moves 38 bytes. Length bytes are signed, so a value above 127 reads as negative and ends
        // the parse, as does a record running past the end; records already read are kept.
        int length = versionContent.length;
        if (length <= 0)
            return null;
        // The queue is replaced on every call, whatever the mode, so it holds names from the
        // latest parse only.
        mfList = new LinkedList<String>();
        int next = 0;

        String resName = "";
        String versionStr = "";
        String filemd5 = "";

        while (next < length) {
            int len = 0;
            len = versionContent[next++];
            if (len < 0 || len > length - next) {
                MyLogger.w("version.vs格式错误, offset:" + next);
                break;
            }
            resName = new String(versionContent, next, len);// UTF-8

            next = next + len;
            if (next >= length) {
                MyLogger.w("version.vs格式错误, offset:" + next);
                break;
            }
            len = versionContent[next++];
            if (len < 0 || len > length - next) {
                MyLogger.w("version.vs格式错误, offset:" + next);
                break;
            }
            versionStr = new String(versionContent, next, len);// UTF-8

            next = next + len;
            if (32 > length - next) {
                MyLogger.w("version.vs格式错误, offset:" + next);
                break;
            }
            filemd5 = new String(versionContent, next, 32);// UTF-8
            next += 32;

            // A version that is not a number skips only this record; next is already past it, so
            // parsing goes on with the following one.
            int resVersion;
            try {
                resVersion = Integer.parseInt(versionStr);
            } catch (NumberFormatException e) {
                MyLogger.w("version.vs版本号错误:" + resName);
                continue;
            }

            // An existing entry is updated in place, keeping versions set by earlier parses or
            // merges; a new one starts at 0 for both versions.
            ResStruct resStruct = resMap.get(resName);
            if (null == resStruct) {
                resStruct = new ResStruct(resName, 0, 0, filemd5);
            }

            // Mode 0 records local versions and the MD5-of-name lookup; any other mode records CDN
            // versions and queues the name for the download check.
            if (mode == 0) {
                String strMd5Name = MyMD5Util.getStrMD5(resName);

                resStruct.localVersion = resVersion;
                coreResMap.put(strMd5Name, resName);
            } else {
                resStruct.cdnVersion = resVersion;
                mfList.offer(resName);
            }
            resStruct.fMd5 = filemd5;
            resMap.put(resName, resStruct);
        }

        MyLogger.i("格式化version.vs完成");

        return resMap;
    }

    /**
     * @tag 获取返回的url文件后的版本号
     */
    public static String[] getPureResUrl(String httpUrl) {
        int httpPos = httpUrl.indexOf(VelrarioConfig.cdnUrl);
        String resName = httpUrl;
        String version = "0";
        if (httpPos > -1) {
            resName = httpUrl.substring(httpPos
                    + VelrarioConfig.cdnUrl.length());
        }

        int versionPos = resName.indexOf("?v=");

        int md5Pos = resName.indexOf("@");
        int suffixPos = resName.lastIndexOf(".");

        boolean bHasMd5 = false;
        if (md5Pos > -1 && suffixPos > md5Pos) {
            // contain md5 in the resName
            bHasMd5 = true;
        }

        boolean bHasVersion = false;
        if (versionPos > -1) {
            // contain version.
            bHasVersion = true;
        }

        if (bHasMd5) {
            version = resName.substring(md5Pos + 1, suffixPos);
            resName = resName.substring(0, md5Pos)
                    + resName.substring(suffixPos);
        } else if (bHasVersion) {
            version = resName.substring(versionPos + 3, resName.length());
            resName = resName.substring(0, versionPos);
        }

        String[] ret = new String[2];
        ret[0] = resName;
        ret[1] = version;
        return ret;
    }

    public static String getCDNResUrl(String resName) {
        if (null == resName || null == VelrarioConfig.cdnUrl) {
            return null;
        }

        return VelrarioConfig.cdnUrl + resName;

    }

    /**
     * @tag 获取带有版本号的资源名
     */
    public static String getResVersionName(String httpUrl) {
        String[] info = getPureResUrl(httpUrl);

        String ret = null;

        if (info.length > 1) {
            ret = info[0] + "?v=" + info[1];
        } else
            ret = info[0];

        return ret;
    }

    /**
     * @return boolean
     * @tag 判断是否需要从服务器上下载
     */
    public static boolean isResNeedDownload(String resName) {
        // No download is needed only when both maps have an entry, the CDN version is positive,
        // and the bundled version equals it: local 2 and CDN 2 gives false, local 2 and CDN 3
        // gives true. The local version compared comes from localResMap, not curResMap.
        ResStruct localR = localResMap.get(resName);
        ResStruct curR = curResMap.get(resName);

        if (curR == null) {
            return true;
        } else {
            // 如果不存在本地资源，则需要下载.
            if (localR == null) {
                return true;
            } else {
                // 如果cdn上的version.vs中的版本号小于等于0则需要下载
                if (curR.cdnVersion <= 0) {
                    return true;
                }
            }
        }
        // 如果服务器上的版本号与本地版本号不相等的时候需要下载更新
        return localR.localVersion != curR.cdnVersion;
    }

    /**
     * @tag 判断文件是否完整有效
     */
    public static boolean isFileValid(String resName, byte[] bResult) {
        // The manifest itself passes without a hash check.
        if (null != resName) {
            if (resName.indexOf(ResPath.versionVsResName) != -1) {
                return true;
            }
        }

        String fMd5 = MyMD5Util.getFileMD5(bResult);
        if (null == fMd5) {
            MyLogger.w("文件md5值为null ==" + resName);
            return false;
        }
        // A download is valid only when resVerMap has an entry with a non-empty MD5 equal to the
        // MD5 of the bytes; a missing entry or an empty hash counts as invalid.
        ResStruct resStruct = null;
        if (null != resVerMap) {
            resStruct = resVerMap.get(resName);
        }

        if (null != resStruct && !resStruct.fMd5.isEmpty()) {
            if (!resStruct.fMd5.equals(fMd5)) {
                MyLogger.d("isFileValid. false " + resName + " " + fMd5 + " " + resStruct.fMd5 + " " + bResult.length);
                return false;
            }
        } else {
            //检测不到的，都算非法。
            return false;
        }

        return true;
    }

    /**
     * @tag 获取本地的资源结构
     */
    public static ResStruct getLocalResStruct(String resName) {
        if (null != localResMap)
            return localResMap.get(resName);
        return null;
    }

    /**
     * @tag 获取assets中的资源名
     * @des 已经是整个名称【res/a】
     */
    public static String getCoreAssetsResName(String md5CoreResName) {
        // Reverse lookup in coreResMap, so it only finds names added by the assets parse; unknown
        // hashes give null.
        String ret = null;
        if (null != coreResMap) {
            ret = coreResMap.get(md5CoreResName);
        }
        return ret;
    }

    public static ZipResourceFile getObbZipFile() {
        // Opens the expansion zip once and caches it, with patch version 0 unless the patch OBB is
        // marked valid. When the main OBB is not valid, or opening throws, null is returned and
        // nothing is cached, so a later call tries again.
        if (zrf == null) {
            Activity activity = VelrarioSDK.ins().getActivity();
            try {
                if (VelrarioConfig.isMainObbValied) {
                    int patchVerSionInt = 0;
                    if (VelrarioConfig.isPatchObbValied) {
                        patchVerSionInt = VelrarioConfig.patchObbVer;
                    }
                    zrf = APKExpansionSupport.getAPKExpansionZipFile(activity, VelrarioConfig.mainObbVer, patchVerSionInt);
                }
            } catch (Exception e) {
                return null;
            }
        }

        return zrf;
    }


}
