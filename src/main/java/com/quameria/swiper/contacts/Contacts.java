package com.quameria.swiper.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists and deletes contacts. Ids are ContactsContract.Contacts._ID values; a contact is deleted
 * through its raw contacts.
 */
public class Contacts {
    private static final String TAG = Contacts.class.getSimpleName();

    /**
     * ids of all contacts
     */
    public static List<String> getContacts(Context context) {
        List<String> ids = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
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
    public static List<String> getContactByIds(String ids) {
        return CommonUtil.split(ids, ":");
    }

    /**
     * Deletes the contacts with these ids.
     */
    public static void delContact(Context context, List<String> ids) {
        deleteRawContacts(context, ids);
    }

    /**
     * Deletes the contacts that have this phone number. Exceptions are not caught: the permission
     * probe relies on them.
     */
    public static void delCantact(Context context, String phoneNumber) {
        List<String> ids = new ArrayList<>();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        }
        // Runs even with no match ("IN ()" matches nothing), so a missing write permission throws.
        deleteRawContacts(context, ids);
    }

    private static void deleteRawContacts(Context context, List<String> contactIds) {
        String where = ContactsContract.RawContacts.CONTACT_ID + " IN ("
                + TextUtils.join(",", Collections.nCopies(contactIds.size(), "?")) + ")";
        int count = context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                where, contactIds.toArray(new String[0]));
        Log.i(TAG, "deleteRawContacts: count:" + count);
    }
}
