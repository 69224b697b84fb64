package com.quameria.swiper.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.quameria.swiper.media.Photo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Thumbnails as Base64 text of a PNG; callers label it image/png.
 */
public class ImgUtil {

    public static Bitmap getThumbnail(Context context, Uri uri, int size) throws IOException {
        return new Photo(context).getThumbnail(uri, size);
    }

    /**
     * Scales the bitmap to fit width x height, keeping its shape, and encodes it.
     */
    public static String compressBitmapToBase64(Bitmap bitmap, int quality, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        Bitmap scaled = bitmap;
        if (scale < 1) {
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return encode(scaled, quality);
    }

    /**
     * Null for a null bitmap (a file that does not decode).
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        return bitmap == null ? null : encode(bitmap, 100);
    }

    private static String encode(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
