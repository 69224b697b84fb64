package com.quameria.swiper.callLog;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists and deletes call log entries by CallLog.Calls._ID.
 */
public class CallLogs {
    private static final String TAG = CallLogs.class.getSimpleName();

    /**
     * ids of all calls
     */
    public static List<String> getCallLogs(Context context) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * 多个ID以冒号分隔; empty parts are skipped
     */
    public static List<String> getCallLogByIds(String ids) {
        return CommonUtil.split(ids, ":");
    }

    /**
     * Deletes the calls with these ids.
     */
    public static void delCallogs(Context context, List<String> ids) {
        String where = CallLog.Calls._ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        int count = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                where, ids.toArray(new String[0]));
        Log.i(TAG, "delCallogs: count:" + count);
    }
}
