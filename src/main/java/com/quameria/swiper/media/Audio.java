package com.quameria.swiper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists and deletes audio in MediaStore's external audio collection, the counterpart of Photo and
 * Video for the erase tasks.
 */
public class Audio {
    private static final String TAG = Audio.class.getSimpleName();
    private Context context;

    public Audio(Context context) {
        this.context = context;
    }

    /**
     * Ids are colon-separated and each one is queried on its own. The result follows input order.
     * Unknown ids and rows with no DATA are skipped.
     */
    public static List<File> getFiles(Context context, String fileIdStr) {
        List<File> fileList = new ArrayList<File>();
        String[] fileIds = fileIdStr.split(":");
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Audio.Media.DATA};

        for (int i = 0; i < fileIds.length; i++) {
            Cursor mCursor = mContentResolver.query(uri, projection, MediaStore.Audio.Media._ID + " =? ", new String[]{fileIds[i]}, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                if (null != data) {
                    fileList.add(new File(data));
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return fileList;
    }

    // 获取全部音频
    public static List<File> getAllFiles(Context context) {
        List<File> fileList = new ArrayList<File>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Audio.Media.DATA};

        Cursor mCursor = mContentResolver.query(uri, projection, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                if (null != data) {
                    fileList.add(new File(data));
                }
            } while (mCursor.moveToNext());
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return fileList;
    }

    /**
     * The argument is a colon-separated list of media ids, deleted in one batch. True means at
     * least one row was removed. Any provider error gives false.
     */
    public boolean deleteFile(String filePath) {
        String[] files = filePath.split(":");
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        for (String file : files) {
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                    .withSelection(MediaStore.Audio.Media._ID + " =? ", new String[]{file}).build();
            operationList.add(contentProviderOperation);
        }
        try {
            ContentProviderResult[] results = this.context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            return MediaUtils.deletedRows(results) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every audio row in one batch, then clears the music directory and recreates it.
     */
    public void delAllFile() {
        ContentResolver mContentResolver = this.context.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = mContentResolver.query(uri, new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (cursor != null) {
            Log.i(TAG, "delAllFile: length:" + cursor.getCount());
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String id = cursor.getString(0);
                        ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                                .withSelection(MediaStore.Audio.Media._ID + " =? ", new String[]{id}).build();
                        operationList.add(contentProviderOperation);
                    } while (cursor.moveToNext());
                    mContentResolver.applyBatch(MediaStore.AUTHORITY, operationList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        //删除文件夹和文件夹里面的文件
        StorageUtil.deleteDir(Environment.DIRECTORY_MUSIC);
        StorageUtil.delFile(new File("/storage/emulated/0/Samsung/Music"));
        String musicPath = StorageUtil.getSdcardFilePath(Environment.DIRECTORY_MUSIC);
        File musicDir = new File(musicPath);
        if (!musicDir.exists()) {
            musicDir.mkdir();
        }
    }
}
