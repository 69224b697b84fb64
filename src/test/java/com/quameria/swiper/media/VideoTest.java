package com.quameria.swiper.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.quameria.swiper.stubs.PhoneProvider;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private long video(String name, long taken, long modified) {
        ContentValues v = new ContentValues();
        v.put("_data", "/m/" + name);
        v.put("datetaken", taken);
        v.put("date_modified", modified);
        v.put("_size", 5000);
        v.put("duration", 1200);
        v.put("mime_type", "video/mp4");
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v));
    }

    @Test
    public void rangeIsInclusiveAndAllCarryTheThumbnailRow() throws Exception {
        PhoneProvider.register(app);
        long start = 1_700_000_000_000L, end = 1_700_500_000_000L;
        long before = video("before.mp4", start - 1, 4);
        long first = video("first.mp4", start, 1);
        long last = video("last.mp4", end, 3);
        long after = video("after.mp4", end + 1, 2);
        File png = new File(Environment.getExternalStorageDirectory(), "thumbs/first.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        ContentValues thumb = new ContentValues();
        thumb.put("video_id", first);
        thumb.put("_data", png.getPath());
        app.getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumb);

        JSONArray range = new Video(app).getVideoSet(start, end, true);
        assertEquals(2, range.length());
        JSONObject newest = range.getJSONObject(0);
        assertEquals(last, newest.getLong("id"));
        assertEquals(end, newest.getLong("taken"));
        assertEquals("/m/last.mp4", newest.getString("path"));
        assertEquals("last.mp4", newest.getString("name"));
        assertEquals(5000, newest.getLong("size"));
        assertEquals(1200, newest.getInt("duration"));
        assertEquals("video/mp4", newest.getString("type"));
        assertFalse(newest.has("thumb"));
        assertEquals(first, range.getJSONObject(1).getLong("id"));
        assertTrue(range.getJSONObject(1).getString("thumb").startsWith("data:image/png;base64,"));
        assertFalse(new Video(app).getVideoSet(start, end, false).getJSONObject(1).has("thumb"));

        JSONArray all = new Video(app).getAllVideos();
        long[] byModified = {before, last, after, first};
        assertEquals(byModified.length, all.length());
        for (int i = 0; i < byModified.length; i++) {
            assertEquals(byModified[i], all.getJSONObject(i).getLong("id"));
            assertEquals(byModified[i] == first, all.getJSONObject(i).has("thumb"));
        }
        assertEquals(4, new Video(app).getTotalCount());
    }
}
