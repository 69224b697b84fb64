/*
 * Sends a file to a peer reached through a socket supplied by the caller, in one of two ways.
 * start2 uses the socket directly: it writes the JSON file info with the port added, waits for the
 * peer to echo a fileName line, streams the file in throttled chunks and closes the socket. start
 * posts the file as a multipart HTTP upload to the socket's remote address and blocks until the
 * reply. The listener variant does nothing and returns false. stop sets a volatile flag and
 * half-closes the socket's output.
 */
package com.quameria.swiper.bean;

import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFileBean extends FileActionBase {

    private String TAG = SendFileBean.class.getSimpleName();

    private volatile boolean isStop = false;
    private Socket socket;

    /**
     * Returns true even when stopped partway; only an IOException or JSONException gives false.
     */
    public boolean start2(Socket socket, JSONObject object, File file) {
        this.socket = socket;
        Log.i(TAG, "----2---->sendFile: socket:port:" + socket.getPort());
        OutputStream oStream;
        // 向服务端发送文件
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream
                    (new FileInputStream(file.getPath()))) {
            object.put("port", socket.getPort());
            oStream = socket.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(oStream);
            // 1.向服务端发送文件信息（先发一段String），并读取服务端传来的状态信息
            String fileInfo = object.toString();
            bufferedOutputStream.write(fileInfo.getBytes());
            bufferedOutputStream.flush();

            InputStream iStream = socket.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader
                    (iStream));
            StringBuilder builder = new StringBuilder();
            String info = null;
            // Lines are joined without separators and the whole text is compared, so for file
            // "a.jpg" the wait ends once the text equals {"fileName":"a.jpg"}. If the stream ends
            // or stop is set first, sending goes ahead anyway.
            while (!isStop && (info = reader.readLine()) != null) {
                builder.append(info);
                Log.i(TAG, "服务器端的信息:" + builder.toString() + "  shouldbe:" + builder.toString().equals("{\"fileName\":\"" + file.getName() + "\"}"));
                if (builder.toString().equals("{\"fileName\":\"" + file.getName() + "\"}")) {
                    break;
                }
            }

            // 2.向服务端发送文件
            // 缓存
            Log.i(TAG, "-------start-------->sendFile: ");
            // Each read takes up to 10240 bytes.
            byte[] bytes = new byte[1024 * 10];
            int length = -1;
            while (!isStop && (length = bufferedInputStream.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, length);
                // The flush and 20 ms pause per chunk cap the rate near 10240 bytes per 20 ms,
                // about 512000 bytes per second before write time.
                if (!socket.isClosed() && !socket.isOutputShutdown()) {
                    bufferedOutputStream.flush();
                    SystemClock.sleep(20);
                }
            }
            if (socket.isConnected()) {
                try {
                    if (!socket.isClosed()) {
                        socket.close();
                        Log.i(TAG, "-------start-------->close: ");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean start(Socket socket, JSONObject object, File file) {
        this.socket = socket;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES) //设置连接超时时间
                .readTimeout(2, TimeUnit.MINUTES) //设置读取超时时间
                .build();
        // Same URL form as the receive side, with /sendFile/ and the task name appended.
        String url = "http:/" + socket.getRemoteSocketAddress().toString() + "/sendFile/";
        try {
            String taskName = object.getString("taskName");
            url = url + taskName;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "start: urlStr:" + url);
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        // Two parts: "field" carrying the file name, and "file" carrying the contents as
        // octet-stream.
        RequestBody requestBody = new MultipartBody.Builder()
                .addFormDataPart("field", file.getName())
                .addFormDataPart("file", file.getName(), requestFile)
                .build();
        Request request = new Request.Builder().url(url).post(requestBody).build();
        // True only when the PC took the upload.
        try (Response response = okHttpClient.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean start(Socket socket, JSONObject object, File file, OnDownloadListener listener) {
        // Downloads are not handled by this class.
        return false;
    }

    @Override
    public void stop() {
        // Seen by start2's loops only between reads.
        isStop = true;
        if (socket.isConnected()) {
            if (socket.isClosed() && socket.isOutputShutdown()) {
                return;
            }

            try {
                if (!socket.isClosed() && !socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
