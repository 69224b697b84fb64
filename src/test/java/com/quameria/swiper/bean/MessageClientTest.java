package com.quameria.swiper.bean;

import static com.quameria.swiper.service.PcLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.quameria.swiper.service.FileService;
import com.quameria.swiper.service.PcLink;
import com.quameria.swiper.stubs.PcStandIn;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MessageClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private Closeable linked;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone1");
        IntentFilter filter = new IntentFilter("action.connect.status");
        filter.addAction("action.stop.erase");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    @After
    public void tearDown() throws Exception {
        PcLink.unlink(linked);
    }

    @Test
    public void linksToThePcAndTurnsItsMessagesIntoBroadcasts() throws Exception {
        PcStandIn pc = PcLink.overWifi(app);
        linked = pc;
        JSONObject ready = pc.awaitMessage(m -> "ready".equals(m.optString("type")), 10_000);
        assertEquals("phone1" + Build.SERIAL, ready.getString("clientId"));
        assertEquals("connected", got.get(0).getStringExtra("status"));
        assertEquals("WIFI", got.get(0).getStringExtra("model"));
        assertTrue(await(() -> pc.heartbeats() == 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(await(() -> pc.heartbeats() == 2));

        JSONObject stop = new JSONObject().put("action", "action.stop.erase").put("taskId", "t1");
        pc.send(stop);
        assertTrue(await(() -> got.size() == 2));
        assertEquals("WIFI", got.get(1).getStringExtra("model"));
        assertEquals(stop.toString(), got.get(1).getStringExtra("data"));
        assertEquals("t1", got.get(1).getStringExtra("taskId"));
        assertEquals(app.getPackageName(), got.get(1).getPackage());
    }

    @Test
    public void aPcClosingTheLinkGivesModelUsb() throws Exception {
        MockWebServer closingPc = new MockWebServer();
        linked = closingPc;
        closingPc.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.close(1000, "pc closed");
            }
        }));
        closingPc.start(InetAddress.getByName("127.0.0.1"), 0);
        Robolectric.buildService(FileService.class).create();
        PcLink.connect(app, closingPc.getPort(), 1);
        assertTrue(await(() -> got.size() == 2));
        assertEquals("disconnect", got.get(1).getStringExtra("status"));
        assertEquals("USB", FileService.connectModel);
    }

    @Test
    public void aLinkResetByThePcGivesModelUsb() throws Exception {
        ServerSocket pc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        linked = pc;
        CompletableFuture.runAsync(() -> {
            try (Socket s = pc.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String key = null;
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                in.read(); // the app's "ready": it is linked
                s.setSoLinger(true, 0); // so closing resets the connection
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Robolectric.buildService(FileService.class).create();
        PcLink.connect(app, pc.getLocalPort(), 1);
        assertTrue(await(() -> got.size() == 2));
        assertEquals("connected", got.get(0).getStringExtra("status"));
        assertEquals("disconnect", got.get(1).getStringExtra("status"));
        assertEquals("USB", FileService.connectModel);
    }
}
