/*
 * Supplies telephony provider URIs and column names as one shared instance, choosing each value by
 * the running SDK level. From KitKat (19) on the values come from the Telephony classes; below
 * that the same names are spelled out as literal strings and URIs. The creator and subscription-id
 * columns have their own thresholds, 21 and 22, each with a literal fallback. Callers reach the
 * values only through getInstance, which builds the object on first use.
 */
package com.quameria.swiper.sms;

import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

public class SmsConstant {
    /**
     * Built lazily by getInstance and then shared; every instance field is final, so the values
     * never change after construction.
     */
    private static SmsConstant mSmsConstant;
    public final String SMS_CREATOR;
    public final String SMS_SUBSCRIPTION_ID;
    public final Uri Threads_CONTENT_URI;
    public final String Threads_ID;
    public final String Threads_DATE;
    public final String Threads_MESSAGE_COUNT;
    public final String Threads_SNIPPET;
    public final String Threads_SNIPPET_CHARSET;
    public final String Threads_TYPE;
    public final String Threads_RECIPIENT_IDS;
    public final Uri MMS_CONTENT_URI;
    public final Uri SMS_CONTENT_URI;
    public final String SMS_ID;
    public final String SMS_ADDRESS;
    public final String SMS_BODY;
    public final String SMS_DATE;
    public final String SMS_DATE_SENT;
    public final String SMS_ERROR_CODE;
    public final String SMS_LOCKED;
    public final String SMS_PERSON;
    public final String SMS_PROTOCOL;
    public final String SMS_READ;
    public final String SMS_REPLY_PATH_PRESENT;
    public final String SMS_SEEN;
    public final String SMS_SERVICE_CENTER;
    public final String SMS_STATUS;
    public final String SMS_SUBJECT;
    public final String SMS_THREAD_ID;
    public final String SMS_TYPE;
    public final String MMS_ID;

    private SmsConstant() {
        // Each final field is assigned exactly once on each branch, as Java requires in a
        // constructor, so a new field must be set in both arms of its version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP /*21*/) {
            this.SMS_CREATOR = Telephony.Sms.CREATOR;
        } else {
            this.SMS_CREATOR = "creator";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 /*22*/) {
            this.SMS_SUBSCRIPTION_ID = Telephony.TextBasedSmsColumns.SUBSCRIPTION_ID;
        } else {
            this.SMS_SUBSCRIPTION_ID = "sub_id";
        }
        // The Telephony contract classes became public at API 19, so older devices fall back to
        // the literal names in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT /*19*/) {
            this.Threads_CONTENT_URI = Telephony.Threads.CONTENT_URI;
            this.Threads_ID = Telephony.Threads._ID;
            this.Threads_DATE = Telephony.Threads.DATE;
            this.Threads_MESSAGE_COUNT = Telephony.Threads.MESSAGE_COUNT;
            this.Threads_SNIPPET = Telephony.Threads.SNIPPET;
            this.Threads_SNIPPET_CHARSET = Telephony.Threads.SNIPPET_CHARSET;
            this.Threads_TYPE = Telephony.Threads.TYPE;
            this.Threads_RECIPIENT_IDS = Telephony.Threads.RECIPIENT_IDS;

            this.MMS_CONTENT_URI = Telephony.Mms.CONTENT_URI;
            this.SMS_CONTENT_URI = Telephony.Sms.CONTENT_URI;
            this.SMS_ID = Telephony.Sms._ID;
            this.SMS_ADDRESS = Telephony.Sms.ADDRESS;
            this.SMS_BODY = Telephony.Sms.BODY;
            this.SMS_DATE = Telephony.Sms.DATE;
            this.SMS_DATE_SENT = Telephony.Sms.DATE_SENT;
            this.SMS_ERROR_CODE = Telephony.Sms.ERROR_CODE;
            this.SMS_LOCKED = Telephony.Sms.LOCKED;
            this.SMS_PERSON = Telephony.Sms.PERSON;
            this.SMS_PROTOCOL = Telephony.Sms.PROTOCOL;
            this.SMS_READ = Telephony.Sms.READ;
            this.SMS_REPLY_PATH_PRESENT = Telephony.Sms.REPLY_PATH_PRESENT;
            this.SMS_SEEN = Telephony.Sms.SEEN;
            this.SMS_SERVICE_CENTER = Telephony.Sms.SERVICE_CENTER;
            this.SMS_STATUS = Telephony.Sms.STATUS;
            this.SMS_SUBJECT = Telephony.Sms.SUBJECT;
            this.SMS_THREAD_ID = Telephony.Sms.THREAD_ID;
            this.SMS_TYPE = Telephony.Sms.TYPE;

            this.MMS_ID = Telephony.BaseMmsColumns._ID;

        } else {
            // Below KitKat the thread list is read from the combined mms-sms conversations URI,
            // and the SMS and MMS URIs are built from their plain authorities.
            this.Threads_CONTENT_URI = Uri.parse("content://mms-sms/conversations");
            this.Threads_ID = "_id";
            this.Threads_DATE = "date";
            this.Threads_MESSAGE_COUNT = "message_count";
            this.Threads_SNIPPET = "snippet";
            this.Threads_SNIPPET_CHARSET = "snippet_cs";
            this.Threads_TYPE = "type";
            this.Threads_RECIPIENT_IDS = "recipient_ids";

            this.SMS_CONTENT_URI = Uri.parse("content://sms");
            this.MMS_CONTENT_URI = Uri.parse("content://mms");
            this.SMS_ID = "_id";
            this.SMS_ADDRESS = "address";
            this.SMS_BODY = "body";
            this.SMS_DATE = "date";
            this.SMS_DATE_SENT = "date_sent";
            this.SMS_ERROR_CODE = "error_code";
            this.SMS_LOCKED = "locked";
            this.SMS_PERSON = "person";
            this.SMS_PROTOCOL = "protocol";
            this.SMS_READ = "read";
            this.SMS_REPLY_PATH_PRESENT = "reply_path_present";
            this.SMS_SEEN = "seen";
            this.SMS_SERVICE_CENTER = "service_center";
            this.SMS_STATUS = "status";
            this.SMS_SUBJECT = "subject";
            this.SMS_THREAD_ID = "thread_id";
            this.SMS_TYPE = "type";
            this.MMS_ID = "_id";
        }
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * second test inside the lock stops two threads that both saw null from each building an
     * instance.
     */
    public static SmsConstant getInstance() {
        if (mSmsConstant == null) {
            synchronized (SmsConstant.class) {
                if (mSmsConstant == null) {
                    mSmsConstant = new SmsConstant();
                }
            }
        }
        return mSmsConstant;
    }

}
