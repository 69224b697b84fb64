package com.quameria.swiper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quameria.swiper.stubs.PcUsbSide;
import com.quameria.swiper.stubs.PhoneProvider;
import com.quameria.swiper.taskManager.ITask;
import com.quameria.swiper.taskManager.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PcUsbSide usb = new PcUsbSide();

    @Before
    public void setUp() {
        PhoneProvider.register(app);
        Robolectric.buildService(FileService.class).create();
    }

    @After
    public void tearDown() {
        TaskManager.getInstance().stop();
        FileService.connectModel = "USB";
        FileService.isUsbConnected = false;
    }

    @Test
    public void startsOverwriteServiceAndTheQueueAndTracksTheLink() throws Exception {
        occupyTheQueue();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverwriteService.class.getName(), started.getComponent().getClassName());
        usb.usbState(app, true);
        app.sendBroadcast(new Intent(FileService.ACTION_CONNECT_MODEL).putExtra("model", "WIFI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FileService.isUsbConnected);
        assertEquals("WIFI", FileService.connectModel);
        usb.usbState(app, false);
        app.sendBroadcast(new Intent(FileService.ACTION_CONNECT_MODEL).putExtra("model", "USB"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FileService.isUsbConnected);
        assertEquals("USB", FileService.connectModel);
    }

    @Test
    public void eachCommandQueuesItsTaskAndIncompleteOnesAreDropped() throws Exception {
        occupyTheQueue();
        JSONArray commands = new JSONArray("[{action:'action.swiper',times:1,swiperModule:'photo',ids:'1',isSelectAll:false},"
                + "{action:'swiper',times:1,swiperModule:'sms',ids:'1',isSelectAll:false},"
                + "{action:'action.swiper.module',module:'sms',threadId:'9'},"
                + "{action:'action.swiper.module',module:'photo',times:1},{action:'action.swiper.module',module:'video',times:1},"
                + "{action:'action.swiper.module',module:'music',times:1},{action:'action.swiper.module',module:'sms',threadId:'2',times:1},"
                + "{action:'videoSet'},{action:'videoSetOne',day:{time:20240601,images:[]}}]");
        for (int i = 0; i < commands.length(); i++) {
            usb.command(app, commands.getJSONObject(i));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SwiperTask, SwiperOneTask, SwiperPhotoModuleTask, SwiperVideoModuleTask, SwiperMusicModuleTask,"
                + " SwiperSmsModuleTask, VideoSetTask, VideoOneSetTask]", queued().toString());
        TaskManager.getInstance().clear();
        usb.command(app, new JSONObject("{action:'swiper',times:1,swiperModule:'photo',ids:'1',isSelectAll:false}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[SwiperDataTask]", queued().toString());
    }

    @Test
    public void aDayWithoutTimeDoesNotBreakTheNextCommand() throws Exception {
        occupyTheQueue();
        usb.command(app, new JSONObject("{action:'videoSetOne',day:{images:[]}}"));
        usb.command(app, new JSONObject("{action:'videoSet'}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(queued().contains("VideoSetTask"));
    }

    private void occupyTheQueue() throws Exception {
        usb.command(app, new JSONObject().put("action", FileService.ACTION_VIDEO_SIMPLE));
        assertTrue(PcLink.await(() -> PcUsbSide.file(FileService.ACTION_VIDEO_SIMPLE + "_start").isFile()));
    }

    private static List<String> queued() {
        List<String> names = new ArrayList<>();
        for (ITask task : TaskManager.getInstance().getAllTask()) {
            names.add(task.getClass().getSimpleName());
        }
        return names;
    }
}
