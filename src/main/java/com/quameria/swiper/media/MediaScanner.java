package com.quameria.swiper.media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.List;

/**
 * Asks the media scanner to rescan paths, so the media store drops rows of deleted files.
 */
public class MediaScanner {
    private Context context;

    public MediaScanner(Context context) {
        // the scan outlives the caller, so hold the application context
        this.context = context.getApplicationContext();
    }

    /**
     * mimeTypes runs parallel to paths; a null entry lets the scanner infer the type. The scan
     * runs asynchronously.
     */
    public void scanFiles(List<String> paths, List<String> mimeTypes) {
        MediaScannerConnection.scanFile(context, paths.toArray(new String[0]),
                mimeTypes.toArray(new String[0]), null);
    }
}
