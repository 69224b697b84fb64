/*
 * Reads the device's external image collection through MediaStore and hands it to callers in
 * several shapes: a month-keyed map of ImageItem, JSON grouped by month and then by week or day, a
 * flat JSON list (optionally limited to a date range, with Base64 thumbnails), a count, lists of
 * File or IDs, and batch deletes. Each instance method opens its own cursor through the
 * constructor's Context and closes it before returning, so no state is shared between calls except
 * that Context. The grouping methods key months as yyyyMM integers and order them with
 * MediaUtils.sortMapByKey. Week ranges come from DateUtil, and thumbnails come from ImgUtil or the
 * local two-pass decoder.
 */
package com.quameria.swiper.media;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;

import com.quameria.swiper.utils.DateUtil;
import com.quameria.swiper.utils.ImgUtil;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a Context; every query goes to MediaStore.Images.Media.EXTERNAL_CONTENT_URI again, so
 * results are never cached and each call reflects the gallery as it is at that moment.
 */
public class Photo {
    private static final String TAG = Photo.class.getSimpleName();

    /**
     * DateFormat pattern giving six digits such as "202103", which Integer.parseInt turns into the
     * month key 202103 used by every grouping method.
     */
    private static final String YYYY_MM_FORMAT = "yyyyMM";
    /**
     * Appends the day to the month pattern, giving eight digits such as "20210315"; its first six
     * characters are exactly the month key, so month and day tags always agree.
     */
    private static final String YYYY_MM_DD_FORMAT = YYYY_MM_FORMAT + "dd";

    /**
     * Supplies the ContentResolver to every instance method and is also passed to
     * Formatter.formatFileSize; the static methods take their own Context instead.
     */
    private Context context;


    /**
     * The Context is stored as given without a check; if it is null, every instance method fails
     * at its first getContentResolver call.
     */
    public Photo(Context context) {
        this.context = context;
    }

