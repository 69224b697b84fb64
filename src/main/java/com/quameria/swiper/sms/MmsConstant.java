/*
 * Holds column names used against the MMS content provider: message-row columns first, then
 * part-row columns, then the address column, plus the MMS content URI taken from Telephony. Two
 * names repeat because different tables share a column name: MMS_ID and MMS_PART_ID are both
 * "_id", and MMS_SUB and MMS_SUBJECT are both "sub".
 */
package com.quameria.swiper.sms;

import android.net.Uri;
import android.provider.Telephony;

public class MmsConstant {
    public static final String MMS_ID = "_id";
    public static final String MMS_DATE = "date";
    public static final String MMS_READ = "read";
    public static final String MMS_SEEN = "seen";
    public static final String MMS_LOCKED = "locked";
    public static final String MMS_CT_T = "ct_t";
    public static final String MMS_MSG_BOX = "msg_box";
    public static final String MMS_M_SIZE = "m_size";
    public static final String MMS_SUB = "sub";
    public static final String MMS_SUBJECT = "sub";
    public static final String MMS_SUB_CHARSET ="sub_cs";
    public static final String MMS_THREAD_ID = "thread_id";
    public static final String MMS_M_TYPE = "m_type";
    public static final String MMS_STATUS = "st";
    public static final String MMS_V = "v";


    public static final String MMS_PART_ID = "_id";
    public static final String MMS_PART_SEQ = "seq";
    public static final String MMS_PART_NAME = "name";
    public static final String MMS_PART_CHSET = "chset";
    public static final String MMS_PART_CT = "ct";
    public static final String MMS_PART_CID = "cid";
    public static final String MMS_PART_MID = "mid";
    public static final String MMS_PART_TEXT = "text";


    public static final String MMS_ADDR = "address";
    public static final Uri MMS_CONTENT_URI = Telephony.Mms.CONTENT_URI;

    /**
     * The private constructor keeps the class static-only, so its members are reached through the
     * class name.
     */
    private MmsConstant() {}
}
