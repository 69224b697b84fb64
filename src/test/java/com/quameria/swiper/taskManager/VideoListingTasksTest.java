package com.quameria.swiper.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import com.quameria.swiper.media.Video;
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.stubs.PcUsbSide;
import com.quameria.swiper.stubs.PhoneProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListingTasksTest {
    private Application app;
    private ServiceController<FileService> service;
    private final PcUsbSide usb = new PcUsbSide();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneProvider.register(app);
        FileService.connectModel = "USB";
        service = Robolectric.buildService(FileService.class).create();
        usb.usbState(app, true);
    }

    @After
    public void tearDown() {
        service.destroy();
        FileService.connectModel = "USB";
        FileService.isUsbConnected = false;
    }

    static long at(int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private long video(String path, long taken, long modified) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("datetaken", taken);
        v.put("date_modified", modified);
        v.put("_size", 3_000_000_000L);
        v.put("duration", 7000);
        v.put("mime_type", "video/mp4");
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v));
    }

    private JSONArray command(String action, String taskName, JSONObject day) throws Exception {
        usb.command(app, new JSONObject().put("action", action).putOpt("day", day));
        String result = usb.awaitResultAndRelease(taskName, 20_000);
        assertNotNull(taskName + " gave no result", result);
        return new JSONArray(result);
    }

    @Test
    public void videoSetGroupsByMonthThenDayNewestFirst() throws Exception {
        long a = video("/m/a.mp4", at(3, 2, 10), 1);
        long b = video("/m/b.mp4", at(3, 15, 9), 2);
        long c = video("/m/c.mp4", at(3, 15, 18), 3);
        long d = video("/m/d.mp4", at(2, 28, 12), 4);

        JSONArray months = command("videoSet", "videoSet", null);

        assertEquals(2, months.length());
        assertEquals(202403, months.getJSONObject(0).getInt("time"));
        assertEquals(202402, months.getJSONObject(1).getInt("time"));
        JSONArray march = months.getJSONObject(0).getJSONArray("days");
        assertEquals(2, march.length());
        assertEquals(20240315, march.getJSONObject(0).getInt("time"));
        JSONArray day15 = march.getJSONObject(0).getJSONArray("images");
        assertEquals(c, day15.getJSONObject(0).getLong("id"));
        assertEquals(b, day15.getJSONObject(1).getLong("id"));
        JSONObject first = day15.getJSONObject(0);
        assertEquals("/m/c.mp4", first.getString("path"));
        assertEquals("c.mp4", first.getString("name"));
        assertEquals(at(3, 15, 18), first.getLong("taken"));
        assertEquals(3_000_000_000L, first.getLong("size"));
        assertEquals(7000, first.getInt("duration"));
        assertEquals("video/mp4", first.getString("type"));
        assertEquals(20240302, march.getJSONObject(1).getInt("time"));
        assertEquals(a, march.getJSONObject(1).getJSONArray("images").getJSONObject(0).getLong("id"));
        JSONObject feb = months.getJSONObject(1).getJSONArray("days").getJSONObject(0);
        assertEquals(20240228, feb.getInt("time"));
        assertEquals(d, feb.getJSONArray("images").getJSONObject(0).getLong("id"));
    }

    @Test
    public void videoSetOneAddsAThumbnailForEachExistingFile() throws Exception {
        File frame = new File(Environment.getExternalStorageDirectory(), "DCIM/frame.png");
        frame.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", frame);
        long shown = video(frame.getPath(), at(5, 4, 10), 1);
        video("/missing/gone.mp4", at(5, 4, 9), 2);
        JSONObject day = new Video(app).getVideosMonthDaySet().getJSONObject(0).getJSONArray("days").getJSONObject(0);

        JSONArray images = command("videoSetOne", "videoSetOne_20240504", day);

        assertEquals(2, images.length());
        assertEquals(shown, images.getJSONObject(0).getLong("id"));
        String data = images.getJSONObject(0).getString("data");
        assertTrue(data, data.startsWith("data:image/png;base64,"));
        byte[] png = Base64.getDecoder().decode(data.substring("data:image/png;base64,".length()));
        BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(png));
        assertNotNull("not a PNG", thumb);
        assertEquals(100, Math.min(thumb.getWidth(), thumb.getHeight()));
        assertTrue(thumb.getWidth() + "x" + thumb.getHeight(), thumb.getWidth() < 320);
        assertFalse(images.getJSONObject(1).has("data"));
    }

    @Test
    public void videoSimpleListsTheVideoIdsLatestModifiedFirst() throws Exception {
        long older = video("/m/x.mp4", at(1, 1, 1), 100);
        long newer = video("/m/y.mp4", at(1, 1, 2), 200);
        ContentValues photo = new ContentValues();
        photo.put("_data", "/p/z.jpg");
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);

        JSONArray ids = command("action.video.simple", "action.video.simple", null);

        assertEquals(new JSONArray().put(String.valueOf(newer)).put(String.valueOf(older)).toString(), ids.toString());
    }
}