    /**
     * 初始化数据
     * 图片 ImageItem 按月份分组
     */
    public Map<Integer, ArrayList<ImageItem>> getPhotosSourceMap() {
        // Maps a month key to that month's photos; as a HashMap it has no key order, so callers
        // that need months in sequence must sort it, as the JSON builders do.
        Map<Integer, ArrayList<ImageItem>> itemMap = new HashMap<>();

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        String[] projection = {MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN};
        // Sorting by DATE_TAKEN descending fills each month's list newest first, because rows are
        // only ever appended in cursor order.
        Cursor mCursor = mContentResolver.query(mImageUri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " desc");

        // query can return null, in which case the empty map is returned.
        if (mCursor != null) {
            Log.i(TAG, "getPhotos: count:" + mCursor.getCount());
            // 读取图片
            try {
                while (mCursor.moveToNext()) {
                    // Columns are read by position, so indices 0 and 1 must stay in step with the
                    // projection order _ID, DATE_TAKEN.
                    int id = mCursor.getInt(0);
                    long dateTaken = mCursor.getLong(1);
                    Log.i(TAG, "dateTaken:" + dateTaken);
                    // DateFormat.format uses the device's default time zone, so the month a photo
                    // lands in depends on that zone; a DATE_TAKEN in March 2021 gives "202103" and
                    // key 202103.
                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT, dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);//取itemMap的key

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    // The first photo of a month creates its list, and later photos of the same
                    // month reuse it.
                    if (null == itemMap.get(dateTag)) {
                        itemMap.put(dateTag, new ArrayList<ImageItem>());
                    }
                    itemMap.get(dateTag).add(item);
                }
            } catch (Exception e) {
                // Any failure while reading ends the loop, but the rows already grouped are still
                // returned.
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        Log.i(TAG, "getPhotos: itemMap:" + itemMap.toString());
        return itemMap;
    }

    /**
     * 初始化数据
     * 图片经过 ImageItem 转化成JSONObject
     * 计算每个月的图片，按周分组，按日期倒序排列
     */
    public JSONArray getPhotosMonthWeekSet() {
        // Each element is {"time": yyyyMM integer, "weeks": [{"time": week begin in millis,
        // "images": [ImageItem JSON, ...]}, ...]}.
        JSONArray photos = new JSONArray();
        Map<Integer, ArrayList<ImageItem>> itemMap = new HashMap<>();
        // 通过MediaStore
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        // The five columns are read by index 0 to 4 below, so this order and the
        // getInt/getString/getLong calls must change together.
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN};
        // 查询所有图片
        Cursor mCursor = mContentResolver.query(mImageUri, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " desc");
        // With a null cursor itemMap stays empty, and the method returns an empty array.
        if (mCursor != null) {
            Log.i(TAG, "getPhotos: count:" + mCursor.getCount());
            // 读取图片
            try {
                while (mCursor.moveToNext()) {
                    int id = mCursor.getInt(0);// Images.Media._ID
                    String path = mCursor.getString(1);// Images.Media.DATA
                    String name = mCursor.getString(2);// Images.Media.DISPLAY_NAME
                    int size = mCursor.getInt(3);// Images.Media.SIZE
                    long dateTaken = mCursor.getLong(4);// Images.Media.DATE_TAKEN
                    Log.i(TAG, "dateTaken:" + dateTaken);
                    String dateTagStr = DateFormat.format(YYYY_MM_FORMAT, dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr);//取itemMap的key

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    item.name = name;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    if (null == itemMap.get(dateTag)) {
                        itemMap.put(dateTag, new ArrayList<ImageItem>());
                    }
                    itemMap.get(dateTag).add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        // Months appear in the iteration order of the map returned by sortMapByKey, since the
        // HashMap itself has no order.
        Map<Integer, ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(itemMap);

        try {
            // 迭代key-value并分组,第一层,即月份
            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : rmap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", value = " + entry.getValue());
                JSONArray weekArr = new JSONArray();// 用于保存各个段的数据
                ArrayList<ImageItem> items = entry.getValue();
                long endTime;
                long startTime;
                // Because each list is newest first, index 0 holds the newest photo and the last
                // index holds the oldest. With a single photo the oldest bound is set one
                // millisecond earlier instead; for example, dateTaken 1000 gives startTime 1000
                // and endTime 999.
                if (items.size() == 1) {
                    startTime = items.get(0).dateTaken;
                    endTime = startTime - 1;
                } else {
                    startTime = items.get(0).dateTaken;// 开始时间戳
                    endTime = items.get(items.size() - 1).dateTaken;// 结束时间戳
                }
                // 分段统计出每1周的起始时间到结束时间
                List<Long> beginDateList = new ArrayList<Long>();
                List<Long> endDateList = new ArrayList<Long>();
                // The oldest time is passed first and the newest second. DateUtil fills the two
                // lists in parallel with one begin and one end per week, and the loop below pairs
                // them by index.
                DateUtil.getIntervalTimeByWeek(endTime, startTime, beginDateList, endDateList);
                // 分段列出开始时间和结束时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The loop count comes from endDateList, so beginDateList must hold at least as
                // many entries.
                for (int cnt = 0; cnt < endDateList.size(); cnt++) {
                    Long beginL = beginDateList.get(cnt);
                    Long endL = endDateList.get(cnt);
                    String beginS = sdf.format(new Date(beginL));
                    String endS = sdf.format(new Date(endL));
                    System.out.println("第" + cnt + "段时间区间:" + beginS + "-------" + endS);

                    JSONObject week = new JSONObject();
                    JSONArray images = new JSONArray();
                    // The whole month is rescanned for each week, so the cost is weeks times
                    // photos. Both bounds are inclusive, and a photo is added to every week whose
                    // range contains its time.
                    for (int i = 0; i < items.size(); i++) {
                        ImageItem item = items.get(i);
                        // 取某个月某个星期开始时间和结束时间的数据
                        if (item.dateTaken >= beginL && item.dateTaken <= endL) {
                            images.put(item.getJsonObj());
                        }
                    }
                    // A week with no matching photos still gets an entry, with an empty images
                    // array.
                    week.put("time", beginL);
                    week.put("images", images);
                    weekArr.put(week);
                }
                JSONObject months = new JSONObject();
                // This time is the yyyyMM integer such as 202103, not milliseconds as in the week
                // entries.
                months.put("time", entry.getKey());
                months.put("weeks", weekArr);
                photos.put(months);
                Log.i(TAG, "initPhotoSet: weekArr:" + weekArr.toString());

            }
        } catch (JSONException e) {
            // A JSONException abandons the remaining months, while months already put stay in the
            // result.
            e.printStackTrace();
        }
        Log.i(TAG, "getPhotos: photos:" + photos.toString());
        return photos;
    }

    /**
     * Builds {"time": yyyyMM, "days": [{"time": yyyyMMdd, "images": [...]}]} per month by grouping
     * twice: first by month while reading the cursor, then by day within each month using the tag
     * stored on each item.
     */
    public JSONArray getPhotosMonthDaySet() {

        JSONArray photos = new JSONArray();
        // Maps a month key to that month's photos; the split into days happens later from each
        // item's eight-digit dateTakenTag.
        Map<Integer, ArrayList<ImageItem>> itemMap = new HashMap<>();

        // 通过MediaStore
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN};
        Cursor mCursor = mContentResolver.query(mImageUri, projection, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " desc");

        if (mCursor != null) {
            // 读取图片
            try {
                while (mCursor.moveToNext()) {
                    int id = mCursor.getInt(0);// Images.Media._ID
                    Log.i(TAG, "getPhotosMonthDaySet: id:" + id);
                    String path = mCursor.getString(1);// Images.Media.DATA
                    String name = mCursor.getString(2);// Images.Media.DISPLAY_NAME
                    int size = mCursor.getInt(3);// Images.Media.SIZE
                    long dateTaken = mCursor.getLong(4);// Images.Media.DATE_TAKEN
                    // For example, "20210315" is stored whole in dateTakenTag for the day
                    // grouping, while substring(0,6) gives "202103" and month key 202103.
                    String dateTagStr = DateFormat.format(YYYY_MM_DD_FORMAT, dateTaken).toString();
                    Integer dateTag = Integer.parseInt(dateTagStr.substring(0,6));//取itemMap的key

                    ImageItem item = new ImageItem();
                    item.dateTaken = dateTaken;
                    item.path = path;
                    item.size = size;
                    item.name = name;
                    item.dateTakenTag = dateTagStr;
                    item.id = id;

                    if (null == itemMap.get(dateTag)) {
                        itemMap.put(dateTag, new ArrayList<ImageItem>());
                    }
                    itemMap.get(dateTag).add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        // Months are ordered the same way as in the week grouping.
        Map<Integer, ArrayList<ImageItem>> rmap = MediaUtils.sortMapByKey(itemMap);

        try {
            // 迭代key-value并分组,第一层,即月份
            for (Map.Entry<Integer, ArrayList<ImageItem>> entry : rmap.entrySet()) {
                System.out.println("key = " + entry.getKey() + ", size = " + entry.getValue().size());
                JSONArray dayArr = new JSONArray();//用于保存各个段的数据
                ArrayList<ImageItem> monthImageItems = entry.getValue();
                // Maps a day key to that day's photos, rebuilt fresh for each month.
                Map<Integer, ArrayList<ImageItem>> dayImageMap = new HashMap<>();
                //对于 JSONArray monthImages 还需按日期分一次组
                for (int i = 0; i < monthImageItems.size(); i++) {
                    ImageItem item = monthImageItems.get(i);
                    // For example, "20210315" parses to 20210315, well within int range. Items are
                    // appended in month-list order, so each day stays newest first.
                    Integer dayTag = Integer.parseInt(item.dateTakenTag);//取dayImageMap的key
                    if (null == dayImageMap.get(dayTag)) {
                        dayImageMap.put(dayTag, new ArrayList<ImageItem>());
                    }
                    dayImageMap.get(dayTag).add(item);
                }

                //同一月内 以天为分组排序
                Map<Integer, ArrayList<ImageItem>> dayImageMapOrder = MediaUtils.sortMapByKey(dayImageMap);
                // Days follow sortMapByKey's order, and only days that have photos get an entry,
                // unlike the week grouping, which keeps empty weeks.
                for (Map.Entry<Integer, ArrayList<ImageItem>> oneDayentry : dayImageMapOrder.entrySet()) {
                    JSONArray oneDayImages = new JSONArray();//单日所有照片
                    JSONObject oneDay = new JSONObject();
                    //对于每一天中的照片
                    ArrayList<ImageItem> dayimageItems = oneDayentry.getValue();
                    for (int i = 0; i < dayimageItems.size(); i++) {
                        ImageItem dayImageItem = dayimageItems.get(i);
                        JSONObject jsonObj = dayImageItem.getJsonObj();
                        oneDayImages.put(jsonObj);
                    }
                    // The day time is the yyyyMMdd integer, for example 20210315.
                    oneDay.put("time", oneDayentry.getKey());//单日所有照片的日期
                    oneDay.put("images", oneDayImages);
                    dayArr.put(oneDay);
                }

                JSONObject months = new JSONObject();
                months.put("time", entry.getKey());
                months.put("days", dayArr);
                photos.put(months);
            }
        } catch (JSONException e) {
            // A JSONException stops the remaining months; months already added are returned.
            e.printStackTrace();
        }
        return photos;
    }

    /**
     * 初始化数据, 未分组
     */
    public JSONArray getPhotoSet(long startDate, long endDate, boolean showpic) {
        Log.i(TAG, "getPhotoSet: startDate:" + startDate + "  endDate:" + endDate + "  showpic:" + showpic);
        JSONArray photos = new JSONArray();
        // 通过MediaStore
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_TAKEN
        };
        // Both bounds are inclusive: a row matches when startDate <= DATE_TAKEN <= endDate, with
        // both bounds in milliseconds like DATE_TAKEN. If startDate is greater than endDate, no
        // row matches.
        String selection = MediaStore.Images.Media.DATE_TAKEN + ">=? AND ?>=" + MediaStore.Images.Media.DATE_TAKEN;
        // The bounds are bound as decimal strings in the same order as the two placeholders.
        String[] selectionArgs = {startDate + "", endDate + ""};
        Cursor mCursor = mContentResolver.query(mImageUri, projection, selection, selectionArgs,
                MediaStore.Images.Media.DATE_TAKEN + " desc");
        if (mCursor != null) {
            // Declared once for the loop and reassigned only on rows whose thumbnail decodes.
            Bitmap bitmap;
            try {
                while (mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    // Columns are looked up by name here, so the projection order does not matter;
                    // the id is kept as a string in the JSON.
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));// MediaStore.Images.Media._ID
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));// MediaStore.Images.Media.DATA,
                    int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));// Images.Media.SIZE
                    String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));// MediaStore.Images.Media.DISPLAY_NAME
                    long taken = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));// Images.Media.DATE_TAKEN
                    String compressThumb = null;
                    // When showpic is false, no image is decoded and the object gets no "thumb"
                    // key.
                    if (showpic) {
                        if (path != null) {
                            try {
                                File f = new File(path);
                                Uri uri = Uri.fromFile(f);
                                // A null result from ImgUtil.getThumbnail leaves compressThumb
                                // null and skips the encoding below.
                                bitmap = ImgUtil.getThumbnail(context, uri, 100);
                                if (bitmap != null) {
                                    String base64Thumb = ImgUtil.compressBitmapToBase64(bitmap, 50, 100, 100);
                                    // Prefixes the Base64 text so the value is a complete data URI
                                    // string.
                                    compressThumb = "data:image/png;base64," + base64Thumb;
                                    // The bitmap is recycled right after encoding because the
                                    // Base64 string already holds the image; it must not be used
                                    // after this line.
                                    bitmap.recycle();
                                }
                            } catch (IOException e) {
                                // A failed thumbnail leaves only the thumbnail empty; the photo is
                                // still added to the list.
                                e.printStackTrace();
                            }
                        }
                        // Android's JSONObject.put removes the key when the value is null, so a
                        // photo without a thumbnail has no "thumb" field at all.
                        info.put("thumb", compressThumb);
                    }

                    info.put("id", id);
                    info.put("path", path);
                    info.put("size", size);
                    // Turns the byte count into human-readable size text, with units and format
                    // set by the Context's locale.
                    info.put("showSize", Formatter.formatFileSize(context, size));
                    info.put("name", name);
                    info.put("taken", taken);
                    photos.put(info);

                }
            } catch (JSONException e) {
                // A JSONException stops the loop, and the photos already added are returned.
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
            Log.i(TAG, "getAllPhotos: " + photos.toString());
        }
        return photos;
    }


    /**
     * 初始化数据, 获取相册所有的相片,未分组
     */
    public JSONArray getAllPhotos() {
        // Each element holds id, path, thumb, size, showSize and name, with no date field, ordered
        // newest added first.
        JSONArray photos = new JSONArray();
        // 通过MediaStore
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE};
        // Rows are sorted by DATE_ADDED even though that column is not in the projection.
        Cursor mCursor = mContentResolver.query(mImageUri, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " desc");
        if (mCursor != null) {
            try {
                while (mCursor.moveToNext()) {
                    JSONObject info = new JSONObject();
                    String id = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media._ID));// MediaStore.Images.Media._ID
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));// MediaStore.Images.Media.DATA,
                    int size = mCursor.getInt(mCursor.getColumnIndex(MediaStore.Images.Media.SIZE));// Images.Media.SIZE
                    String name = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));// MediaStore.Images.Media.DISPLAY_NAME

                    String compressThumb = null;
                    if (path != null) {
                        try {
                            File f = new File(path);
                            Uri uri = Uri.fromFile(f);
                            // Uses this class's own two-pass decoder with a target of 100 pixels,
                            // so the encoded image is reduced by a power-of-two factor.
                            Bitmap bitmap = getThumbnail(uri, 100);
                            // The whole sampled bitmap is encoded through ImgUtil.bitmapToBase64,
                            // without the size and quality arguments used in getPhotoSet.
                            String base64Thumb = ImgUtil.bitmapToBase64(bitmap);
                            compressThumb = "data:image/png;base64," + base64Thumb;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    info.put("id", id);
                    info.put("path", path);
                    // As in getPhotoSet, a null thumbnail removes the "thumb" key instead of
                    // storing null.
                    info.put("thumb", compressThumb);
                    info.put("size", size);
                    info.put("showSize", Formatter.formatFileSize(context, size));
                    info.put("name", name);
                    photos.put(info);
                }
            } catch (JSONException e) {
                // A JSONException ends the loop; the photos already collected are returned.
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
            Log.i(TAG, "getAllPhotos: " + photos.toString());
        }
        return photos;
    }

    /**
     * 获得照片总数
     */
    public int getTotalCount() {
        // Stays 0 when the query returns null.
        int retVal = 0;
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();
        String[] projection = {MediaStore.Images.Media._ID};
        Cursor mCursor = mContentResolver.query(mImageUri, projection, null, null,
                MediaStore.Images.Media.DATE_ADDED + " desc");
        if (mCursor != null) {
            // getCount gives the number of image rows visible through the external collection; the
            // sort order does not affect it.
            retVal = mCursor.getCount();
            mCursor.close();
        }
        return retVal;
    }

    /**
     * Decodes the image in two passes: the first reads only the dimensions, and the second decodes
     * with a power-of-two sample size derived from the longer side and size. It returns null when
     * the dimensions cannot be read. For example, 4000x3000 with size 100 gives 4000/100 = 40,
     * then 32, which decodes to about 125x93. size must be positive, because integer division by
     * zero throws ArithmeticException.
     */
    public Bitmap getThumbnail(Uri uri, int size) throws FileNotFoundException, IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // In bounds-only mode decodeStream allocates no pixels and fills only outWidth and
        // outHeight.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        // The first decode consumed the stream, so it is closed here and reopened before the
        // second pass.
        input.close();

        // BitmapFactory reports -1 when the header could not be decoded, and that is treated as
        // "no thumbnail".
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth)
                ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        // Both operands are int, so the division truncates before widening: 250/100 gives 2.0, not
        // 2.5. An image no larger than size keeps ratio 1.0 and decodes at full resolution.
        double ratio = (originalSize > size) ? (originalSize / size) : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // BitmapFactory works with power-of-two sample sizes, and the helper below always supplies
        // one of at least 1.
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither = true;
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        input = context.getContentResolver().openInputStream(uri);
        // Returns null if the second decode fails, even though the bounds pass succeeded.
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
    }

    /**
     * Returns the largest power of two not above floor(ratio): 40 gives 32, 3 gives 2, and 1 gives
     * 1. A ratio below 1 floors to 0, for which highestOneBit also returns 0, so that case maps to
     * 1 and the result is never 0.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0)
            return 1;
        else
            return k;
    }

    /**
     * 根据ID删除图片, 多个ID以冒号分隔
     *
     * @return 是否删除成功
     */
    public boolean deleteFile(String filePath) {
        // For example, "12:34" splits into "12" and "34", giving one delete per piece. Each piece
        // is matched against _ID, so the values are media IDs, not paths.
        String[] paths = filePath.split(":");
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // All deletes are sent together in a single applyBatch call to the MediaStore authority.
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        for (String path : paths) {
            ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(mImageUri).
                    withSelection(MediaStore.Images.Media._ID + " =? ", new String[]{path}).build();
            operationList.add(contentProviderOperation);
        }
        try {
            // True when the batch deleted at least one row.
            ContentProviderResult[] contentProviderResult = context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            return MediaUtils.deletedRows(contentProviderResult) > 0;
        } catch (Exception e) {
            // Any exception from building or applying the batch makes the method report false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 通过Id获得对应的文件
     *
     * @return List<File> 文件列表
     */
    public static List<File> getFiles(Context context, String fileIdStr) {
        // Holds one File for each ID whose row exists and has a non-null path, in input order;
        // unknown IDs are skipped.
        List<File> fileList = new ArrayList<File>();
        String[] fileIds = fileIdStr.split(":");

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver mContentResolver = context.getContentResolver();

        String[] projection = {MediaStore.Images.Media.DATA};
        for (int i = 0; i < fileIds.length; i++) {
            // Runs one query per ID, with the selection bound to that single ID.
            Cursor mCursor = mContentResolver.query(mImageUri, projection, MediaStore.Images.Media._ID + " =? ", new String[]{fileIds[i]}, null);

            // Only the first row is read, since _ID identifies a single image.
            if (mCursor.moveToFirst()) {
                String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (path != null) {
                    try {
                        // The File is built from the stored path only; whether the file exists on
                        // disk is not checked.
                        File file = new File(path);
                        fileList.add(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return fileList;
    }

    /**
     * 查询图库获取所有相片对应的文件
     *
     * @return List<File> 文件列表
     */
    public static List<File> getAllFiles(Context context) {
        // Holds one File per image row that has a non-null path.
        List<File> fileList = new ArrayList<File>();
        final ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media.DATA,
        };
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // No sort order is passed, so rows come in the provider's default order.
        Cursor cursor = contentResolver.query(imagesUri, projection, null, null, null);
        // The do-while needs moveToFirst to confirm a first row before reading, so an empty
        // gallery yields an empty list.
        if (cursor.moveToFirst()) {
            do {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                if (path != null) {
                    try {
                        File file = new File(path);
                        fileList.add(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return fileList;
    }

    /**
     * 查询图库获取所有相片对应的ID
     *
     * @return JSONArray 相片ID列表
     */
    public static JSONArray getAllSimpleFiles(Context context) {
        // Collects every image _ID as a string, in the provider's default order.
        JSONArray fileList = new JSONArray();
        final ContentResolver contentResolver = context.getContentResolver();
        String[] projection = {
                MediaStore.Images.Media._ID,
        };
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = contentResolver.query(imagesUri, projection, null, null, null);
        // A null cursor leaves the array empty.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String fileId = cursor.getString(0);
                    fileList.put(fileId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return fileList;
    }

    /**
     * 删除所有相片文件
     */
    public void delAllFile() {
        // Only _ID is needed, because each row becomes a delete matched by ID.
        final String[] projection = {
                MediaStore.Images.Media._ID,
        };
        final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(imagesUri, projection, null, null, null);
        Log.i(TAG, "delAllFile: length:" + cursor.getCount());
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        try {
            // The batch is applied only when at least one row exists, so an empty gallery skips
            // applyBatch.
            if (cursor.moveToFirst()) {
                do {
                    String fileId = cursor.getString(0);
                    ContentProviderOperation contentProviderOperation = ContentProviderOperation.newDelete(imagesUri)
                            .withSelection(MediaStore.Images.Media._ID + " =? ", new String[]{fileId}).build();
                    operationList.add(contentProviderOperation);
                } while (cursor.moveToNext());
                // The rows are removed through MediaStore first; the folders below are then
                // cleared directly through StorageUtil.
                context.getContentResolver().applyBatch(MediaStore.AUTHORITY, operationList);
            }
        } catch (Exception e) {
            // A failed batch is only printed, and the directory cleanup below still runs.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        //删除文件夹和文件夹里面的文件
        StorageUtil.deleteDir("Pictures");
        StorageUtil.delFile(new File("/storage/emulated/0/Samsung/Pictures"));
        // After the folders are cleared, the Pictures directory under StorageUtil's sdcard path is
        // recreated if it is missing; mkdir creates only that last level, so its parent must
        // already exist, and its result is not checked.
        String picturesPath = StorageUtil.getSdcardFilePath("Pictures");
        File picturesDir = new File(picturesPath);
        if (!picturesDir.exists()) {
            picturesDir.mkdir();
        }
    }
}
