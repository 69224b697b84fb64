package com.quameria.swiper.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Files under external storage; the PC reads the task files from its swiper/ folder.
 */
public class StorageUtil {

    private static final String LOCAL_DIR = "swiper/";

    public static String getSdcardFilePath(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath).getPath();
    }

    public static File getLocalFile(String name) {
        return new File(getSdcardFilePath(LOCAL_DIR + name));
    }

    /**
     * Writes text to swiper/name under external storage, replacing what was there.
     */
    public static void saveToLocal(Context context, String name, String text) {
        File file = getLocalFile(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(text.getBytes("utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return total bytes and free bytes of external storage
     */
    public static List<Long> readSDCard() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        List<Long> sizes = new ArrayList<>();
        sizes.add(statFs.getTotalBytes());
        sizes.add(statFs.getAvailableBytes());
        return sizes;
    }

    public static Long getSDFreeSpace() {
        return readSDCard().get(1);
    }

    /**
     * Deletes a file, or a folder with all in it.
     */
    public static void delFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delFile(child);
            }
        }
        file.delete();
    }

    public static void deleteDir(String relativePath) {
        delFile(new File(getSdcardFilePath(relativePath)));
    }
}
