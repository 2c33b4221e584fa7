/*
 * Caches video bytes on disk as part files, one directory per video, and records each video and
 * each part's start and end offsets through VideoDbHelper. checkCache() reconciles all directories
 * with the database and totals mCacheSize. open() loads one video's valid parts. read() and
 * getAvailableSize() find the part that contains a position and read from its file. write()
 * extends the part whose end equals the position, or starts a new part. When appended data reaches
 * the next part, the two parts merge. trimToSize() evicts the eldest videos. Each side keeps one
 * open read handle and one open write handle, reused while positions stay inside or at the end of
 * that part, and close() persists and releases them.
 */
package com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview;

import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.FileUtils;
import com.ximalaya.ting.android.mountains.flutter.plugins.view.videoview.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 本地缓存
 */
public class DiskCacheManager {
    private static final String TAG = DiskCacheManager.class.getName();
    //本地缓存的最大数据量
    private final long MAX_CACHE_SIZE = VideoDataSource.getInstance().getConfig().maxDiskCacheSize;

    private Video mVideo;
    private File mCacheDir;

    private String mUrl;
    private long mVideoSize;
    private List<VideoPart> mVideoPartList;

    private VideoPart mReadVideoPart;
    private RandomAccessFile mReadFile;
    private VideoPart mWriteVideoPart;
    private RandomAccessFile mWriteFile;
    /**
     * Total bytes on disk across all videos; starts at 0, is summed only by checkCache(), grows
     * with each write and shrinks on eviction.
     */
    private long mCacheSize;

    /**
     * 检查缓存,初始化缓存的大小,标识上次读取的视频和位置
     */
    public void checkCache() {
        // Reconciles the whole cache root with the database and rebuilds mCacheSize.
        File cacheDir = VideoDataSource.getInstance().getCacheDir();//缓存路径
        File[] files = cacheDir.listFiles();//缓存路径里面的文件
        // listFiles returns null when the directory is missing or unreadable; every video row is
        // then dropped.
        if (files == null) {
            VideoDbHelper.getInstance().deleteAllVideo();
            return;
        }

        List<Video> videoList = VideoDbHelper.getInstance().queryAllVideo();//全部的视频
        if (videoList == null || videoList.size() == 0) {
            for (File file : files) {
                FileUtils.deleteFile(file);
            }
            return;
        }

        // Loose files are deleted. A directory is kept only if a video row has the same cacheDir
        // name. Each matched video is removed from videoList, so the rows still left after the
        // loop have no directory.
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else {
                File[] partFiles = file.listFiles();

                Video video = findVideo(videoList, file.getName());
                if (video == null) {
                    FileUtils.deleteFile(file);
                } else {
                    videoList.remove(video);
                    if (partFiles == null) {
                        file.delete();
                        VideoDbHelper.getInstance().deleteVideo(video.getId());
                    } else {
                        for (File partFile : partFiles) {
                            // Only the bytes of kept part files count toward mCacheSize.
                            mCacheSize += partFile.length();
                        }
                    }
                }
            }
        }

