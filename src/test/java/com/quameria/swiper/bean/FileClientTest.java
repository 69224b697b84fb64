package com.quameria.swiper.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileClientTest {
    private final byte[] content = "raw file".getBytes(StandardCharsets.UTF_8);
    private File file;

    @Before
    public void setUp() throws Exception {
        file = new File(Files.createTempDirectory("send").toFile(), "notes.txt");
        Files.write(file.toPath(), content);
        FileClient.getInstance().initSocket("127.0.0.1");
    }

    @Test
    public void sendStreamsTheFileOnceThePcNamesIt() throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            pc.setSoTimeout(10_000);
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = pc.accept()) {
                    socket.setSoTimeout(10_000);
                    socket.getOutputStream().write((file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
                    return socket.getInputStream().readNBytes(content.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            FileClient.getInstance().initClient(new String[]{String.valueOf(pc.getLocalPort())});
            FileClient.getInstance().send(new JSONObject(), file);
            assertArrayEquals(content, received.get(10, TimeUnit.SECONDS));
        }
    }
}
