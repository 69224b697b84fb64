package com.quameria.swiper.provider;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {
    @Test
    public void sharesAFileUnderExternalStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), "swiper/result.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{}".getBytes());

        Uri uri = FileProvider.getUriForFile(app, GenericFileProvider.PROVIDER_NAME, file);
        assertEquals("content://" + GenericFileProvider.PROVIDER_NAME + "/external_files/swiper/result.json",
                uri.toString());
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("result.json", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(2, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
