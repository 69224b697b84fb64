/*
 * Writes and reads MMS rows through the Android content provider. insert builds a message in a
 * fixed order: it resolves a thread id for the recipients and inserts the message row. It then
 * adds a text part, any selected asset attachments as part rows whose bytes are streamed in
 * afterwards, and one address row per recipient. getAllMMS walks every message newest first; for
 * each one it gets the text body from getMMSDetail and getMmsText and picks an address with
 * getAddressNumber. updateMessage and setUnread change existing rows in place.
 */
package com.quameria.swiper.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.utils.StorageUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsUtil {
    private static final String TAG = MmsUtil.class.getSimpleName();
    /**
     * Part kinds passed to createPart; the same values serve as keys into the attachment map of
     * insert.
     */
    public static final int ATTACH_TYPE_JPG = 0;
    public static final int ATTACH_TYPE_AUDIO = 1;
    public static final int ATTACH_TYPE_VEDIO = 2;

    /**
     * Overwrites an existing message: the subject column receives the body text, and its text parts
     * are rewritten with names taken from the current time. Both row counts are only logged, so
     * zero matches pass silently.
     */
    public static void updateMessage(Context context, String messageId, String messageBody) {
        long now = System.currentTimeMillis();
        ContentValues mmsValues = new ContentValues();
        mmsValues.put("sub",messageBody);

        Uri mmsUri = Uri.parse("content://mms/" + messageId);
        ContentValues textPartValue = new ContentValues();
        textPartValue.put(MmsConstant.MMS_PART_CT, "text/plain");
        textPartValue.put(MmsConstant.MMS_PART_TEXT, messageBody);
        // Part names come from the current millisecond, so a now of 1000 gives name and cl
        // "1000.txt" and cid "<1000.txt>".
        textPartValue.put(MmsConstant.MMS_PART_NAME, now+".txt");
        textPartValue.put("cl", now+".txt");
        textPartValue.put(MmsConstant.MMS_PART_CID, "<"+now+".txt>");
        Uri partUri = Uri.parse("content://mms/" + messageId + "/part");
        int result1 = context.getContentResolver().update(mmsUri, mmsValues, null, null);
        // Every text/plain part of the message matches this selection, so each one receives the
        // same body and names, while parts of other types are left as they are.
        int result2 = context.getContentResolver().update(partUri, textPartValue,
                MmsConstant.MMS_PART_CT + " = ?", new String[]{"text/plain"});
        Log.i(TAG, "updateMessage: result1:"+result1 + "  result2:"+result2);
    }

    /**
     * Clears the read flag on whatever row the given uri names; the count of updated rows is
     * discarded.
     */
    public static void setUnread(Context context,Uri uri){
        ContentValues updateValues = new ContentValues();
        updateValues.put("read", 0);
        context.getContentResolver().update(uri, updateValues, null, null);
    }

    /**
     * @param to             接收人的电话号码
     * @param attachment     附件
     * @param msg_box        发送 1 BOX_INBOX  2 BOX_SENT
     * @param message_body   发送文本
     * @param context        Content
     * @param read           读取状态  已读 1  未读 0
     * @return uri
     */
    public static Uri insert(Context context, int msg_box, String[] to, String message_body, int read,Map<Integer, Boolean> attachment) {

        // Each array holds one slot whose one-byte placeholder is replaced by the asset bytes. If
        // an asset fails to open, that asset and every later one keep the one-byte zero
        // placeholder, and the subject stays empty.
        byte[][] imageByte = new byte[1][1];
        byte[][] audioByte = new byte[1][1];
        byte[][] vedioByte = new byte[1][1];

        String sub = "";

        AssetManager asset = context.getAssets();
        try {
            InputStream image_is = asset.open("Image100K.JPG");
            byte[] image = input2byte(image_is);
            image_is.close();
            imageByte[0] = image;

            InputStream audio_is = asset.open("Sound100k.amr");
            byte[] audio = input2byte(audio_is);
            audio_is.close();
            audioByte[0] = audio;

            InputStream vedio_is = asset.open("test1.3gp");
            byte[] vedio = input2byte(vedio_is);
            vedio_is.close();
            vedioByte[0] = vedio;

            sub = "this my subject";

        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri res = null;
        try {
            // The set collapses duplicate recipients for the thread lookup, while the address rows
            // below still use the raw array, one row per entry.
            Set<String> recipients = new HashSet<>();
            recipients.addAll(Arrays.asList(to));
            long thread_id = Telephony.Threads.getOrCreateThreadId(context, recipients);
            Log.d(TAG, "[DATABASE] Thread ID is " + thread_id);
            long now = System.currentTimeMillis();

            // insert
            ContentValues mmsValues = new ContentValues();
            mmsValues.put(Telephony.Mms.THREAD_ID, thread_id);
            // The date column is stored in seconds: a now of 123456789 ms becomes 123456.
            mmsValues.put(Telephony.Mms.DATE, now / 1000L);          //日期

            mmsValues.put(Telephony.Mms.MESSAGE_BOX, msg_box);       //邮箱 1 BOX_INBOX  2 BOX_SENT
            mmsValues.put(MmsConstant.MMS_READ, read);  //已读 未读
            // The attachment map is read at keys 0 to 3 and each Boolean is unboxed, so all four
            // keys must be present; a missing key throws inside this try and insert returns null.
            // Key 3 turns on the subject with charset 106, which SMSMMSInfo pairs with UTF-8.
            if (attachment.get(3)){
                mmsValues.put(MmsConstant.MMS_SUB_CHARSET,106);
                mmsValues.put(Telephony.Mms.SUBJECT, sub);        //主题
            }

            mmsValues.put(MmsConstant.MMS_CT_T, "application/vnd.wap.multipart.related");
            // Expiry is seven days counted in seconds, which is 604800.
            mmsValues.put(Telephony.Mms.EXPIRY, 7 * 24 * 60 * 60);
            mmsValues.put(Telephony.Mms.MESSAGE_CLASS, "personal");
            mmsValues.put(Telephony.BaseMmsColumns.MESSAGE_TYPE, 128);
            mmsValues.put(Telephony.BaseMmsColumns.MMS_VERSION, 18);
            mmsValues.put(Telephony.BaseMmsColumns.PRIORITY, 129);
            mmsValues.put(Telephony.BaseMmsColumns.READ_REPORT, 129);
            // The transaction id is "T" followed by now in hex, so a now of 255 ms would give
            // "Tff".
            mmsValues.put(Telephony.BaseMmsColumns.TRANSACTION_ID, "T" + Long.toHexString(now));
            mmsValues.put(Telephony.Mms.DELIVERY_REPORT, 0x81);
            mmsValues.put(Telephony.Mms.RESPONSE_STATUS, 128);
            // This query only inspects the provider's columns. sequence_time is added only when
            // the MMS table exposes it, so the insert never names a column the provider lacks.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://mms"), null, null, null, null);
            if (cursor.getColumnIndex("sequence_time") != -1) {
                mmsValues.put("sequence_time", now);
            }
            cursor.close();
            /*********************mms.db********************/
            res = context.getContentResolver().insert(Uri.parse("content://mms"), mmsValues);
            String messageId = res.getLastPathSegment().trim();
            Log.d(TAG, "[DATABASE] Message saved as " + res);

            /*********************mms_part.db********************/
            // Text part
            ContentValues textPartValue = new ContentValues();
            textPartValue.put(MmsConstant.MMS_PART_MID, messageId);
            textPartValue.put(MmsConstant.MMS_PART_CT, "text/plain");
            textPartValue.put(MmsConstant.MMS_PART_TEXT, message_body);
            textPartValue.put(MmsConstant.MMS_PART_NAME, now+".txt");
            textPartValue.put("cl",now+".txt");
            textPartValue.put(MmsConstant.MMS_PART_CID, "<"+now+".txt>");

            // Parts are inserted under the message's own part URI, and mid is also set to the
            // message id.
            Uri partUri = Uri.parse("content://mms/" + messageId + "/part");
            context.getContentResolver().insert(partUri, textPartValue);

            // Adding attachments
            for (int i = 0; i < imageByte.length; i++) {
                if (attachment.get(ATTACH_TYPE_JPG)) createPart(context, messageId, imageByte[i], ATTACH_TYPE_JPG,message_body);
                if (attachment.get(ATTACH_TYPE_AUDIO)) createPart(context, messageId, audioByte[i], ATTACH_TYPE_AUDIO,message_body);
                if (attachment.get(ATTACH_TYPE_VEDIO))createPart(context, messageId, vedioByte[i], ATTACH_TYPE_VEDIO,message_body);
            }


            /*********************mms_addr.db********************/
            for (String addr : to) {
                createAddr(context, messageId, addr);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            // A message left half written is taken out again.
            if (res != null) {
                context.getContentResolver().delete(res, null, null);
            }
        }
        return null;
    }

    /**
     * 添加 mms_part
     */
    private static Uri createPart(Context context, String id, byte[] imageByte, int type, String message_body) throws Exception {
        // Names follow the same millisecond pattern as the text part, with the extension of the
        // kind: a now of 1000 with ATTACH_TYPE_AUDIO gives "1000.amr" and "<1000.amr>".
        long now = System.currentTimeMillis();
        ContentValues mmsPartValue = new ContentValues();
        mmsPartValue.put(MmsConstant.MMS_PART_MID, id);

        // A type outside the three constants sets no content type or names, so the part row
        // carries only mid.
        switch (type) {
            case ATTACH_TYPE_JPG:
                mmsPartValue.put(MmsConstant.MMS_PART_CT, "image/jpeg");
                mmsPartValue.put(MmsConstant.MMS_PART_NAME, now+".jpg");
                mmsPartValue.put("cl",now+".jpg");
                mmsPartValue.put(MmsConstant.MMS_PART_CID, "<"+now+".jpg>");
                break;
            case ATTACH_TYPE_AUDIO:
                mmsPartValue.put(MmsConstant.MMS_PART_CT, "audio/amr");
                mmsPartValue.put(MmsConstant.MMS_PART_NAME, now+".amr");
                mmsPartValue.put("cl",now+".amr");
                mmsPartValue.put(MmsConstant.MMS_PART_CID,  "<"+now+".amr>");
                break;
            case ATTACH_TYPE_VEDIO:
                mmsPartValue.put(MmsConstant.MMS_PART_CT, "video/3gpp");
                mmsPartValue.put(MmsConstant.MMS_PART_NAME, now+".3gp");
                mmsPartValue.put("cl",now+".3gp");
                mmsPartValue.put(MmsConstant.MMS_PART_CID,  "<"+now+".3gp>");
                break;
        }

        Uri partUri = Uri.parse("content://mms/" + id + "/part");
        Uri res = context.getContentResolver().insert(partUri, mmsPartValue);
        Log.d(TAG, "[DATABASE] Part uri is " + res.toString());

        // The row must exist before its bytes can be written: the provider returns the part URI,
        // and the data is then streamed to it in 256-byte chunks.
        OutputStream os = context.getContentResolver().openOutputStream(res);
        ByteArrayInputStream is = new ByteArrayInputStream(imageByte);
        byte[] buffer = new byte[256];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        os.close();
        is.close();
        return res;
    }

    /**
     * 添加 mms_addr
     */
    private static Uri createAddr(Context context, String id, String addr) throws Exception {
        ContentValues addrValues = new ContentValues();
        addrValues.put(MmsConstant.MMS_ADDR, addr);
        addrValues.put(Telephony.Mms.Addr.CHARSET, "106");
        addrValues.put(Telephony.Mms.Addr.TYPE, 151);

        // Writes one row per call; insert calls this once for each entry of its recipient array.
        Uri addrUri = Uri.parse("content://mms/" + id + "/addr");
        Uri res = context.getContentResolver().insert(addrUri, addrValues);
        Log.d(TAG, "[DATABASE] Addr uri is " + res.toString());
        return res;
    }

    /**
     * convert inputstream to bytearray
     */
    public static final byte[] input2byte(InputStream inStream)throws IOException {
        // Copies the stream 100 bytes at a time until read returns -1 or 0. The caller still owns
        // and closes the stream, as insert does after each asset.
        ByteArrayOutputStream swapStream=new ByteArrayOutputStream();
        byte[] buff = new byte[100];
        int rc = 0;
        while ((rc = inStream.read(buff, 0, 100)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        return swapStream.toByteArray();
    }

    /**
     * read all mms
     */
    public static JSONArray getAllMMS(Context context) {
        JSONArray array = new JSONArray();
        Uri uri = Uri.parse("content://mms/");
        // Rows come newest first. For each row, the part and address queries below run separately,
        // so every message costs several further provider queries.
        Cursor mCursor = context.getContentResolver().query(uri, null, null, null, " date DESC");
        if (mCursor != null) {
            int retVal = mCursor.getCount();
            Log.i(TAG, "getAllMMS: count:" + retVal);
            int idIndex = mCursor.getColumnIndex("_id");
            int threadIdIndex = mCursor.getColumnIndex("thread_id");
            int subIndex = mCursor.getColumnIndex("sub");
            if (mCursor.moveToFirst()) {
                do {
                    String messageId = mCursor.getString(idIndex);
                    String threadId = mCursor.getString(threadIdIndex);

                    JSONObject object = getMMSDetail(context, messageId);
                    String phonenumber = getAddressNumber(context, messageId);
                    String sub = mCursor.getString(subIndex);

                    try {
                        if (!TextUtils.isEmpty(sub)) {
                            // The subject is turned back into its ISO-8859-1 bytes and decoded as
                            // UTF-8, which undoes UTF-8 text held as Latin-1 characters: "Ã©"
                            // becomes "é". An empty or null subject becomes a single space.
                            sub = new String(sub.getBytes("ISO8859_1"), "UTF-8");
                        } else {
                            sub = " ";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        object.put("id", messageId);
                        object.put("threadId", threadId);
                        object.put("address", phonenumber);
                        object.put("sub", sub);
                        array.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        // The full array is handed to StorageUtil.saveToLocal under the key "allmms-2" before it
        // is returned.
        StorageUtil.saveToLocal(context, "allmms-2", array.toString());

        return array;
    }

    public static JSONObject getMMSDetail(Context context, JSONObject object, String id) {
        // Collects the text/plain parts whose mid equals id and concatenates their text, in cursor
        // order, into "body" on the given object, which is then returned. A message with no text
        // part gets an empty body.
        String selectionPart = "mid=" + id;
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = resolver.query(uri, null, selectionPart, null, null);
        StringBuilder infoBuilder = new StringBuilder();
        if (cursor != null && cursor.moveToFirst()) {
            int ctIndex = cursor.getColumnIndex("ct");
            int dataIndex = cursor.getColumnIndex("_data");
            int idIndex = cursor.getColumnIndex("_id");
            int textIndex = cursor.getColumnIndex("text");
            do {
                String type = cursor.getString(ctIndex);
                if ("text/plain".equals(type)) {
                    String data = cursor.getString(dataIndex);
                    String body;
                    // A non-null _data means the text lives in a file, which getMmsText reads
                    // through the part URI; otherwise the text column holds it inline.
                    if (data != null) {
                        String partId = cursor.getString(idIndex);
                        body = getMmsText(context, partId);
                    } else {
                        body = cursor.getString(textIndex);
                    }
                    infoBuilder.append(body);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        try {
            object.putOpt("body", infoBuilder.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Runs the three-argument form on a fresh object, so the result holds only "body".
     */
    public static JSONObject getMMSDetail(Context context, String id) {
        JSONObject object = new JSONObject();
        getMMSDetail(context, object, id);
        return object;
    }

    /**
     * 获取文本内容
     */
    private static String getMmsText(Context context, String id) {
        // Lines are joined with no separator, so a part holding the lines a and b comes back as
        // "ab". On an IOException the text read so far is returned.
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {
            return sb.toString();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    return sb.toString();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取地址
     */
    private static String getAddressNumber(Context context, String id) {
        // Scans every address row of the message. A value that parses as a long once its dashes
        // are removed replaces the current pick, while a non-numeric value is kept only if nothing
        // was picked yet. With rows "abc" then "555-1234", name becomes "abc" and then "555-1234".
        // A digit string too long for a long counts as non-numeric, and a message with no rows
        // gives null.
        String uriStr = MessageFormat.format("content://mms/{0}/addr", id);
        Uri uriAddress = Uri.parse(uriStr);
        String name = null;
        Cursor cAdd = context.getContentResolver().query(uriAddress, null, null, null, null);
        if (cAdd.moveToFirst()) {
            do {
                String number = cAdd.getString(cAdd.getColumnIndex(MmsConstant.MMS_ADDR));
                if (number != null) {
                    try {
                        Long.parseLong(number.replace("-", ""));
                        name = number;
                    } catch (NumberFormatException nfe) {
                        if (name == null) {
                            name = number;
                        }
                    }
                }
            } while (cAdd.moveToNext());
        }
        if (cAdd != null) {
            cAdd.close();
        }
        return name;
    }
}
