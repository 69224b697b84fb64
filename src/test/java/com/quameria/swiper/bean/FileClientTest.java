package com.quameria.swiper.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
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

    @Test
    public void sendAndExportGiveFalseWithoutThePc() throws Exception {
        int gone;
        try (ServerSocket pc = new ServerSocket(0)) {
            gone = pc.getLocalPort();
        }
        FileClient.getInstance().initClient(new String[]{String.valueOf(gone)});
        assertFalse(FileClient.getInstance().send(new JSONObject(), file));
        assertFalse(FileClient.getInstance().export(new JSONObject(), file));
    }

    @Test
    public void aBusySocketIsNotTakenOverByTheNextTransfer() throws Exception {
        try (ServerSocket one = new ServerSocket(0); ServerSocket two = new ServerSocket(0)) {
            FileClient.getInstance().initClient(new String[]{String.valueOf(one.getLocalPort()), String.valueOf(two.getLocalPort())});
            Socket first = FileClient.getInstance().getNotWorkingSocket();
            Socket second = FileClient.getInstance().getNotWorkingSocket();
            assertEquals(one.getLocalPort(), first.getPort());
            assertEquals(two.getLocalPort(), second.getPort());
            FileClient.getInstance().close();
            assertTrue(first.isClosed() && second.isClosed());
        }
    }

    @Test
    public void rawReceiveKeepsTheBytesAndFailsOnAShortFile() throws Exception {
        byte[] sent = {'a', '\r', '\n', 'b', '\n', 0, (byte) 0xFF};
        File target = new File(file.getParentFile(), "got.bin");
        assertTrue(receive(sent, sent.length, target));
        assertArrayEquals(sent, Files.readAllBytes(target.toPath()));
        assertFalse(receive(sent, sent.length + 1, target));
    }

    /** The raw ReceiveFileBean.start against a PC that reads the header, sends the bytes and closes. */
    private static boolean receive(byte[] bytes, long fileSize, File target) throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            CompletableFuture.runAsync(() -> {
                try (Socket s = pc.accept()) {
                    InputStream header = s.getInputStream();
                    while (header.read() != '}') {
                        // the header is one JSON object
                    }
                    s.getOutputStream().write(bytes);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            try (Socket socket = new Socket("127.0.0.1", pc.getLocalPort())) {
                return new ReceiveFileBean().start(socket, new JSONObject().put("fileSize", fileSize), target);
            }
        }
    }

    @Test
    public void anErrorStatusFailsTheTransferAndLeavesTheTarget() throws Exception {
        MockWebServer pc = new MockWebServer();
        pc.enqueue(new MockResponse().setResponseCode(500));
        pc.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
        pc.start(InetAddress.getByName("127.0.0.1"), 0);
        try (Socket socket = new Socket("127.0.0.1", pc.getPort())) {
            JSONObject task = new JSONObject().put("taskName", "t").put("destFileDir", file.getParent())
                    .put("destFileName", file.getName());
            SendFileBean upload = new SendFileBean();
            assertFalse(upload.start(socket, task, file));
            upload.stop();

            CompletableFuture<Exception> failed = new CompletableFuture<>();
            ReceiveFileBean download = new ReceiveFileBean();
            download.start(socket, task, file, new FileActionBase.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    failed.complete(null);
                }

                @Override
                public void onDownloading(int progress) {
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    failed.complete(e);
                }
            });
            assertNotNull(failed.get(10, TimeUnit.SECONDS));
            download.stop();
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        } finally {
            pc.shutdown();
        }
    }
}
