/*
 * Sits between a network stream and its reader, copying every byte read into an in-memory buffer.
 * At the end of the stream it checks the whole body and, when it is valid, writes it to the save
 * folder under the MD5 of the versioned resource name and reports the finished download. load must
 * be called before any read, since in is null until then.
 */
package com.velrario.jxsdk.utils;

import com.velrario.jxsdk.res.MyResourceHelper;
import com.velrario.jxsdk.res.ResPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * WebView读取网络资源的流: 边读边记录, 读完且MD5有效时保存到save目录, 下次从本地加载
 */
public class OkHttpInputStream extends InputStream {
    private InputStream in;
    private String resName;
    private String url;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private boolean isEnd = false;

    public void load(InputStream in, String resName, String url) {
        this.in = in;
        this.resName = resName;
        this.url = url;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b < 0) {
            onEnd();
        } else {
            buffer.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n < 0) {
            onEnd();
        } else {
            buffer.write(b, off, n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private void onEnd() {
        // A reader may hit the end of the stream more than once, and this flag makes the save
        // happen only once.
        if (isEnd) {
            return;
        }
        isEnd = true;
        byte[] data = buffer.toByteArray();
        if (resName != null && MyResourceHelper.isFileValid(resName, data)) {
            String fName = MyMD5Util.getStrMD5(MyResourceHelper.getResVersionName(url));
            FileUtils.writeFile(ResPath.getSaveFolderPath(), fName, data);
            MyResourceHelper.notifyWebDownloadFileFinished(url);
            MyLogger.v("网络资源已保存 :" + resName);
        }
    }
}
