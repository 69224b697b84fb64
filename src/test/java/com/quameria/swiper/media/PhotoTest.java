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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    private Application app;
    private Photo photo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneProvider.register(app);
        photo = new Photo(app);
    }

    static long at(int month, int day, int hour, int minute, int second, int ms) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, minute, second);
        return c.getTimeInMillis() + ms;
    }

    private long image(String path, long taken) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("datetaken", taken);
        v.put("_size", 1000);
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
    }

    private static List<Long> ids(JSONArray images) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) ids.add(images.getJSONObject(i).getLong("id"));
        return ids;
    }

    @Test
    public void groupsByMonthThenWeekOrDay() throws Exception {
        // March 2024: Fri 1, Sun 3 (last ms of the week), Mon 4 (first ms), Sun 31; February: one photo
        long[] march = {at(3, 1, 8, 0, 0, 0), at(3, 3, 23, 59, 59, 999), at(3, 4, 0, 0, 0, 0), at(3, 31, 20, 0, 0, 0)};
        List<Long> marchIds = new ArrayList<>();
        for (long t : march) marchIds.add(image("/p/" + t + ".jpg", t));
        long feb = image("/p/feb.jpg", at(2, 10, 12, 0, 0, 0));

        JSONArray byWeek = photo.getPhotosMonthWeekSet();
        assertEquals(2, byWeek.length());
        assertEquals(202403, byWeek.getJSONObject(0).getInt("time"));
        JSONArray weeks = byWeek.getJSONObject(0).getJSONArray("weeks");
        List<Long> seen = new ArrayList<>();
        long previous = Long.MIN_VALUE;
        for (int w = 0; w < weeks.length(); w++) {
            JSONObject week = weeks.getJSONObject(w);
            assertTrue("weeks out of order", week.getLong("time") > previous);
            previous = week.getLong("time");
            seen.addAll(ids(week.getJSONArray("images")));
        }
        assertEquals(march[0], weeks.getJSONObject(0).getLong("time"));
        assertEquals(at(3, 25, 0, 0, 0, 0), weeks.getJSONObject(weeks.length() - 1).getLong("time"));
        assertEquals(5, weeks.length());
        assertEquals(marchIds.size(), seen.size());
        assertTrue(seen.containsAll(marchIds));
        assertEquals(List.of(marchIds.get(1), marchIds.get(0)), ids(weeks.getJSONObject(0).getJSONArray("images")));
        assertEquals(List.of(marchIds.get(2)), ids(weeks.getJSONObject(1).getJSONArray("images")));
        JSONArray febWeeks = byWeek.getJSONObject(1).getJSONArray("weeks");
        assertEquals(1, febWeeks.length());
        assertEquals(List.of(feb), ids(febWeeks.getJSONObject(0).getJSONArray("images")));

        JSONArray byDay = photo.getPhotosMonthDaySet();
        assertEquals(202403, byDay.getJSONObject(0).getInt("time"));
        JSONArray days = byDay.getJSONObject(0).getJSONArray("days");
        int[] expected = {20240331, 20240304, 20240303, 20240301};
        assertEquals(expected.length, days.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], days.getJSONObject(i).getInt("time"));
            assertEquals(List.of(marchIds.get(3 - i)), ids(days.getJSONObject(i).getJSONArray("images")));
        }
        assertEquals(20240210, byDay.getJSONObject(1).getJSONArray("days").getJSONObject(0).getInt("time"));
    }

    @Test
    public void rangeIsInclusiveAndAllListsEveryPhotoWithThumbnail() throws Exception {
        File png = new File(Environment.getExternalStorageDirectory(), "DCIM/p.png");
        png.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        long start = at(6, 1, 0, 0, 0, 0), end = at(6, 30, 0, 0, 0, 0);
        image("/p/before.jpg", start - 1);
        long first = image(png.getPath(), start);
        long last = image("/p/last.jpg", end);
        image("/p/after.jpg", end + 1);
        File notImage = new File(png.getParentFile(), "text.jpg");
        Files.writeString(notImage.toPath(), "not an image");
        long undecodable = image(notImage.getPath(), start - 2);

        JSONArray range = photo.getPhotoSet(start, end, true);
        assertEquals(List.of(last, first), ids(range));
        assertEquals(end, range.getJSONObject(0).getLong("taken"));
        assertFalse(range.getJSONObject(0).has("thumb"));
        assertTrue(range.getJSONObject(1).getString("thumb").startsWith("data:image/png;base64,"));
        assertFalse(photo.getPhotoSet(start, end, false).getJSONObject(1).has("thumb"));

        JSONArray all = photo.getAllPhotos();
        assertEquals(5, all.length());
        assertEquals(5, photo.getTotalCount());
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (p.getLong("id") != undecodable) assertEquals(p.getString("path"), p.getLong("id") == first, p.has("thumb"));
        }
    }
}
