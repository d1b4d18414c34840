/*
 * Helpers for local storage on Android: creating folders and files, reading and writing bytes or
 * text, copying from assets or between paths, zipping, unzipping an asset, pruning a folder and
 * measuring its size. Most methods catch their own exceptions, log them, and return null or stop
 * early; zipFiles is the one that lets IOException reach the caller. createFile builds on
 * createDoc, and writeFile and writeFileByString build on createFile. copyFileFolder lists
 * relative paths with getSubFiles, makes each destination folder with createDoc, then copies file
 * by file with copyOneFile, passing each finished destination to the caller's JxFileReadHandler.
 */
package com.velrario.jxsdk.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.StatFs;

import com.velrario.jxsdk.VelrarioSDK;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Creates missing ancestors by recursing on the parent first, then the directory itself. For
     * "/a/b/c" with only "/a" present, /a/b is made before c. The mkdir result is not checked, so
     * a File is returned even if creation failed. A path with no parent makes getParentFile()
     * null, and the resulting exception returns null.
     */
    public static File createDoc(String path) {
        File createDoc=null;
        try {
            createDoc = new File(path);
            if(!createDoc.getParentFile().exists()){
                createDoc(createDoc.getParentFile().getPath());
            }
            if(!createDoc.exists()){
                createDoc.mkdir();
            }
            return  createDoc;
        }catch (Exception e){
            MyLogger.e("创建失败"+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An existing path is returned as it is, even when it is a directory. Otherwise the parent
     * folders come from createDoc and an empty file is created. Any exception, such as a path with
     * no parent, gives null.
     */
    public static File createFile(String path) {
        File createFile=null;
        try {
            createFile = new File(path);
            if(createFile.exists()){
                return createFile;
            }{
                // Reached only when the path does not exist, because the branch above returns.
                File createFileDoc=createFile.getParentFile();
                if(!createFileDoc.exists()){
                    createDoc(createFileDoc.getPath());
                }
                createFile.createNewFile();
                return createFile;
            }
        }catch (Exception e){
            MyLogger.w("创建文件失败:" +e.getMessage());
            return null;
        }
    }


    /**
     * Null entries are skipped. The first IOException ends the loop, so later entries stay open.
     * The finally block clears only the varargs array; for a call like close(a, b) that array is
     * made by the call, so the caller's variables keep their references.
     */
    public static void close(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (null != closeable)
                    closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            for (int i = 0; i < closeables.length; i++) {
                closeables[i] = null;
            }
        }
    }

    /**
     * Returns the whole file content, or null if the file cannot be opened or read.
     */
    public static byte[] readFile(String fileName){
        int bytes = 0;
        byte[] buffer = new byte[1024];
        InputStream fis = null;
        ByteArrayOutputStream os  = null;
        try {
            fis = new FileInputStream(fileName);
            os = new ByteArrayOutputStream();
            // read() returns -1 at end of stream. Each chunk is copied into the growing output
            // stream using only the bytes actually read.
            while (-1 != (bytes = fis.read(buffer))) {
                os.write(buffer, 0, bytes);
            }
            os.flush();
            buffer = os.toByteArray();
        } catch (Exception e) {
            // Any exception ends up here, including read errors on a file that exists, and the
            // result becomes null.
            MyLogger.i("找不到文件："+fileName);
            buffer = null;
        }finally{
            close(fis,os);
        }
        return buffer;
    }

    /**
     * The progress string is "copied/total", where total is in.available(), e.g. "4096/10240".
     * onComplete(toPath) runs after the finally block, only when the copy succeeded.
     */
    public static void copyOneFileFromAsset(Context context, String fromFileName,String toPath,final JxFileReadHandler handler){
        MyLogger.i("复制ast文件"+fromFileName+"到"+toPath);
        AssetManager mgr = context.getResources().getAssets();
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            MyLogger.i("准备打开文件"+fromFileName);
            in = mgr.open(fromFileName);
            MyLogger.i("准备创建写入文件"+toPath);
            // If createFile fails it returns null, the FileOutputStream constructor then throws,
            // and the catch below ends the copy without a callback.
            File toFile = createFile(toPath);

            fos = new FileOutputStream(toFile);//创建文件并获得输出流
            int count = in.available();
            byte[] buf = new byte[1024*4];
            int hasRead = 0;
            int actCount = 0;
            while((hasRead=in.read(buf))!=-1){
                fos.write(buf,0,hasRead);//将文件输出到指定目录
                actCount += hasRead;
                if(handler!=null){
                    handler.onProgress(actCount+"/"+count);
                }

            }
            fos.flush();
        } catch (Exception e) {
            MyLogger.e("复制文件报错1:"+e.getMessage()+" & "+ e.getLocalizedMessage());
            // Returning from the catch still runs the finally block, but it skips onComplete, so
            // on failure the handler hears nothing.
            return;
        }finally {
            close(in,fos);
        }
        if(handler!=null){
            handler.onComplete(toPath);
        }
    }

    /**
     * No directories are created here, so the parent of toPath must already exist.
     * onComplete(toPath) is called only after a successful copy.
     */
    public static void copyOneFile(String fromPath, String toPath,final JxFileReadHandler handler){
        FileInputStream in = null;
        FileOutputStream fos = null;
        try {
            in = new FileInputStream(fromPath);
            // Opening the destination truncates any existing file, so the copy overwrites it.
            fos = new FileOutputStream(toPath);
            byte[] buf = new byte[1024*4];
            int hasRead;
            while((hasRead=in.read(buf))!=-1){
                fos.write(buf,0,hasRead);
            }
            fos.flush();
        } catch (Exception e) {
            MyLogger.e("复制文件报错2"+e.getMessage());
            return;
        }finally {
            close(in,fos);
        }
        if(handler!=null){
            handler.onComplete(toPath);
        }
    }


    /**
     * Collects the paths of all regular files under dirPath, relative to it and prefixed with
     * subPath. For example, a/b/c.txt with subPath "" gives "b/c.txt". Empty directories add
     * nothing. A null list starts a new one. dirPath must be a listable directory, or list() gives
     * null and the loop throws.
     */
    public static ArrayList<String> getSubFiles(File dirPath, ArrayList<String> list, String subPath) {
        list = list==null?new ArrayList<String>():list;
        for (String fileName: dirPath.list()) {
            File file = new File(dirPath, fileName);
            if (file.isDirectory()) {
                // The same list is passed down, so entries from every depth land in one list; the
                // prefix grows by one folder name per level.
                getSubFiles(file,list,subPath+file.getName()+File.separator);
            }else{
                list.add(subPath+file.getName());
            }
        }
        return list;
    }

    /**
     * Copies each file to the same relative path under toMainPath, creating its folders. handler
     * must be non-null: it receives each copied destination path through onProgress.
     */
    public static void copyFileFolder(Context context, String fromMainPath, String toMainPath,final JxFileReadHandler handler){
        // The full list of relative paths is gathered before any copying starts.
        ArrayList<String> subFiles = new ArrayList<>();
        File fromMainFile = new File(fromMainPath);
        getSubFiles(fromMainFile,subFiles,"");
        File toMainFile = new File(toMainPath);
        for (final String subFilePath : subFiles) {
            String fromPath = fromMainFile.getPath()+File.separator+subFilePath;
            String toPath = toMainFile.getPath()+File.separator+subFilePath;
            // copyOneFile creates no folders, so each destination's parent is made here first.
            createDoc(new File(toPath).getParent());
            copyOneFile(fromPath, toPath, new JxFileReadHandler() {
                @Override
                public void onProgress(String s) {
                }
                @Override
                public void onComplete(Object s) {
                    // copyOneFile calls onComplete only after a successful copy, so files that
                    // fail are not reported to the caller.
                    handler.onProgress(toPath);
                }
            });

        }
    }


    public static void writeFileByString(String filepath,String str,Boolean append){
        File file = createFile(filepath);
        FileWriter fileWriter = null;
        try {
            // append true adds to the end of an existing file, false replaces its contents. A null
            // file from createFile makes this throw, and the catch logs it.
            fileWriter = new FileWriter(file,append);
            fileWriter.write(str);
            fileWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
            MyLogger.e("写入LOG报错:"+e.getMessage());
        } finally {
            close(fileWriter);
        }
    }

    /**
     * Always overwrites the file.
     */
    public static void writeFileByString(String filepath,String str){
        writeFileByString(filepath,str,false);
    }


    /**
     * Reads until end of stream in 4096-byte chunks. The stream is not closed here, so the caller
     * still owns it.
     */
    public static byte[] readInputSteam(InputStream instream) {
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {
            buffer = new byte[4096];
            int len = 0;
            while ((len = instream.read(buffer)) != -1) {
                outSteam.write(buffer, 0, len);
            }
            outSteam.flush();
            return outSteam.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer;
    }


    /**
     * Free space on the file system that holds the app's private files directory, in bytes:
     * available blocks times block size. For example, 1000 blocks of 4096 bytes give 4,096,000.
     * This is an instance method, so it needs a FileUtils object.
     */
    public boolean isPrivateStorageAvailable(Context context, long spaceSize) {
        File root = context.getFilesDir();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSizeLong();
        long blockCount = sf.getAvailableBlocksLong();
        long availableSize = blockCount*blockSize;
        return availableSize >= spaceSize; // Enough space
    }


    public static void writeFile(String path,String fileName,byte[] data){
        FileOutputStream fos = null;
        // The folder is made first so that createFile can place the file in it. The file is
        // overwritten when it already exists.
        createDoc(path);
        File file = createFile(path+"/"+fileName);
        try {
            fos = new FileOutputStream(file);
            fos.write(data,0,data.length);
            fos.flush();
        }catch (Exception e){
            MyLogger.e(e.toString());
            MyLogger.i("写入文件失败："+fileName+"/"+fileName);
        } finally {
            if(fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    MyLogger.e(e.toString());
                }
            }
        }
    }

    /**
     * Each input is stored at the archive root under its bare file name, so a second input with the
     * same name throws a ZipException. Exceptions propagate to the caller.
     */
    public static void zipFiles(String zipFileString, String[] inputFilesStrings) throws IOException {
        FileOutputStream destinationFileOutputStream = new FileOutputStream(zipFileString);
        ZipOutputStream zipOutputStream = new ZipOutputStream(destinationFileOutputStream);

        for (String nowFileString : inputFilesStrings) {
            File nowFile=new File(nowFileString);
            FileInputStream sourceFileInputStream = new FileInputStream(nowFile);
            zipOutputStream.putNextEntry(new ZipEntry(nowFile.getName()));
            byte[] bufferForReadingSourceFile= new byte[1024];
            int bytesRead;
            while ((bytesRead= sourceFileInputStream.read(bufferForReadingSourceFile)) >=0){
                //把读出的字节全部写入
                zipOutputStream.write(bufferForReadingSourceFile,0,bytesRead);
            }
            //把文件关闭，不关闭无法进行下一个文件的zip操作
            zipOutputStream.closeEntry();
            sourceFileInputStream.close();
        }
        // Closing the ZipOutputStream writes the archive's central directory, which the zip needs
        // in order to be readable.
        zipOutputStream.close();
        destinationFileOutputStream.close();
    }


    /**
     * 解压assets的zip压缩文件到指定目录
     * @param assetName 压缩文件名
     * @param outputDirectory 输出目录
     * @param isReWrite 是否覆盖
     */
    public static void unZip(String assetName, String outputDirectory, boolean isReWrite) {
        // Entry names are appended to outputDirectory as given. When isReWrite is false, existing
        // files and directories are left as they are. Any exception is logged and ends the
        // extraction.
        ZipInputStream zipInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // 创建解压目标目录
            File file = new File(outputDirectory);
            // 如果目标目录不存在，则创建
            if (!file.exists()) {
                file.mkdirs();
            }
            // 打开压缩文件
            InputStream inputStream = VelrarioSDK.ins().base.context.getAssets().open(assetName);
            zipInputStream = new ZipInputStream(inputStream);
            // 读取一个进入点
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // 使用1Mbuffer
            byte[] buffer = new byte[1024 * 1024];
            // 解压时字节计数
            int count = 0;
            // 如果进入点为空说明已经遍历完所有压缩包中文件和目录
            while (zipEntry != null) {
                // 如果是一个目录
                if (zipEntry.isDirectory()) {
                    file = new File(outputDirectory + File.separator + zipEntry.getName());
                    // 文件需要覆盖或者是文件不存在
                    if (isReWrite || !file.exists()) {
                        file.mkdir();
                    }
                } else {
                    file = new File(outputDirectory + File.separator + zipEntry.getName());
                    // 文件需要覆盖或者文件不存在，则解压文件
                    if (isReWrite || !file.exists()) {
                        // A file entry can come before, or without, an entry for its folder, so
                        // its parent folders are made here.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        fileOutputStream = new FileOutputStream(file);
                        // On a ZipInputStream, read returns -1 at the end of the current entry, so
                        // this loop copies exactly one entry.
                        while ((count = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                        // Each entry gets its own output stream, closed here. The field left over
                        // from the last entry is closed again in finally.
                        fileOutputStream.close();
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.close();
        }catch (Exception e){
            MyLogger.e("解压失败:" + assetName + " " + e);
        }finally {
            close(fileOutputStream, zipInputStream);
        }
    }

    /**
     * 清除文件夹中多余的文件
     * @param fileOrDirectory 要清理的文件夹
     * @param fillCount 保留的文件数量
     * */
    public static void clearFolder(File fileOrDirectory,int fillCount) {
        // Deletes the first length minus fillCount entries in the order listFiles returns, which
        // Java does not guarantee. With 10 entries and fillCount 3, indices 0 to 6 are deleted. A
        // non-empty subfolder fails to delete and stays. A missing or unreadable folder gives null
        // and nothing happens.
        File[] files = fileOrDirectory.listFiles();
        if(files!=null&&files.length>fillCount){
            for(int i=0;i<files.length-fillCount;i++){
                files[i].delete();
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it. Returns false when something stays.
     */
    public static boolean deleteAll(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            // Children go first so that each folder is empty by the time it is deleted. For a
            // plain file, listFiles is null and only the file itself is deleted.
            for (File f : files) deleteAll(f);
        }
        // True when the delete worked or the path was already gone.
        return file.delete() || !file.exists();
    }

    /**
     * 获取文件夹大小
     * @param dir 文件夹
     * @return 文件夹内所有文件的字节数
     */
    public static long getDirSize(File dir) {
        long dirSize = 0;
        try {
            // Subfolders are summed recursively. If the folder cannot be listed, files is null,
            // the exception is caught, and the sum so far is returned; for the top folder that sum
            // is 0.
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                dirSize += files[i].isDirectory() ? getDirSize(files[i]) : files[i].length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirSize;
    }

}
