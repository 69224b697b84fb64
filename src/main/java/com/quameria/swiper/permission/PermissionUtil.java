/*
 * Decides whether the app holds runtime permissions, and asks for them. On API levels below M,
 * every check reports granted and requestPermissions does nothing. The array form of hasPermission
 * sends the contacts, SMS and call-log permissions to probe methods. Each probe tries a real
 * provider operation and treats any exception as a denial. Other permissions use
 * checkSelfPermission. getDeniedPermissions uses only checkSelfPermission, so its answer can
 * differ from hasPermission for the probed permissions.
 */
package com.quameria.swiper.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.quameria.swiper.contacts.Contacts;
import com.quameria.swiper.sms.SmsConstant;
import com.quameria.swiper.sms.SmsWriteUtil;

import java.util.ArrayList;

/**
 * 运行时权限判断、申请
 */

public class PermissionUtil {

    /**
     * Single-permission check: `||` short-circuits, so on pre-M devices it returns true without
     * calling checkSelfPermission, and no probe is ever run here.
     */
    public static boolean hasPermission(Context context, String permissions) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(permissions) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 判断指定的权限数组是否都赋予了
     *
     * @param context     上下文
     * @param permissions 所要做判断的权限数组
     * @return true/false
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        Log.i("permission", "hasPermission: sdk.verion:" + Build.VERSION.SDK_INT);

        // Below M the loop is skipped and the method falls through to return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the size of this list is used. For example, with {READ_CONTACTS, CAMERA} and
            // only CAMERA denied, the size is 1 and the result is false. An empty input array
            // leaves the size at 0 and returns true.
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            boolean hasAllPermission = true;
            for (String permission : permissions) {
                // For this permission the answer comes from the read probe, not from
                // checkSelfPermission.
                if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                    boolean checkRe = checkContactPermiss(context, "read");
                    Log.i("permission", "hasPermission: " + checkRe);
                    if (!checkRe) {
                        deniedPermissionList.add(permission);
                    }

                } else if (Manifest.permission.WRITE_CONTACTS.equals(permission)) {
                    // Probed through the "write" branch of checkContactPermiss.
                    boolean checkWe = checkContactPermiss(context, "write");
                    if (!checkWe) {
                        deniedPermissionList.add(permission);
                    }

                } else if (Manifest.permission.READ_SMS.equals(permission)) {
                    // Probed by a one-row query of the SMS threads provider.
                    boolean checkRsms = checkSmsPermiss(context, "read");
                    Log.i("permission", "hasPermission: " + checkRsms);

                    if (!checkRsms) {
                        deniedPermissionList.add(permission);
                    }

                } else if (Manifest.permission.READ_CALL_LOG.equals(permission)) {
                    // Probed by a one-row query of the call log.
                    boolean checkRc = checkCalllogPermiss(context, "read");
                    Log.i("permission", "hasPermission: " + checkRc);

                    if (!checkRc) {
                        deniedPermissionList.add(permission);
                    }

                } else if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }

            int len = deniedPermissionList.size();
            if (len != 0) {
                hasAllPermission = false;
            }

            return hasAllPermission;
        }

        return true;

    }

    /**
     * 尝试执行读写操作，出现异常时返回false
     */
    public static boolean checkContactPermiss(Context context, String type) {
        // Set true only after the operation finishes without throwing, so any exception, such as a
        // SecurityException from the resolver, reads as denied.
        boolean retVal = false;

        Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
        Cursor mCursor;
        // Any type other than "write", including null, takes the read branch, because equals is
        // called on the literal.
        if ("write".equals(type)) {
            try {
                // Success means only that delCantact returned without throwing; its effect is not
                // inspected.
                Contacts.delCantact(context, "00000000000");
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Asks only for _ID, and puts "limit 1" inside the sort-order string so at most
                // one row comes back; no row is ever read.
                mCursor =
                        context.getContentResolver()
                                .query(contactUri,
                                        new String[]{ContactsContract.Contacts._ID},
                                        null, null, ContactsContract.Contacts._ID + " DESC limit 1");

                // query may return null, so only a real cursor is closed.
                if (mCursor != null) {
                    mCursor.close();
                }
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * Same probe pattern as checkContactPermiss: the read branch runs a one-row call-log query and
     * reports true if nothing threw.
     */
    public static boolean checkCalllogPermiss(Context context, String type) {
        boolean retVal = false;

        Cursor mCursor;
        if ("write".equals(type)) {
            try {
                Contacts.delCantact(context, "00000000000");
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
                }
                // The row limit is passed as a URI query parameter. The selection keeps outgoing
                // calls, newest first.
                final Uri CALL_LOG_CONTENT_URI =
                        CallLog.Calls.CONTENT_URI.buildUpon()
                                .appendQueryParameter("limit", "1").build();
                // Only _ID is requested; the cursor's content is never read.
                final String[] CALL_LOG_PROJECTION = {CallLog.Calls._ID,};
                String mSelection = CallLog.Calls.TYPE + " = " + CallLog.Calls.OUTGOING_TYPE;
                String mSortOrder = CallLog.Calls.DATE + " DESC";
                // If the query throws, the catch below leaves retVal false.
                mCursor = context.getContentResolver().query(CALL_LOG_CONTENT_URI, CALL_LOG_PROJECTION, mSelection, null, mSortOrder);
                if (mCursor != null) {
                    mCursor.close();
                }
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * SMS probe: "write" calls SmsWriteUtil.deleteByIdForPermiss with a fixed argument, and any
     * other type queries the threads provider; only an exception makes the result false.
     */
    public static boolean checkSmsPermiss(Context context, String type) {
        boolean retVal = false;
        if ("write".equals(type)) {
            try {
                SmsWriteUtil.deleteByIdForPermiss(context, "00000000000");
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The threads URI comes from the SmsConstant singleton, with simple=true appended
                // as a query parameter.
                final Uri threadsUri = SmsConstant.getInstance().Threads_CONTENT_URI.buildUpon()
                        .appendQueryParameter("simple", "true").build();
                final String[] ALL_THREADS_PROJECTION = {SmsConstant.getInstance().Threads_ID};
                // As in the contact probe, "limit 1" is added to the " date DESC" sort order to
                // cap the result at one row.
                Cursor mCursor =
                        context.getContentResolver()
                                .query(threadsUri, ALL_THREADS_PROJECTION,
                                        null, null, " date DESC limit 1");
                if (mCursor != null) {
                    mCursor.close();
                }
                retVal = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retVal;
    }

    /**
     * 申请指定的权限数组
     *
     * @param activity    上下文
     * @param permissions 所要申请的权限数组
     * @param requestCode 申请code
     */
    //请求权限
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // On older API levels nothing is requested, so no permission-result callback arrives;
        // there hasPermission already reports everything as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Checks every entry with checkSelfPermission only, with no probes. It returns null both below
     * M and when nothing is denied, never an empty array, so callers must check for null. For
     * example, {READ_SMS, CAMERA} with only CAMERA denied gives {CAMERA}.
     */
    public static String[] getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissionList = new ArrayList<>();
            for (String permission : permissions) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissionList.add(permission);
                }
            }

            int len = deniedPermissionList.size();
            if (len > 0) {
                // The denied entries keep the order they had in the input array.
                String[] deniedPermissions = deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
                return deniedPermissions;
            }
        }

        return null;
    }

}
