/*
 * Reads video rows from the external MediaStore video table and turns them into month-keyed maps,
 * nested or flat JSON arrays, or File lists for callers, and deletes videos by id. Each query
 * method opens its own cursors instead of sharing one, so instances hold only the Context from the
 * constructor and methods can be called in any order. The JSON builders read name, size, duration,
 * MIME type and date columns. getVideoSet and getAllVideos can also look up a video's thumbnail
 * file and embed it as a base64 data URI. Deletion sends ContentProviderOperation batches to the
 * MediaStore authority, and delAllFile then clears movie directories on disk.
 */
package com.quameria.swiper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.swiper.utils.ImgUtil;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    private static final String TAG = Video.class.getSimpleName();
    /**
     * Supplies the ContentResolver for every instance query and the context that
     * Formatter.formatFileSize needs; the static methods take their own Context instead.
     */
    private Context context;
    /**
     * Its first six characters match YYYY_MM_FORMAT output, which lets getVideosMonthDaySet cut a
     * month key out of a day tag.
     */
    private static final String YYYY_MM_DD_FORMAT = "yyyyMMdd";
    private static final String YYYY_MM_FORMAT = "yyyyMM";

    public Video(Context c) {
        this.context = c;
    }

    /**
     * Groups videos by the year-month they were taken; items carry only id, dateTaken and
     * dateTakenTag. Rows arrive newest first and are appended, so each month's list stays in
     * descending DATE_TAKEN order, while the HashMap gives no order to the months. If the query
     * returns null or no rows, the map is empty.
     */
    public Map<Integer, ArrayList<ImageItem>> getVideosSourceMap() {
        Map<Integer, ArrayList<ImageItem>> itemMap = new HashMap<>();
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver contentResolver = this.context.getContentResolver();
        // Columns are read by position below, so index 0 must stay _id and index 1 DATE_TAKEN.
        Cursor mCursor = contentResolver.query(mVideoUri, new String[]{"_id", MediaStore.Video.Media.DATE_TAKEN}, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " desc");
        if (mCursor != null) {
            Log.i(TAG, "getVideos: count:" + mCursor.getCount());
            try {

                while (mCursor.moveToNext()) {

                    int id = mCursor.getInt(0);
                    long dateTaken = mCursor.getLong(1);

                    // DATE_TAKEN is epoch milliseconds; DateFormat renders it in local time as a
                    // four-digit year and two-digit month, and the parsed int compares in calendar
                    // order.
                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT, dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);


                    Log.i(TAG, "dateTaken:" + dateTaken + "  dateTag：" + dateTag + "   dateTagstr:" + dateTagStr);


                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    // The first video of a month creates its list; later videos of that month
                    // append to it.
                    if (itemMap.get(dateTag) == null) {
                        itemMap.put(dateTag, new ArrayList<>());
                    }
                    itemMap.get(dateTag).add(item);

                }
            } catch (Exception e) {
                // Any failure while reading rows ends the loop, but the months collected so far
                // are still returned.
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        Log.i(TAG, "getVideos: itemMap:" + itemMap.toString());
        return itemMap;
    }


    /**
     * Builds a two-level JSON tree: an array of month objects {time: yyyyMM int, days: [...]},
     * where each day is {time: yyyyMMdd int, images: [item JSON]}. Rows are first grouped by
     * month, then each month's items are regrouped by full day tag.
     */
    public JSONArray getVideosMonthDaySet() {
        //得到每天有视频的集合

        JSONArray videos = new JSONArray();

        Map<Integer, ArrayList<ImageItem>> itemMap = new HashMap<>();
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        ContentResolver contentResolver = this.context.getContentResolver();
        // The reads below use positions 0 to 6, so this projection order must match them.
        Cursor mCursor = contentResolver.query(mVideoUri, new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DURATION}, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " desc");
        if (mCursor != null) {
            Log.i(TAG, "getVideos: count:" + mCursor.getCount());
            try {

                while (mCursor.moveToNext()) {

                    int id = mCursor.getInt(0);
                    String path = mCursor.getString(1);
                    String name = mCursor.getString(2);
                    long size = mCursor.getLong(3);
                    long dateTaken = mCursor.getLong(4);
                    String type = mCursor.getString(5);
                    int duration = mCursor.getInt(6);

                    // dateTakenTag keeps all eight digits; taking characters 0 to 6 of it gives
                    // the same month key that getVideosSourceMap builds with YYYY_MM_FORMAT.
                    String dateTagStr = DateFormat.format(YYYY_MM_DD_FORMAT, dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr.substring(0, 6));

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    // The readable size string is computed once here and travels with the item.
                    item.showSize = Formatter.formatFileSize(this.context, size);
                    item.name = name;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;
                    item.type = type;
                    item.duration = duration;
                    if (itemMap.get(dateTag) == null) {
                        itemMap.put(dateTag, new ArrayList<>());
                    }
                    itemMap.get(dateTag).add(item);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        //sort itemsMap
        itemMap = MediaUtils.sortMapByKey(itemMap);

        // A JSONException from any put stops the remaining months; months already added stay in
        // the returned array.
        try {

            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : itemMap.entrySet()) {

                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());

                JSONArray dayArr = new JSONArray();

                ArrayList<ImageItem> monthImageItems = entry.getValue();

                Map<Integer, ArrayList<ImageItem>> dayImageMap = new HashMap<>();
                for (int j = 0; j < monthImageItems.size(); j++) {
                    ImageItem imageItem = monthImageItems.get(j);

                    // Eight digits stay far below Integer.MAX_VALUE (2147483647), so this parse
                    // cannot overflow.
                    Integer dayTag = Integer.parseInt(imageItem.dateTakenTag);
                    if (dayImageMap.get(dayTag) == null) {
                        dayImageMap.put(dayTag, new ArrayList<>());
                    }
                    dayImageMap.get(dayTag).add(imageItem);
                }

                //sort dayImageMap
                dayImageMap = MediaUtils.sortMapByKey(dayImageMap);
                // The order of day objects follows the map that MediaUtils.sortMapByKey returns;
                // within a day, items keep their descending DATE_TAKEN order.
                for (Map.Entry<Integer, ArrayList<ImageItem>> oneDayentry : dayImageMap.entrySet()) {
                    JSONObject oneDay = new JSONObject();
                    JSONArray oneDayImages = new JSONArray();
                    ArrayList<ImageItem> dayimageItems = oneDayentry.getValue();
                    for (int j = 0; j < dayimageItems.size(); j++) {
                        ImageItem dayImageItem = dayimageItems.get(j);

                        oneDayImages.put(dayImageItem.getJsonObj());
                    }
                    // The day object stores the numeric day tag, while the month object below
                    // stores the six-digit month key.
                    oneDay.put("time", oneDayentry.getKey());
                    oneDay.put("images", oneDayImages);
                    dayArr.put(oneDay);
                }

                JSONObject monthObj = new JSONObject();
                monthObj.put("time", entry.getKey());
                monthObj.put("days", dayArr);
                videos.put(monthObj);

                Log.i(TAG, "initVideoSet: dayArr:" + dayArr.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "getVideos: videos:" + videos.toString());
        return videos;
    }

    //获取start和end时间见的视频
    public JSONArray getVideoSet(long startDate, long endDate, boolean showPic) {
        // Returns one flat JSON object per video taken in the range, newest first; the thumb key
        // is attempted only when showPic is true.
        Log.i(TAG, "getVideoSet: startDate:" + startDate + "  endDate:" + endDate + "  showPic:" + showPic);

        String thumbPath = "";
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;// 外部存储
        ContentResolver cr = this.context.getContentResolver();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATE_TAKEN};

        // Both bounds are inclusive: with startDate 1000 and endDate 2000, videos taken at exactly
        // 1000 or 2000 match. Values are bound as strings through selectionArgs rather than
        // concatenated into the SQL.
        String selection = MediaStore.Video.Media.DATE_TAKEN + ">=? AND ?>=" +
                MediaStore.Video.Media.DATE_TAKEN;
        String[] selectionArgs = new String[]{"" + startDate, "" + endDate};

        Cursor mCursor = cr.query(videoUri, projection, selection, selectionArgs, MediaStore.Video.Media.DATE_TAKEN + " desc");
        JSONArray videos = new JSONArray();
        if (mCursor != null) {
            // a JSON error stops the scan; the cursor is closed in every case
            try {
                while (mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    // Columns here are found by name, so the projection order does not affect
                    // these reads.
                    int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));

                    int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));

                    long taken = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                    String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    String type = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));


                    if (showPic) {

                        // The returned bitmap is discarded; the call can make the provider create
                        // the thumbnail, which the query below then finds.
                        MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(),
                                id, MediaStore.Video.Thumbnails.MICRO_KIND, null);


                        String[] thumbProjection = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                        // Looks up thumbnail rows for this video by VIDEO_ID, using a separate
                        // cursor that is closed before decoding.
                        Cursor thumbCursor = this.context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                thumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{id + thumbPath}, null);
                        String base64Thumb = null;
                        String thumbFilePath = thumbPath;
                        // If several thumbnail rows match, the path from the last one is kept.
                        while (thumbCursor.moveToNext()) {
                            thumbFilePath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        }
                        thumbCursor.close();
                        if (thumbFilePath != null && !TextUtils.isEmpty(thumbFilePath)) {
                            try {
                                File thumbImg = new File(thumbFilePath);
                                Log.i(TAG, "getAllVideos: thumbImg:" + thumbImg);
                                Uri uri = Uri.fromFile(thumbImg);
                                // Decodes the thumbnail file through the resolver via a file Uri;
                                // an IOException is caught below, so the video is still listed,
                                // only without a thumb.
                                Bitmap thumbBmp = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri);

                                if (thumbBmp != null) {
                                    // The data URI prefix lets the string be used directly as an
                                    // image source; the bitmap is recycled after encoding and must
                                    // not be touched again.
                                    base64Thumb = "data:image/png;base64," + ImgUtil.compressBitmapToBase64(thumbBmp, 50, 100, 100);
                                    thumbBmp.recycle();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }


                        // org.json's put with a null value removes the key, so a video with no
                        // thumbnail has no thumb entry at all.
                        info.put("thumb", base64Thumb);
                    }
                    // These fields are written for every video whether or not showPic is set.
                    info.put("id", id);
                    info.put("duration", duration);
                    info.put("path", path);
                    info.put("size", size);
                    info.put("showSize", Formatter.formatFileSize(this.context, size));
                    info.put("name", name);
                    info.put("type", type);
                    info.put("taken", taken);
                    videos.put(info);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        Log.i(TAG, "getAllVideos: " + videos.toString());
        return videos;
    }

    //获取全部的视频
    public JSONArray getAllVideos() {

        String thumbPath = "";
        JSONArray videos = new JSONArray();
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;// 外部存储
        // Ordering uses DATE_MODIFIED, and DATE_TAKEN and MIME_TYPE are not selected, so these
        // objects have no taken or type keys.
        String projection[] = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED};

        // No selection: every external video row is returned, most recently modified first.
        Cursor mCursor = this.context.getContentResolver().query(videoUri, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (mCursor != null) {
            // a JSON error stops the scan; the cursor is closed in every case
            try {
                while (mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    int id = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    int duration = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                    long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    // Unlike getVideoSet, every video goes through the thumbnail step here, which
                    // costs a provider call, a query and a bitmap decode per row.
                    MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(),
                            id, MediaStore.Video.Thumbnails.MICRO_KIND, null);


                    String[] thumbProjection = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
                    Cursor thumbCursor = this.context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            thumbProjection, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{id + thumbPath}, null);
                    String base64Thumb = null;
                    String thumbFilePath = thumbPath;
                    while (thumbCursor.moveToNext()) {
                        thumbFilePath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                    }
                    thumbCursor.close();
                    if (thumbFilePath != null && !TextUtils.isEmpty(thumbFilePath)) {
                        try {
                            File thumbImg = new File(thumbFilePath);
                            Log.i(TAG, "getAllVideos: thumbImg:" + thumbImg);
                            Uri uri = Uri.fromFile(thumbImg);
                            Bitmap thumbBmp = MediaStore.Images.Media.getBitmap(this.context.getContentResolver(), uri);

                            if (thumbBmp != null) {
                                base64Thumb = "data:image/png;base64," + ImgUtil.compressBitmapToBase64(thumbBmp, 50, 100, 100);
                                thumbBmp.recycle();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }


                    info.put("id", id);
                    info.put("duration", duration);
                    // A null base64Thumb removes the key, as in getVideoSet.
                    info.put("thumb", base64Thumb);
                    info.put("path", path);
                    info.put("size", size);
                    info.put("showSize", Formatter.formatFileSize(this.context, size));
                    info.put("name", name);
                    videos.put(info);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        Log.i(TAG, "getAllVideos: " + videos.toString());
        return videos;
    }


    /**
     * Counts external video rows by opening a cursor on _ID alone; the result is 0 when the query
     * returns null.
     */
    public int getTotalCount() {
        int retVal = 0;

        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor mCursor = this.context.getContentResolver().query(mVideoUri,
                new String[]{MediaStore.Video.Media._ID},
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        if (mCursor != null) {
            retVal = mCursor.getCount();
            mCursor.close();
        }
        return retVal;

    }

    /**
     * Static, so it uses the supplied Context; it returns the ids of all external videos, most
     * recently modified first.
     */
    public static JSONArray getAllSimpleFiles(Context context) {
        JSONArray fileList = new JSONArray();
        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor mCursor = context.getContentResolver().query(mVideoUri,
                new String[]{MediaStore.Video.Media._ID},
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");

        if (mCursor != null) {
            // moveToFirst returns false on an empty cursor, which leaves the array empty.
            if (mCursor.moveToFirst()) {
                do {
                    // Column 0 is _ID read as a string, so entries are ids such as "42" rather
                    // than file paths.
                    String data = mCursor.getString(0);

                    fileList.put(data);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return fileList;

    }

    /**
     * fileIdStr must be non-null and holds ids joined by colons, e.g. "12:34", which runs two
     * queries. Files come back in input order; ids with no row are skipped and repeated ids give
     * repeated entries.
     */
    public static List<File> getFiles(Context context, String fileIdStr) {
        List<File> fileList = new ArrayList<File>();
        String[] fileIds = fileIdStr.split(":");
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Video.Media.DATA};


        for (int i = 0; i < fileIds.length; i++) {
            Cursor mCursor = mContentResolver.query(uri, projection, MediaStore.Video.Media._ID + " =? ", new String[]{fileIds[i]}, null);
            if (mCursor != null && mCursor.moveToFirst()) {

                // Images.Media.DATA and Video.Media.DATA both come from MediaColumns.DATA, so this
                // finds the projected column.
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (null != data) {
                    try {
                        File fileTemp = new File(data);

                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The cursor is closed even when it had no row for this id.
            if (mCursor != null) {
                mCursor.close();
            }
        }


        return fileList;
    }

    // 获取全部视频
    public static List<File> getAllFiles(Context context) {
        // Gives a File for each video row with a non-null path, in the provider's default order
        // since no sort is passed.
        List<File> fileList = new ArrayList<File>();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Video.Media.DATA};

        Cursor mCursor = mContentResolver.query(uri, projection, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            do {
                String data = mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA));
                // Rows without a path are skipped, so the list can be shorter than the row count.
                if (null != data) {
                    try {
                        File fileTemp = new File(data);

                        fileList.add(fileTemp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
        // For input "5:7", two delete operations are built, one per id.
        String[] files = filePath.split(":");
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();


        // A repeated id yields a second operation that matches no row, adding nothing to the
        // deleted count.
        for (String file : files) {
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                    .withSelection(MediaStore.Video.Media._ID + " =? ", new String[]{file}).build();
            operationList.add(contentProviderOperation);
        }
        try {
            // The operations are applied in list order in one applyBatch call; any exception it
            // raises is turned into false below.
            ContentProviderResult[] results = this.context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            // True when the batch deleted at least one row.
            return MediaUtils.deletedRows(results) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Deletes every external video row in one batch, then clears movie directories on disk and
     * recreates the standard movies directory.
     */
    public void delAllFile() {
        ContentResolver mContentResolver = this.context.getContentResolver();

        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Only ids are needed to build one delete operation per row.
        Cursor cursor = mContentResolver.query(uri, new String[]{MediaStore.Video.Media._ID}, null, null, null);
        Log.i(TAG, "delAllFile: length:" + cursor.getCount());
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        try {
            // The batch is sent only when at least one row exists; with no videos, nothing is
            // applied.
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(uri)
                            .withSelection(MediaStore.Video.Media._ID + " =? ", new String[]{id}).build();
                    operationList.add(contentProviderOperation);
                } while (cursor.moveToNext());
                mContentResolver.applyBatch(MediaStore.AUTHORITY,
                        operationList);
            }


        } catch (Exception e) {
            // A failed query read or batch is logged and swallowed; the directory cleanup below
            // runs either way.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }


        // Environment.DIRECTORY_MOVIES is the standard directory name "Movies", not an absolute
        // path; StorageUtil decides how it is resolved.
        StorageUtil.deleteDir(Environment.DIRECTORY_MOVIES);
        // A second, fixed absolute directory is removed as well.
        StorageUtil.delFile(new File("/storage/emulated/0/Samsung/Movies"));
        String moviesPath = StorageUtil.getSdcardFilePath(Environment.DIRECTORY_MOVIES);
        File moviesDir = new File(moviesPath);
        // mkdir creates only the last path level and returns false if the parent is missing; the
        // result is not checked.
        if (!moviesDir.exists()) {
            moviesDir.mkdir();
        }
    }
}
