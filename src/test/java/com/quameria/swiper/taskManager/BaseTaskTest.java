package com.quameria.swiper.taskManager;

import static com.quameria.swiper.service.PcLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.quameria.swiper.service.FileService;
import com.quameria.swiper.service.PcLink;
import com.quameria.swiper.stubs.PcStandIn;
import com.quameria.swiper.stubs.PcUsbSide;
import com.quameria.swiper.stubs.PhoneProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseTaskTest {
    private static final String NAME = FileService.ACTION_VIDEO_SIMPLE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final JSONObject command = new JSONObject();
    private PcStandIn pc;

    @Before
    public void setUp() throws Exception {
        PhoneProvider.register(app);
        ContentValues video = new ContentValues();
        video.put(MediaStore.Video.Media.DATA, "/sdcard/a.mp4");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        command.put("action", NAME);
    }

    @After
    public void tearDown() throws Exception {
        TaskManager.getInstance().stop();
        if (pc != null) PcLink.unlink(pc);
    }

    @Test
    public void overUsbTheTaskWaitsUntilThePcDeletesItsStartMarker() throws Exception {
        Robolectric.buildService(FileService.class).create();
        PcUsbSide usb = new PcUsbSide();
        usb.command(app, command);
        assertTrue(await(() -> PcUsbSide.file(NAME + "_start").isFile()));
        JSONObject start = new JSONObject(usb.pullText(NAME + "_start"));
        assertEquals("start", start.getString("type"));
        assertEquals(NAME, start.getString("taskName"));
        assertEquals("[\"1\"]", usb.pullText(NAME));
        assertEquals(5, start.getLong("fileSize"));
        Thread.sleep(200);
        assertEquals(1, TaskManager.getInstance().getRunningTask().size());
        usb.delete(NAME + "_start");
        assertTrue(await(() -> TaskManager.getInstance().getRunningTask().isEmpty()));
    }

    @Test
    public void overWifiTheStartMessageAndTheUploadReachThePc() throws Exception {
        pc = PcLink.overWifi(app);
        pc.send(command);
        JSONObject start = pc.awaitMessage(m -> "start".equals(m.optString("type")), 10_000);
        assertEquals(NAME, start.getString("taskName"));
        PcStandIn.ReceivedFile upload = pc.awaitFile(NAME, 10_000);
        assertEquals(NAME, upload.taskName);
        assertEquals("[\"1\"]", upload.text());
        assertEquals(upload.size(), start.getLong("fileSize"));
    }
}
