/*
 * Helpers for raw file work: deleting a directory tree bottom-up, closing streams without
 * throwing, reading or writing a RandomAccessFile at an absolute offset, and appending one file's
 * bytes onto the end of another. The read and write helpers seek only when the file pointer is not
 * already at the requested offset, so back-to-back calls at consecutive offsets skip the seek.
 * Files opened by callers stay open unless passed to close.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件处理工具类
 */

public class FileUtils {

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param dir 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteFile(File dir) {
        // Depth-first: a directory can only be deleted once it is empty, so children go first. The
        // first child that fails stops the walk and returns false, which can leave the tree partly
        // deleted.
        if (dir.isDirectory()) {
            //递规的方式删除文件夹
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();//目录此时为空，可以删除
    }

    /**
     * 关闭流
     *
     * @param closeable 需要关闭的流
     */
    public static void close(Closeable closeable) {
        // Null is ignored, so callers can close in a finally block even if opening failed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从某个文件的某个点读内容
     * @param randomAccessFile 文件对象
     * @param buffer 接收数据的对象
     * @param offset 某个点
     * @return 读取到的字节数
     */
    public static int read(RandomAccessFile randomAccessFile, byte[] buffer, long offset) {
        try {
            // An offset past the end returns 0. An offset equal to the length still reads, and
            // RandomAccessFile.read then returns -1 for end of file.
            if (randomAccessFile.length() - offset < 0) {
                return 0;
            }
            if (randomAccessFile.getFilePointer() != offset) {
                randomAccessFile.seek(offset);
            }
            // Reads at most buffer.length bytes and may return fewer; the pointer ends just after
            // the bytes read.
            return randomAccessFile.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 往某个文件的某个点写内容
     * @param randomAccessFile 文件对象
     * @param buffer 需要写入的数据
     * @param offset 起始点
     * @param size 内容大小
     */
    public static void write(RandomAccessFile randomAccessFile, byte[] buffer, long offset, int size) throws IOException {
        // Only the first size bytes of buffer are written, starting at offset. IO errors reach the
        // caller, unlike in read.
        if (randomAccessFile.getFilePointer() != offset) {
            randomAccessFile.seek(offset);
        }
        randomAccessFile.write(buffer, 0, size);
    }

    /**
     * 合并两个文件的内容
     * @param randomAccessFile 文件对象
     * @param file 要合并的文件
     */
    public static void merge(RandomAccessFile randomAccessFile, File file) throws IOException {
        FileInputStream fis = null;
        try {
            // Always appends at the current end of the target, whatever the pointer was, and
            // leaves the pointer at the new end.
            long filePointer = randomAccessFile.getFilePointer();
            long length = randomAccessFile.length();
            if (filePointer != length) {
                randomAccessFile.seek(length);
            }

            fis = new FileInputStream(file);
            // Copies in 4 KB chunks, writing only the count actually read each time.
            byte[] buffer = new byte[1024 * 4];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, count);
            }
        } finally {
            // Only the input stream is closed here; the RandomAccessFile belongs to the caller.
            close(fis);
        }
    }

}
