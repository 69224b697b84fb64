package com.quameria.swiper.media;

import android.content.ContentProviderResult;
import android.webkit.MimeTypeMap;

import com.quameria.swiper.taskManager.IWriteCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * Helpers shared by Photo, Video and the erase tasks.
 */
public class MediaUtils {
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * 按日期倒序排列
     * Returns a copy ordered by key, largest first. The keys are yyyyMM or yyyyMMdd tags, so this
     * puts the newest month or day first.
     */
    public static Map<Integer, ArrayList<ImageItem>> sortMapByKey(Map<Integer, ArrayList<ImageItem>> map) {
        Map<Integer, ArrayList<ImageItem>> sortedMap = new TreeMap<>(Collections.reverseOrder());
        sortedMap.putAll(map);
        return sortedMap;
    }

    /**
     * MIME type from the file name's extension, or null when there is none or it is unknown.
     */
    public static String getMimeType(String path) {
        // Only the name is looked at, so a dot in a directory name is ignored.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The rows a batch of deletes removed, all operations together.
     */
    public static int deletedRows(ContentProviderResult[] results) {
        int count = 0;
        for (ContentProviderResult result : results) {
            count += result.count;
        }
        return count;
    }

    /**
     * 覆写文件
     * Overwrites each file in place with random bytes over its whole length, times passes. Every
     * write asks callback.checkWriteAble() first and the whole erase stops when it says no.
     * callback.currentIdx(i) follows each file, also for files that are missing or fail to open,
     * so the callers' counters still match the list size.
     */
    public static void eraseFile(List<File> files, int times, IWriteCallback callback) {
        byte[] buffer = new byte[BUFFER_SIZE];
        Random random = new Random();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (file.isFile()) {
                // "rw" keeps the length; each pass is synced so it reaches storage before the next.
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    long length = raf.length();
                    for (int t = 0; t < times; t++) {
                        raf.seek(0);
                        long written = 0;
                        while (written < length) {
                            if (!callback.checkWriteAble()) {
                                return;
                            }
                            int count = (int) Math.min(buffer.length, length - written);
                            random.nextBytes(buffer);
                            raf.write(buffer, 0, count);
                            written += count;
                        }
                        raf.getFD().sync();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            callback.currentIdx(i);
        }
    }
}
