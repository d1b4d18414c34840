package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 以zip读取的OBB文件; 后加入的(patch)覆盖先加入的(main)中的同名条目
 */
public class ZipResourceFile {
    private final ArrayList<ZipFile> zipFiles = new ArrayList<ZipFile>();

    void addPatchFile(File file) throws IOException {
        zipFiles.add(new ZipFile(file));
    }

    /**
     * 条目不存在时返回null
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            ZipFile zip = zipFiles.get(i);
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) {
                return zip.getInputStream(entry);
            }
        }
        return null;
    }
}
