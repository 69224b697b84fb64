package com.quameria.swiper.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 全局共用一个Toast对象，再次显示时只更新其文本，避免多个Toast排队显示。
 */
public class T {
    /**
     * One shared toast: later calls only replace its text, so the duration set when it was first
     * created applies to every later call, whichever method is used.
     */
    private static Toast toast;

    public static void showShort(Context context, CharSequence charSequence) {
        if (toast == null) {
            // The first caller's context and duration are kept for as long as this toast exists.
            toast = Toast.makeText(context, charSequence, Toast.LENGTH_SHORT);
        } else {
            toast.setText(charSequence);
        }
        toast.show();
    }

    public static void showShort(Context context, int res) {
        if (toast == null) {
            toast = Toast.makeText(context, res, Toast.LENGTH_SHORT);
        } else {
            toast.setText(res);
        }
        toast.show();
    }

    public static void showLong(Context context, CharSequence charSequence) {
        if (toast == null) {
            toast = Toast.makeText(context, charSequence, Toast.LENGTH_LONG);
        } else {
            toast.setText(charSequence);
        }
        toast.show();
    }

    public static void showLong(Context context, int res) {
        if (toast == null) {
            toast = Toast.makeText(context, res, Toast.LENGTH_LONG);
        } else {
            toast.setText(res);
        }
        toast.show();
    }

    public static void show(Context context, CharSequence charSequence, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, charSequence, duration);
        } else {
            toast.setText(charSequence);
        }
        toast.show();
    }

    public static void show(Context context, int res, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, res, duration);
        } else {
            toast.setText(res);
        }
        toast.show();
    }

    /**
     * Cancels the toast but keeps the object, so the next show reuses it with its original
     * duration.
     */
    public static void hideToast() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
