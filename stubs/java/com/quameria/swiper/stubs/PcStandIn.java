// Stands in for the PC program of the data-erasure tool: the side that commands the phone over
// Wi-Fi (a WebSocket for messages, one file port for HTTP upload/download and the raw export).
// Test code only; it listens on 127.0.0.1 and nowhere else. See PcUsbSide for the adb side.
package com.quameria.swiper.stubs;

import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The PC's side of the Wi-Fi link.
 *
 * <pre>
 * PcStandIn pc = new PcStandIn(System.out::println);   // or null for no printing
 * pc.start();
 * MessageClient.getInstance().connect("127.0.0.1", pc.webSocketPort());
 * JSONObject ready = pc.awaitMessage(m -&gt; "ready".equals(m.optString("type")), 5000);
 * FileClient.getInstance().initSocket("127.0.0.1");
 * FileClient.getInstance().initClient(new String[]{String.valueOf(pc.filePort())});
 * ...
 * pc.close();
 * </pre>
 *
 * The app learns its link mode from the "action.connect.model" broadcast MessageClient sends on
 * connect, so a FileService that should run Wi-Fi tasks must be created before connecting.
 *
 * Every wait polls in real time and, when called on the main looper's thread under Robolectric,
 * idles the main looper between polls (see {@link #pump}), so broadcasts the app sends from its
 * network threads get delivered while the test waits.
 */
public class PcStandIn implements Closeable {

    /** One file the PC received: an HTTP upload ("upload") or a raw export ("export"). */
    public static final class ReceivedFile {
        public final String kind;
        /** From the upload URL; null for an export (its header carries no task name). */
        public final String taskName;
        public final String name;
        private final byte[] bytes;

        ReceivedFile(String kind, String taskName, String name, byte[] bytes) {
            this.kind = kind;
            this.taskName = taskName;
            this.name = name;
            this.bytes = bytes;
        }

        public byte[] bytes() {
            return bytes.clone();
        }

        public int size() {
            return bytes.length;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return kind + " task=" + taskName + " name=" + name + " size=" + bytes.length;
        }
    }

    private static final String LOOPBACK = "127.0.0.1";
    /** Held so its level sticks (java.util.logging keeps loggers weakly). */
    private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final int MAX_BODY = 256 * 1024 * 1024;
    private static final int MAX_HEADER = 64 * 1024;
    private static final int BUSY_READ_TIMEOUT_MS = 60_000;

    /** Printer hook; null prints nothing. */
    private final Consumer<String> log;
    /** When true (default), a finished "eraseProcess" is answered with action.stop.erase. */
    public volatile boolean autoStopErase = true;
    /** Run between polls of every wait; by default idles the main looper when on its thread. */
    public volatile Runnable pump = PcStandIn::idleMainLooperIfOnMainThread;

    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private final List<ReceivedFile> files = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> offered = new ConcurrentHashMap<>();
    private final List<String> served = new CopyOnWriteArrayList<>();
    private final AtomicInteger heartbeats = new AtomicInteger();
    private final List<WebSocket> openSockets = new CopyOnWriteArrayList<>();
    private volatile String lastStartTaskName;

    private MockWebServer webServer;
    private ServerSocket fileServer;
    private ExecutorService fileThreads;
    private final Set<Socket> fileConnections = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public PcStandIn() {
        this(null);
    }

    public PcStandIn(Consumer<String> log) {
        this.log = log;
    }

    // ------------------------------------------------------------------ life cycle

    /** Starts the WebSocket server and the file port, both on 127.0.0.1 with free ports. */
    public synchronized PcStandIn start() throws IOException {
        if (webServer != null) throw new IllegalStateException("already started");
        MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
        InetAddress loopback = InetAddress.getByName(LOOPBACK);

        webServer = new MockWebServer();
        final WebSocketListener listener = new PcWebSocketListener();
        webServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String upgrade = request.getHeader("Upgrade");
                if (upgrade != null && upgrade.equalsIgnoreCase("websocket")) {
                    return new MockResponse().withWebSocketUpgrade(listener);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        webServer.start(loopback, 0);

        fileServer = new ServerSocket(0, 50, loopback);
        fileThreads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "pc-file-port");
            t.setDaemon(true);
            return t;
        });
        fileThreads.execute(this::acceptLoop);
        print("PC listening: websocket ws://" + LOOPBACK + ":" + webSocketPort()
                + ", file port " + LOOPBACK + ":" + filePort());
        return this;
    }

    public int webSocketPort() {
        return webServer.getPort();
    }

    public int filePort() {
        return fileServer.getLocalPort();
    }

    public String host() {
        return LOOPBACK;
    }

    /** Closes the WebSocket(s), both servers and every open file connection. */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        for (WebSocket ws : openSockets) {
            ws.close(1000, "pc closed");
        }
        closeQuietly(fileServer);
        for (Socket s : fileConnections) closeQuietly(s);
        if (fileThreads != null) {
            fileThreads.shutdownNow();
            try {
                fileThreads.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (webServer != null) {
            try {
                webServer.shutdown();
            } catch (IOException e) {
                print("PC websocket server shutdown: " + e);
            }
        }
        print("PC closed");
    }

    // ------------------------------------------------------------------ WebSocket side

    /** Sends one command (a JSON object with "action") to the app. False when not connected. */
    public boolean send(JSONObject command) {
        WebSocket ws = currentSocket();
        if (ws == null) {
            print("PC -> (not connected, dropped) " + command);
            return false;
        }
        print("PC -> " + command);
        return ws.send(command.toString());
    }

    public boolean isConnected() {
        return currentSocket() != null;
    }

    /** Waits until the app's WebSocket is open. */
    public boolean awaitConnected(long timeoutMs) {
        return await(() -> isConnected() ? Boolean.TRUE : null, timeoutMs) != null;
    }

    /** A snapshot of the non-empty messages the app sent, in order. */
    public List<JSONObject> messages() {
        return Collections.unmodifiableList(new ArrayList<>(messages));
    }

    public int messageCount() {
        return messages.size();
    }

    /** Empty text frames (the app's heartbeats). */
    public int heartbeats() {
        return heartbeats.get();
    }

    /** The taskName of the last "start" message, or null. */
    public String lastStartTaskName() {
        return lastStartTaskName;
    }

    /** First message (from the beginning) matching, or null after timeoutMs. */
    public JSONObject awaitMessage(Predicate<JSONObject> matching, long timeoutMs) {
        return awaitMessage(0, matching, timeoutMs);
    }

    /** First message with index &gt;= fromIndex (see messageCount()) matching, or null. */
    public JSONObject awaitMessage(int fromIndex, Predicate<JSONObject> matching, long timeoutMs) {
        return await(() -> {
            List<JSONObject> snapshot = new ArrayList<>(messages);
            for (int i = Math.max(0, fromIndex); i < snapshot.size(); i++) {
                if (matching.test(snapshot.get(i))) return snapshot.get(i);
            }
            return null;
        }, timeoutMs);
    }

    private WebSocket currentSocket() {
        List<WebSocket> open = new ArrayList<>(openSockets);
        return open.isEmpty() ? null : open.get(open.size() - 1);
    }

    private final class PcWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            openSockets.add(webSocket);
            print("PC websocket: app connected");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (text.isEmpty()) {
                heartbeats.incrementAndGet();
                return;
            }
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (JSONException e) {
                message = new JSONObject();
                try {
                    message.put("unparsed", text);
                } catch (JSONException ignored) {
                    // a string value under a fixed key cannot fail
                }
            }
            String type = message.optString("type");
            if ("start".equals(type) && message.has("taskName")) {
                lastStartTaskName = message.optString("taskName");
            }
            messages.add(message);
            print("PC <- " + text);

            if ("eraseProcess".equals(type) && message.optBoolean("finish", false) && autoStopErase) {
                String taskId = lastStartTaskName;
                if (taskId == null) {
                    print("PC: erase finished but no start message named a task; no stop sent");
                    return;
                }
                JSONObject stop = new JSONObject();
                try {
                    stop.put("action", "action.stop.erase");
                    stop.put("taskId", taskId);
                } catch (JSONException ignored) {
                    // string values cannot fail
                }
                print("PC -> " + stop);
                webSocket.send(stop.toString());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            openSockets.remove(webSocket);
            webSocket.close(1000, null);
            print("PC websocket: app closing " + code + " " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            openSockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            openSockets.remove(webSocket);
            if (!closed) print("PC websocket failure: " + t);
        }
    }

    // ------------------------------------------------------------------ files

    /** Offers a file for the app's download GET /receiveFile/&lt;taskName&gt;. */
    public void offerFile(String taskName, byte[] content) {
        offered.put(taskName, content.clone());
    }

    /** Task names whose offered file was downloaded, in order. */
    public List<String> served() {
        return Collections.unmodifiableList(new ArrayList<>(served));
    }

    /** A snapshot of the files received (uploads and exports), in order. */
    public List<ReceivedFile> files() {
        return Collections.unmodifiableList(new ArrayList<>(files));
    }

    public int fileCount() {
        return files.size();
    }

    /** First received file with this file name, or null after timeoutMs. */
    public ReceivedFile awaitFile(String name, long timeoutMs) {
        return awaitFile(0, f -> f.name.equals(name), timeoutMs);
    }

    /** First received file with index &gt;= fromIndex (see fileCount()) matching, or null. */
    public ReceivedFile awaitFile(int fromIndex, Predicate<ReceivedFile> matching, long timeoutMs) {
        return await(() -> {
            List<ReceivedFile> snapshot = new ArrayList<>(files);
            for (int i = Math.max(0, fromIndex); i < snapshot.size(); i++) {
                if (matching.test(snapshot.get(i))) return snapshot.get(i);
            }
            return null;
        }, timeoutMs);
    }

    private void acceptLoop() {
        while (!closed) {
            Socket socket;
            try {
                socket = fileServer.accept();
            } catch (IOException e) {
                if (!closed) print("PC file port accept failed: " + e);
                return;
            }
            fileConnections.add(socket);
            if (closed) { // close() may have swept the set before this one was added
                closeQuietly(socket);
                fileConnections.remove(socket);
                return;
            }
            try {
                fileThreads.execute(() -> serve(socket));
            } catch (RuntimeException rejected) {
                closeQuietly(socket);
                fileConnections.remove(socket);
            }
        }
    }

    /** One connection: the first byte tells HTTP ("GET"/"POST") from the export header ("{"). */
    private void serve(Socket socket) {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.mark(1);
            int first = in.read(); // an idle connection blocks here until either side closes
            if (first < 0) return;
            in.reset();
            socket.setSoTimeout(BUSY_READ_TIMEOUT_MS);
            if (first == '{') {
                serveRaw(in, out);
            } else if (first == 'G' || first == 'P') {
                serveHttp(in, out);
            } else {
                print("PC file port: unknown first byte 0x" + Integer.toHexString(first) + ", closing");
            }
        } catch (IOException e) {
            if (!closed && !(e instanceof SocketException)) print("PC file port: " + e);
        } finally {
            closeQuietly(socket);
            fileConnections.remove(socket);
        }
    }

    // --- raw export: JSON header without newline, PC answers "name\n", then exactly size bytes.

    private void serveRaw(InputStream in, OutputStream out) throws IOException {
        String headerText = readJsonObject(in);
        JSONObject header;
        try {
            header = new JSONObject(headerText);
        } catch (JSONException e) {
            print("PC file port: bad header " + shorten(headerText));
            return;
        }
        if (!header.optBoolean("export", false)) {
            print("PC file port: header without \"export\":true, closing: " + headerText);
            return;
        }
        String name = header.optString("name");
        long size;
        try {
            size = Long.parseLong(String.valueOf(header.get("size")).trim());
        } catch (JSONException | NumberFormatException e) {
            print("PC file port: export header without a size: " + headerText);
            return;
        }
        if (size < 0 || size > MAX_BODY) {
            print("PC file port: export size out of bounds: " + size);
            return;
        }
        print("PC <- export header " + headerText);
        out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        byte[] bytes = readFully(in, (int) size);
        record(new ReceivedFile("export", null, name, bytes));
        // Closing (in serve) ends the app's read loop.
    }

    /** Reads one JSON object from the stream by counting braces outside strings. */
    private static String readJsonObject(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        while (true) {
            int b = in.read();
            if (b < 0) throw new EOFException("header ended early");
            buf.write(b);
            if (buf.size() > MAX_HEADER) throw new IOException("header too long");
            if (inString) {
                if (escaped) escaped = false;
                else if (b == '\\') escaped = true;
                else if (b == '"') inString = false;
            } else if (b == '"') {
                inString = true;
            } else if (b == '{') {
                depth++;
            } else if (b == '}') {
                depth--;
                if (depth == 0) return buf.toString("UTF-8");
            }
        }
    }

    // --- HTTP: POST /sendFile/<taskName> (multipart "file") and GET /receiveFile/<taskName>.

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String requestLine = readCrlfLine(in);
        if (requestLine == null) return;
        String[] parts = requestLine.split(" ");
        if (parts.length < 3) {
            respond(out, 400, "Bad Request", "text/plain", bytes("bad request line"));
            return;
        }
        String method = parts[0];
        String path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);

        Map<String, String> headers = new LinkedHashMap<>();
        int headerBytes = 0;
        for (String line; (line = readCrlfLine(in)) != null && !line.isEmpty(); ) {
            headerBytes += line.length();
            if (headerBytes > MAX_HEADER) throw new IOException("headers too long");
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        line.substring(colon + 1).trim());
            }
        }
        byte[] body = readBody(in, headers);

        if ("POST".equals(method) && path.startsWith("/sendFile/")) {
            String taskName = percentDecode(path.substring("/sendFile/".length()));
            handleUpload(out, taskName, headers.get("content-type"), body);
        } else if ("GET".equals(method) && path.startsWith("/receiveFile/")) {
            String taskName = percentDecode(path.substring("/receiveFile/".length()));
            byte[] content = offered.get(taskName);
            if (content == null) {
                print("PC <- GET /receiveFile/" + taskName + ": nothing offered, 404");
                respond(out, 404, "Not Found", "text/plain", new byte[0]);
            } else {
                served.add(taskName);
                print("PC <- GET /receiveFile/" + taskName + ": serving " + describe(content));
                respond(out, 200, "OK", "application/octet-stream", content);
            }
        } else {
            print("PC <- " + method + " " + path + ": 404");
            respond(out, 404, "Not Found", "text/plain", new byte[0]);
        }
    }

    private void handleUpload(OutputStream out, String taskName, String contentType, byte[] body)
            throws IOException {
        String boundary = parameter(contentType, "boundary");
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
                || boundary == null) {
            respond(out, 400, "Bad Request", "text/plain", bytes("multipart body expected"));
            return;
        }
        ReceivedFile received = null;
        for (Part part : parseMultipart(body, boundary)) {
            String disposition = part.headers.get("content-disposition");
            if ("file".equals(parameter(disposition, "name"))) {
                String fileName = parameter(disposition, "filename");
                received = new ReceivedFile("upload", taskName, fileName == null ? "" : fileName, part.data);
                break;
            }
        }
        if (received == null) {
            respond(out, 400, "Bad Request", "text/plain", bytes("no part named file"));
            return;
        }
        record(received);
        respond(out, 200, "OK", "text/plain", bytes("OK"));
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String transferEncoding = headers.get("transfer-encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readCrlfLine(in);
                if (sizeLine == null) throw new EOFException("chunked body ended early");
                int semicolon = sizeLine.indexOf(';');
                if (semicolon >= 0) sizeLine = sizeLine.substring(0, semicolon);
                int size = Integer.parseInt(sizeLine.trim(), 16);
                if (size == 0) {
                    for (String trailer; (trailer = readCrlfLine(in)) != null && !trailer.isEmpty(); ) {
                        // trailers are ignored
                    }
                    return body.toByteArray();
                }
                if (body.size() + (long) size > MAX_BODY) throw new IOException("body too large");
                body.write(readFully(in, size));
                readCrlfLine(in);
            }
        }
        String length = headers.get("content-length");
        if (length == null) return new byte[0];
        long n = Long.parseLong(length.trim());
        if (n < 0 || n > MAX_BODY) throw new IOException("body size out of bounds: " + n);
        return readFully(in, (int) n);
    }

    private static final class Part {
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] data;
    }

    /** Splits a multipart body at "--boundary" delimiters (RFC 2046). */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) return parts;
        pos += delimiter.length;
        while (pos + 2 <= body.length) {
            if (body[pos] == '-' && body[pos + 1] == '-') break; // close delimiter
            int lineEnd = indexOf(body, bytes("\r\n"), pos);
            if (lineEnd < 0) break;
            int headersEnd = indexOf(body, bytes("\r\n\r\n"), lineEnd);
            Part part = new Part();
            int dataStart;
            if (headersEnd == lineEnd) { // no headers at all
                dataStart = lineEnd + 4;
            } else {
                if (headersEnd < 0) break;
                String headerBlock = new String(body, lineEnd + 2, headersEnd - lineEnd - 2,
                        StandardCharsets.UTF_8);
                for (String line : headerBlock.split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        part.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                                line.substring(colon + 1).trim());
                    }
                }
                dataStart = headersEnd + 4;
            }
            int dataEnd = nextDelimiter(body, nextDelimiter, dataStart);
            if (dataEnd < 0) break;
            part.data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
            parts.add(part);
            pos = dataEnd + nextDelimiter.length;
        }
        return parts;
    }

    /** Next "CRLF--boundary" followed by "--" or by optional blanks and CRLF, or -1. */
    private static int nextDelimiter(byte[] body, byte[] delimiter, int from) {
        for (int at = indexOf(body, delimiter, from); at >= 0; at = indexOf(body, delimiter, at + 1)) {
            int i = at + delimiter.length;
            if (i + 1 < body.length && body[i] == '-' && body[i + 1] == '-') return at;
            while (i < body.length && (body[i] == ' ' || body[i] == '\t')) i++;
            if (i + 1 < body.length && body[i] == '\r' && body[i + 1] == '\n') return at;
        }
        return -1;
    }

    /** A parameter of a header value such as {@code form-data; name="file"; filename="a.txt"}. */
    private static String parameter(String headerValue, String name) {
        if (headerValue == null) return null;
        for (String piece : splitParameters(headerValue)) {
            int eq = piece.indexOf('=');
            if (eq < 0) continue;
            if (!piece.substring(0, eq).trim().equalsIgnoreCase(name)) continue;
            String value = piece.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1).replace("\\\"", "\"");
                // okhttp writes '"', CR and LF in quoted names as %22, %0D, %0A
                value = value.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n");
            }
            return value;
        }
        return null;
    }

    /** Splits at ';' outside double quotes. */
    private static List<String> splitParameters(String value) {
        List<String> pieces = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) quoted = !quoted;
            if (c == ';' && !quoted) {
                pieces.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        pieces.add(current.toString());
        return pieces;
    }

    private static void respond(OutputStream out, int code, String reason, String contentType, byte[] body)
            throws IOException {
        String head = "HTTP/1.1 " + code + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private void record(ReceivedFile file) {
        files.add(file);
        print("PC <- " + file.kind + (file.taskName != null ? " task=" + file.taskName : "")
                + " file=" + file.name + " " + describe(file.bytes));
    }

    // ------------------------------------------------------------------ helpers

    /** Polls probe until it returns non-null or timeoutMs of real time pass, pumping in between. */
    private <T> T await(Supplier<T> probe, long timeoutMs) {
        return await(pump, probe, timeoutMs);
    }

    static <T> T await(Runnable pump, Supplier<T> probe, long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (true) {
            if (pump != null) pump.run();
            T value = probe.get();
            if (value != null) return value;
            if (System.nanoTime() - deadline >= 0) return null;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Under Robolectric, on the main looper's thread, runs what is due on the main looper (the
     * app's broadcasts). Elsewhere it does nothing. Exceptions thrown by the app's code propagate.
     */
    public static void idleMainLooperIfOnMainThread() {
        Looper main;
        try {
            main = Looper.getMainLooper();
        } catch (LinkageError | RuntimeException notAndroid) {
            return;
        }
        if (main == null || main.getThread() != Thread.currentThread()) return;
        try {
            org.robolectric.Shadows.shadowOf(main).idle();
        } catch (LinkageError noRobolectric) {
            // not running under Robolectric
        }
    }

    /** "N bytes: text" shortened to 200 characters, or a hex prefix for binary content. */
    public static String describe(byte[] content) {
        String text = new String(content, StandardCharsets.UTF_8);
        boolean printable = true;
        for (int i = 0; i < text.length() && printable; i++) {
            char c = text.charAt(i);
            printable = c == '\n' || c == '\r' || c == '\t' || (c >= 0x20 && c != 0x7f && c != 0xfffd);
        }
        if (printable) return content.length + " bytes: " + shorten(text);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(32, content.length); i++) {
            hex.append(String.format("%02x", content[i] & 0xff));
        }
        return content.length + " bytes (binary): " + hex + (content.length > 32 ? "..." : "");
    }

    static String shorten(String text) {
        String oneLine = text.replace("\r", "\\r").replace("\n", "\\n");
        return oneLine.length() <= 200 ? oneLine
                : oneLine.substring(0, 200) + "...(" + oneLine.length() + " chars)";
    }

    void print(String line) {
        Consumer<String> l = log;
        if (l != null) l.accept(line);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String readCrlfLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (b == '\n') {
                byte[] raw = line.toByteArray();
                int n = raw.length > 0 && raw[raw.length - 1] == '\r' ? raw.length - 1 : raw.length;
                return new String(raw, 0, n, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
            if (line.size() > MAX_HEADER) throw new IOException("line too long");
        }
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(data, off, n - off);
            if (r < 0) throw new EOFException("expected " + n + " bytes, got " + off);
            off += r;
        }
        return data;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '%' && i + 2 < raw.length
                    && Character.digit(raw[i + 1], 16) >= 0 && Character.digit(raw[i + 2], 16) >= 0) {
                out.write(Character.digit(raw[i + 1], 16) * 16 + Character.digit(raw[i + 2], 16));
                i += 2;
            } else {
                out.write(raw[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
