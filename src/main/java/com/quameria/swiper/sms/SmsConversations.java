package com.quameria.swiper.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quameria.swiper.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads conversation (thread) ids and the messages of one conversation.
 */
public class SmsConversations {
    private static final String TAG = SmsConversations.class.getSimpleName();

    /**
     * ids of all conversations
     */
    public static List<String> getSMSSessionSet(Context context) {
        List<String> ids = new ArrayList<>();
        // "simple" reads the threads table itself, so _id is the thread id.
        Uri uri = SmsConstant.getInstance().Threads_CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{SmsConstant.getInstance().Threads_ID}, null, null, null);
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
    public static List<String> getSMSByIds(String ids) {
        return CommonUtil.split(ids, ":");
    }

    /**
     * One entry per SMS, then one per MMS of the thread. cs is 0 for an SMS, and the MMS subject
     * charset (106, UTF-8, when it has none) for an MMS.
     */
    public static List<SMSMMSInfo> getOneThreadSMSMMS(Context context, String threadId) {
        List<SMSMMSInfo> infos = new ArrayList<>();
        SmsConstant constant = SmsConstant.getInstance();
        ContentResolver resolver = context.getContentResolver();

        Cursor smsCursor = resolver.query(constant.SMS_CONTENT_URI, new String[]{constant.SMS_ID},
                constant.SMS_THREAD_ID + " = ?", new String[]{threadId}, null);
        if (smsCursor != null) {
            while (smsCursor.moveToNext()) {
                SMSMMSInfo info = new SMSMMSInfo();
                info.id = smsCursor.getString(0);
                info.cs = 0;
                infos.add(info);
            }
            smsCursor.close();
        }

        Cursor mmsCursor = resolver.query(MmsConstant.MMS_CONTENT_URI,
                new String[]{MmsConstant.MMS_ID, MmsConstant.MMS_SUB_CHARSET},
                MmsConstant.MMS_THREAD_ID + " = ?", new String[]{threadId}, null);
        if (mmsCursor != null) {
            while (mmsCursor.moveToNext()) {
                SMSMMSInfo info = new SMSMMSInfo();
                info.id = mmsCursor.getString(0);
                // 0 marks an SMS, so an MMS never keeps it.
                info.cs = mmsCursor.isNull(1) || mmsCursor.getInt(1) == 0 ? 106 : mmsCursor.getInt(1);
                infos.add(info);
            }
            mmsCursor.close();
        }
        return infos;
    }
}