        // Video rows whose directory no longer exists are removed.
        for (Video video : videoList) {
            VideoDbHelper.getInstance().deleteVideo(video.getId());
        }
    }

    private Video findVideo(List<Video> videoList, String cacheDir) {
        for (Video video : videoList) {
            if (TextUtils.equals(video.getCacheDir(), cacheDir)) {
                return video;
            }
        }
        return null;
    }

    //url 打开了，要播放它
    public synchronized void open(String url) {
        mUrl = Utils.trimParam(url);//网址利用?分隔之前的字符串
        // If no row exists, mVideo stays null and write() creates the video on its first call.
        mVideo = VideoDbHelper.getInstance().queryVideoByUrl(mUrl);//根据地址查找本地缓存
        if (mVideo != null) {
            mVideoSize = mVideo.getSize();
            mVideo.setLastUseTime(System.currentTimeMillis());//最后一次播放的时间
            VideoDbHelper.getInstance().update(mVideo);
            checkCache(mVideo);
        }
    }

    /**
     * 为视频做准备
     * 1、命名好
     * 2、文件有没有缺失
     */
    private void checkCache(Video video) {
        // The directory is created if missing, so later reads and writes can open files inside it.
        mCacheDir = new File(VideoDataSource.getInstance().getCacheDir(), video.getCacheDir());//新建一个缓存文件
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }

        File[] files = mCacheDir.listFiles();//打开缓存文件
        if (files == null) {
            VideoDbHelper.getInstance().deleteAllVideoPart(video.getId());
            return;
        }

        List<VideoPart> videoPartList = VideoDbHelper.getInstance().queryAllVideoPart(video.getId());//查询缓存
        // With no part rows, the files on disk cannot be trusted, so they are deleted and
        // mVideoPartList is left as close() set it.
        if (videoPartList == null || videoPartList.size() == 0) {
            for (File file : files) {
                file.delete();
            }
            return;
        }

        mVideoPartList = new ArrayList<>();
        for (File file : files) {//将缓存文件的每一分片取出来
            VideoPart part = findVideoPart(videoPartList, file.getName());//缓存文件的命名和db里面的一致
            // A part survives only if its file length equals end minus start; a part spanning 0 to
            // 1000 needs a 1000-byte file.
            if (part != null && file.length() == (part.getEnd() - part.getStart())) {
                mVideoPartList.add(part);
            } else {
                file.delete();
            }
        }

        // Part rows with no matching valid file are then deleted from the database.
        videoPartList.removeAll(mVideoPartList);

        for (VideoPart part : videoPartList) {
            VideoDbHelper.getInstance().deleteVideoPart(part.getId());
        }
    }

    //找到缓存文件的集合中是否有 本地缓存集合中对应的，如果有返回本地缓存分片实例
    private VideoPart findVideoPart(List<VideoPart> videoPartList, String cacheName) {
        for (VideoPart part : videoPartList) {
            if (TextUtils.equals(part.getCacheName(), cacheName)) {
                return part;
            }
        }
        return null;
    }

    //获取视频的真实大小
    public long getVideoSize() {
        return mVideoSize;
    }

    //从服务端返回
    public void setVideoSize(long size) {
        mVideoSize = size;
    }

    //可读字节流的大小
    public long getAvailableSize(long position) {
        // Returns how many bytes can be read without a break, starting at position, from the
        // single part that contains it.
        if (mVideoPartList == null) return 0;
        // The previous read handle is persisted and closed first, because this method opens a new
        // one.
        if (mReadVideoPart != null) {
            VideoDbHelper.getInstance().update(mReadVideoPart);
            FileUtils.close(mReadFile);
            mReadVideoPart = null;
            mReadFile = null;
        }
        VideoPart part;
        File file;
        long length;
        Iterator<VideoPart> iterator = mVideoPartList.iterator();
        while (iterator.hasNext()) {
            part = iterator.next();
            if (part.contains(position)) {//这个视频分片包含了position

                //文件长度是否正确
                file = new File(mCacheDir, part.getCacheName());
                length = part.getEnd() - part.getStart();
                // A part whose file is missing or the wrong length is dropped. The loop breaks
                // right away because the list was just modified under the iterator.
                if (!file.exists() || file.length() != length) {
                    mVideoPartList.remove(part);
                    VideoDbHelper.getInstance().deleteVideoPart(part.getId());
                    break;
                }

                mReadVideoPart = part;
                try {
                    // The opened file stays in mReadFile so that read() can reuse it.
                    mReadFile = new RandomAccessFile(file, "rw");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return 0;
                }
                // Example: part from 1000 to 3000 and position 1500 gives 2000 - 500 = 1500 bytes.
                return Math.max(0, length - (position - mReadVideoPart.getStart()));
            }
        }

        return 0;
    }

    //读
    public int read(byte[] buffer, long position) {
        if (mReadVideoPart != null) {
            // Fast path: the open part still covers the position, so the file offset is position
            // minus part start (1500 in a part starting at 1000 reads from offset 500).
            if (mReadVideoPart.contains(position)) {
                return FileUtils.read(mReadFile, buffer, position - mReadVideoPart.getStart());
            } else {
                VideoDbHelper.getInstance().update(mReadVideoPart);
                FileUtils.close(mReadFile);
                mReadVideoPart = null;
                mReadFile = null;
            }
        }

        //找到包含position的分片
        if (mVideoPartList != null) {
            VideoPart part;
            Iterator<VideoPart> iterator = mVideoPartList.iterator();
            while (iterator.hasNext()) {
                part = iterator.next();
                if (part.contains(position)) {
                    mReadVideoPart = part;
                    break;
                }
            }
        }

        // 0 means no cached part covers this position.
        if (mReadVideoPart == null) {//没有包含的分片
            return 0;
        }

        // 如果文件不存在或者文件字节不对(不连续？)
        File file = new File(mCacheDir, mReadVideoPart.getCacheName());
        long length = mReadVideoPart.getEnd() - mReadVideoPart.getStart();
        // The same length check as checkCache(Video); a bad part is removed from both the list and
        // the database.
        if (!file.exists() || file.length() != length) {//删除当前的分片
            mVideoPartList.remove(mReadVideoPart);
            VideoDbHelper.getInstance().deleteVideoPart(mReadVideoPart.getId());
            mReadVideoPart = null;
            return 0;
        }
        //读
        try {
            mReadFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return FileUtils.read(mReadFile, buffer, position - mReadVideoPart.getStart());
    }

    //写
    public void write(byte[] buffer, long position, int length) {
        try {
            // First write for an unknown URL creates the video row with the current mVideoSize, so
            // setVideoSize should be called before it, and creates its directory.
            if (mVideo == null) {//视频的真实大小、缓存的路径
                mVideo = new Video();
                mVideo.setSize(mVideoSize);
                mVideo.setUrl(mUrl);
                mVideo.setCacheDir(Utils.getCacheDirName(mUrl));
                VideoDbHelper.getInstance().insert(mVideo);

                mCacheDir = new File(VideoDataSource.getInstance().getCacheDir(), mVideo.getCacheDir());
                if (!mCacheDir.exists()) mCacheDir.mkdirs();
            }

            if (mWriteVideoPart != null) {
                // Contiguous append: data starting exactly at the current part's end goes into the
                // already open file.
                if (position == mWriteVideoPart.getEnd()) {
                    writeInternal(mWriteVideoPart, mWriteFile, buffer, position - mWriteVideoPart.getStart(), length);
                    return;
                } else {
                    VideoDbHelper.getInstance().update(mWriteVideoPart);
                    FileUtils.close(mWriteFile);
                    mWriteVideoPart = null;
                    mWriteFile = null;
                }
            }

            if (mVideoPartList != null) {
                VideoPart part;
                Iterator<VideoPart> iterator = mVideoPartList.iterator();
                while (iterator.hasNext()) {
                    part = iterator.next();
                    // With parts 0 to 500, a write at 500 extends that part. A write at 200 is
                    // already cached and is skipped.
                    if (position == part.getEnd()) {
                        mWriteVideoPart = part;
                        break;
                    } else if (position >= part.getStart() && position < part.getEnd()) {
                        Log.e(TAG, "write error, redundant data");
                        return;
                    }
                }
            }

            // No adjacent part exists, so an empty part is created with start equal to end at the
            // position.
            if (mWriteVideoPart == null) {
                mWriteVideoPart = new VideoPart();
                mWriteVideoPart.setVideoId(mVideo.getId());
                mWriteVideoPart.setStart(position);
                mWriteVideoPart.setEnd(position);

                if (mVideoPartList == null) mVideoPartList = new ArrayList<>();
                mVideoPartList.add(mWriteVideoPart);

                VideoDbHelper.getInstance().insert(mWriteVideoPart);
            }

            File file = new File(mCacheDir, mWriteVideoPart.getCacheName());
            if (!file.exists()) file.createNewFile();
            mWriteFile = new RandomAccessFile(file, "rw");

            writeInternal(mWriteVideoPart, mWriteFile, buffer, position - mWriteVideoPart.getStart(), length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param videoPart  当前的视频分片
     * @param raf        当前的缓存文件
     * @param data
     * @param position
     * @param length
     * @throws IOException
     */
    private void writeInternal(VideoPart videoPart, RandomAccessFile raf, byte[] data, long position, int length) throws IOException {
        // Counts only bytes newly written: when a merge happens, the merged file's bytes were
        // already in mCacheSize.
        int writtenLength = mergeInternal(videoPart, raf, data, position, length);
        if (videoPart.getEnd() == mVideoSize) {
            FileUtils.close(raf);
        }
        mCacheSize += writtenLength;
        trimToSize(videoPart);
    }

    /**
     * 文件分片合并
     *
     * @param videoPart  当前的视频分片
     * @param raf        当前的缓存文件
     * @param data
     * @param position
     * @param length
     * @return
     */
    private int mergeInternal(VideoPart videoPart, RandomAccessFile raf, byte[] data, long position, int length) throws IOException {
        // end is where this part would stop if all length bytes were appended; position is the
        // offset inside the part file.
        long end = videoPart.getEnd() + length;

        VideoPart part;
        File file;
        int appendLength;
        Iterator<VideoPart> iterator = mVideoPartList.iterator();
        while (iterator.hasNext()) {
            part = iterator.next();
            // The appended data would run into another part, so only the gap is written and that
            // part's file is appended after it. Example: current part 0 to 1000, length 500, so
            // end is 1500; next part 1200 to 3000 gives appendLength 200, and the new end is 1000
            // + 200 + 1800 = 3000.
            if (part.getStart() <= end && end < part.getEnd()) {
                file = new File(mCacheDir, part.getCacheName());
                if (file.exists()) {
                    appendLength = length - (int) (end - part.getStart());
                    FileUtils.write(raf, data, position, appendLength);
                    FileUtils.merge(raf, file);

                    //更新分片
                    videoPart.setEnd(videoPart.getEnd() + appendLength + file.length());
                    VideoDbHelper.getInstance().update(videoPart);

                    file.delete();

                    mVideoPartList.remove(part);
                    VideoDbHelper.getInstance().deleteVideoPart(part.getId());

                    // Returning right after remove() means the iterator is not advanced again
                    // after the list changed.
                    return appendLength;
                } else {
                    // The next part's file is gone, so its row is dropped and the full data is
                    // appended normally; break avoids iterating the modified list.
                    mVideoPartList.remove(part);
                    VideoDbHelper.getInstance().deleteVideoPart(part.getId());
                    break;
                }
            }
        }

        FileUtils.write(raf, data, position, length);
        videoPart.setEnd(videoPart.getEnd() + length);
        VideoDbHelper.getInstance().update(videoPart);
        return length;
    }

    /**
     * 設置本地緩存的大小
     *
     * @param videoPart
     */
    private void trimToSize(VideoPart videoPart) {
        // Evicts whole videos, eldest first, until under the limit. It stops if the eldest video
        // is the one being written, so the cache can stay above the limit.
        while (mCacheSize > MAX_CACHE_SIZE) {
            Video video = VideoDbHelper.getInstance().queryEldestVideo();
            if (video.getId() == videoPart.getVideoId()) {
                return;
            }

            File dir = new File(VideoDataSource.getInstance().getCacheDir(), video.getCacheDir());
            if (dir.exists()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Each file's length is subtracted before the file is deleted.
                        mCacheSize -= file.length();
                        file.delete();
                    }
                }
                dir.delete();
            }
            // The row is deleted even when the directory is missing, so the next query returns a
            // different video.
            VideoDbHelper.getInstance().deleteVideo(video.getId());
        }
    }

    /**
     * 关闭
     */
    public synchronized void close() {
        // Persists the video and both open parts and closes their files. mVideoPartList is
        // cleared, so the next open() must rebuild it.
        if (mVideo != null) {
            VideoDbHelper.getInstance().update(mVideo);
            mVideo = null;
        }

        if (mReadVideoPart != null) {
            VideoDbHelper.getInstance().update(mReadVideoPart);
            FileUtils.close(mReadFile);
            mReadVideoPart = null;
            mReadFile = null;
        }

        if (mWriteVideoPart != null) {
            VideoDbHelper.getInstance().update(mWriteVideoPart);
            FileUtils.close(mWriteFile);
            mWriteVideoPart = null;
            mWriteFile = null;
        }

        mVideoPartList = null;
    }
}
