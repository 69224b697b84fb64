package com.quameria.swiper.sms;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.taskManager.IWriteCallback;

import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Overwrites and deletes SMS/MMS. An SMSMMSInfo with cs 0 is an SMS; any other cs is an MMS.
 */
public class SmsWriteUtil {
    private static final String TAG = SmsWriteUtil.class.getSimpleName();
    // One SMS segment of random text is written per pass.
    private static final int FILL_LENGTH = 160;
    private static final String FILL_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();

    /**
     * Overwrites every message of each thread `times` times. Stops as soon as the callback says
     * writing is no longer possible; currentIdx(i) follows each finished thread.
     */
    public static void eraseThreads(Context context, List<String> threadIds, int times, IWriteCallback callback) {
        for (int i = 0; i < threadIds.size(); i++) {
            List<SMSMMSInfo> infos = SmsConversations.getOneThreadSMSMMS(context, threadIds.get(i));
            for (SMSMMSInfo info : infos) {
                if (!overwrite(context, info, times, callback)) return;
            }
            callback.currentIdx(i);
        }
    }

    /**
     * Overwrites each message `times` times. Stops as soon as the callback says writing is no
     * longer possible; currentIdx(i) follows each finished message.
     */
    public static void eraseSMSMMSById(Context context, List<SMSMMSInfo> infos, int times, IWriteCallback callback) {
        for (int i = 0; i < infos.size(); i++) {
            if (!overwrite(context, infos.get(i), times, callback)) return;
            callback.currentIdx(i);
        }
    }

    /**
     * Deletes the SMS and MMS of these conversations.
     */
    public static void deleteThreadByIdList(Context context, List<String> threadIds) {
        SmsConstant constant = SmsConstant.getInstance();
        String where = constant.SMS_THREAD_ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(threadIds.size(), "?")) + ")";
        // The conversations uri deletes from both the sms and the pdu (MMS) tables.
        int count = context.getContentResolver().delete(constant.Threads_CONTENT_URI,
                where, threadIds.toArray(new String[0]));
        Log.i(TAG, "deleteThreadByIdList: count:" + count);
    }

    /**
     * The ids are conversation (thread) ids, as SwiperOneTask passes them.
     */
    public static void deleteByIdList(Context context, List<String> ids) {
        deleteThreadByIdList(context, ids);
    }

    /**
     * Deletes every SMS and MMS.
     */
    public static void delAll(Context context) {
        int smsCount = context.getContentResolver().delete(SmsConstant.getInstance().SMS_CONTENT_URI, null, null);
        int mmsCount = context.getContentResolver().delete(SmsConstant.getInstance().MMS_CONTENT_URI, null, null);
        Log.i(TAG, "delAll: sms:" + smsCount + "  mms:" + mmsCount);
    }

    /**
     * Deletes the SMS with this id. Exceptions are not caught: the permission probe relies on a
     * SecurityException.
     */
    public static void deleteByIdForPermiss(Context context, String id) {
        context.getContentResolver().delete(SmsConstant.getInstance().SMS_CONTENT_URI,
                SmsConstant.getInstance().SMS_ID + " = ?", new String[]{id});
    }

    /**
     * Writes new random text into one message `times` times; false once writing must stop.
     */
    private static boolean overwrite(Context context, SMSMMSInfo info, int times, IWriteCallback callback) {
        for (int t = 0; t < times; t++) {
            if (!callback.checkWriteAble()) return false;
            String text = randomText();
            if (info.cs == 0) {
                ContentValues values = new ContentValues();
                values.put(SmsConstant.getInstance().SMS_BODY, text);
                context.getContentResolver().update(SmsConstant.getInstance().SMS_CONTENT_URI, values,
                        SmsConstant.getInstance().SMS_ID + " = ?", new String[]{info.id});
            } else {
                MmsUtil.updateMessage(context, info.id, text);
            }
        }
        return true;
    }

    private static String randomText() {
        StringBuilder sb = new StringBuilder(FILL_LENGTH);
        for (int i = 0; i < FILL_LENGTH; i++) {
            sb.append(FILL_CHARS.charAt(RANDOM.nextInt(FILL_CHARS.length())));
        }
        return sb.toString();
    }
}
