package com.quameria.swiper.service;

import static com.quameria.swiper.service.PcLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quameria.swiper.stubs.PcUsbSide;
import com.quameria.swiper.utils.JNIUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class OverwriteServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File bigfile = new File(Environment.getExternalStorageDirectory(), "bigfile");
    private ServiceController<OverwriteService> service;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        FileService.connectModel = "USB";
        FileService.isUsbConnected = true;
        service = Robolectric.buildService(OverwriteService.class).create();
    }

    @After
    public void tearDown() {
        FileService.isUsbConnected = false;
        service.destroy();
    }

    @Test
    public void initClearsLeftoversAndRecordsZeroProgress() throws Exception {
        Files.write(bigfile.toPath(), new byte[16]);
        Files.write(PcUsbSide.file("eraseProcess").toPath(), "{}".getBytes());
        broadcast(new Intent(OverwriteService.ACTION_ERASE_INIT));
        assertTrue(await(() -> !bigfile.exists() && "0".equals(progress().optString("percent"))));
        assertEquals("eraseProcess", progress().optString("type"));
    }

    @Test
    public void startFillsTheFreeSpaceUntilStopped() throws Exception {
        Files.write(PcUsbSide.file("eraseProcess").toPath(), "{}".getBytes());
        broadcast(new Intent("action.start.erase").putExtra("times", 1));
        for (long end = System.currentTimeMillis() + 10_000; bigfile.length() == 0 && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        assertTrue(bigfile.length() > 0);
        broadcast(new Intent("action.stop.erase"));
        await(() -> !bigfile.exists() || bigfile.length() > 64 << 20);
        assertFalse(bigfile.exists());
        assertEquals(0, progress().optInt("percent", -1));
    }

    @Test
    public void progressIsRecordedUntilTheSpaceIsFull() throws Exception {
        Files.createSymbolicLink(bigfile.toPath(), Paths.get("/dev/null"));
        broadcast(new Intent("action.start.erase").putExtra("times", 1));
        assertTrue(await(() -> progress().optInt("percent") == 75));
        broadcast(new Intent(OverwriteService.ACTION_FULL_SPACE));
        assertTrue(await(() -> progress().optBoolean("finish")));
        assertEquals(100, progress().optInt("percent"));
        assertFalse(Files.exists(bigfile.toPath(), LinkOption.NOFOLLOW_LINKS));
    }

    @Test
    public void withoutStoragePermissionDestroyStillClearsTheFill() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<OverwriteService> unset = Robolectric.buildService(OverwriteService.class).create();
        Files.write(bigfile.toPath(), new byte[16]);
        unset.destroy();
        assertFalse(bigfile.exists());
    }

    @Test
    public void fallocateGivesAFileOfTheSizeAskedFor() throws Exception {
        File reserved = new File(Files.createTempDirectory("fallocate").toFile(), "fallocate0");
        assertTrue(new JNIUtil().creatFile(reserved.getPath(), 1 << 20));
        assertEquals(1 << 20, reserved.length());
        assertFalse(new JNIUtil().creatFile(new File(reserved, "no/such/dir").getPath(), 1));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject progress() {
        try {
            return new JSONObject(new String(Files.readAllBytes(PcUsbSide.file("eraseProcess").toPath())));
        } catch (Exception partlyWritten) {
            return new JSONObject();
        }
    }
}
