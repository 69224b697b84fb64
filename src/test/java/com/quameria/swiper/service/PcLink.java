package com.quameria.swiper.service;

import android.app.Application;

import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.stubs.PcStandIn;
import com.quameria.swiper.stubs.PcUsbSide;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The PC linking to the app: FileService started, then action.connect over adb to a started PcStandIn. */
public final class PcLink {
    public static PcStandIn overWifi(Application app) throws Exception {
        Robolectric.buildService(FileService.class).create();
        PcStandIn pc = new PcStandIn().start();
        connect(app, pc.webSocketPort(), pc.filePort());
        if (!await(() -> "WIFI".equals(FileService.connectModel))) throw new AssertionError("no Wi-Fi link");
        return pc;
    }

    public static void connect(Application app, int port, int filePort) throws Exception {
        new PcUsbSide().command(app, new JSONObject().put("action", FileService.ACTION_CONNECT).put("ip", "127.0.0.1")
                .put("port", port).put("ports", new JSONArray().put(String.valueOf(filePort))));
    }

    public static void unlink(Closeable pc) throws IOException {
        MessageClient.getInstance().close();
        if (pc != null) pc.close();
        FileService.connectModel = "USB";
    }

    /** Polls for up to 10 s, delivering the app's broadcasts in between. */
    public static boolean await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            PcStandIn.idleMainLooperIfOnMainThread();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
