/*
 * Receives a file over a socket supplied by the caller, in one of two ways. The three-argument
 * start writes the JSON request on the socket, copies the raw reply bytes into the file until
 * fileSize bytes arrive, the stream ends or stop is called, and then closes the socket; it returns
 * true only when the full size arrived. The listener variant instead sends an HTTP GET to the
 * socket's remote address and writes the body to a destination named in the JSON, reporting
 * progress, success or failure through the listener from an OkHttp thread. stop, usually from
 * another thread, sets a shared flag and half-closes the socket's output.
 */
package com.quameria.swiper.bean;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveFileBean extends FileActionBase {

    private String TAG = ReceiveFileBean.class.getSimpleName();
    /**
     * Kept so stop can reach it; stop reads it without a null check, so it must follow a start
     * call.
     */
    private Socket socket;
    /**
     * volatile because stop runs on a different thread from the copy loop.
     */
    private volatile boolean isStop = false;

    @Override
    public boolean start(Socket socket, JSONObject object, File file) {
        this.socket = socket;
        // True only once fileSize bytes are in the file.
        boolean received = false;
        try {
            // createNewFile's result is not checked; opening the FileOutputStream below truncates
            // any existing content anyway.
            if (!file.exists()) {
                file.createNewFile();
            }
            // Without fileSize a JSONException returns false before anything is written to the
            // socket.
            long fileSize = object.getLong("fileSize");
            Log.i(TAG, "download: fileSize:" + fileSize);
            // If stop came first, nothing is sent, the socket is still closed below and the result
            // stays false.
            if (!isStop) {
                OutputStream os = socket.getOutputStream();
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
                InputStream iStream;
                try (BufferedOutputStream bufferedstreamFile = new BufferedOutputStream
                            (new FileOutputStream(file.getPath()))) {
                    String fileInfo = object.toString();
                    // The request is the bare JSON text with no terminator, encoded in the
                    // platform default charset.
                    bufferedOutputStream.write(fileInfo.getBytes());
                    bufferedOutputStream.flush();
                    iStream = socket.getInputStream();

                    // The file's bytes are copied as they come, line breaks and all.
                    byte[] buf = new byte[2048];
                    int len = 0;
                    long length = 0;
                    // A read that passes fileSize is written whole before the break: with fileSize
                    // 5000 and reads of 2048, 2048 and 904 exactly 5000 bytes land; three
                    // 2048-byte reads would write 6144.
                    while (!isStop && (len = iStream.read(buf)) != -1) {
                        bufferedstreamFile.write(buf, 0, len);
                        length += len;
                        Log.i(TAG, "start: ------------>0:" + length + "  fileSize:" + fileSize);
                        if (length >= fileSize) {
                            bufferedstreamFile.flush();
                            bufferedstreamFile.close();
                            Log.i(TAG, "start: ------------>1");
                            break;
                        }
                    }
                    Log.i(TAG, "start: ------------>len: " + len);
                    // Stopping or an early end of stream leaves length below fileSize, so the
                    // result is false.
                    received = length >= fileSize;

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing a socket's output stream also closes the socket, so the close
                        // below may find it already closed.
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.d(TAG, "stop: " + isStop + " ----22222--->isClosed:" + socket.isClosed() + "  isConnected:" + socket.isConnected() + "  isOutputShutdown:" + socket.isOutputShutdown());
            if (socket.isConnected()) {
                try {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
        return received;
    }

    @Override
    public boolean start(Socket socket, JSONObject object, File file, final OnDownloadListener listener) {
        this.socket = socket;
        String url = "http:/" + socket.getRemoteSocketAddress().toString() + "/receiveFile/";
        try {
            // Without taskName the URL stops at /receiveFile/ and the request still goes out.
            String taskName = object.getString("taskName");
            url = url + taskName;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Missing destination fields return false before any request is made.
            String destFileDir = object.getString("destFileDir");
            String destFileName = object.getString("destFileName");
            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient();
            Log.i(TAG, "start: destFileDir: " + destFileDir + "  destFileName:" + destFileName);
            // enqueue returns at once, so true means only that the request was queued; the outcome
            // comes through the listener.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    listener.onDownloadFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // An error status is a failed download, and the target file is left as it was.
                    if (!response.isSuccessful()) {
                        response.close();
                        listener.onDownloadFailed(new IOException("HTTP " + response.code()));
                        return;
                    }
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    //储存下载文件的目录
                    File dirFile = new File(destFileDir);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    File targetFile = new File(dirFile, destFileName);
                    if (!targetFile.exists()) {
                        try {
                            targetFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        is = response.body().byteStream();
                        long total = response.body().contentLength();
                        fos = new FileOutputStream(targetFile);
                        long sum = 0;
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            Log.i(TAG, "onResponse: len:" + len + "  sum:" + sum);
                            // Progress is a whole percentage: sum 2500 of total 10000 gives 25.
                            int progress = (int) (sum * 1.0f / total * 100);
                            listener.onDownloading(progress);
                        }
                        fos.flush();
                        // 下载完成
                        listener.onDownloadSuccess(targetFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onDownloadFailed(e);
                    } finally {
                        // Errors while closing are dropped, since success or failure has already
                        // been reported.
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The copy loop checks the flag only between reads, so a read that is blocking keeps waiting
     * until data, end of stream or an error arrives.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop: ------->isClosed:" + socket.isClosed() + "  isConnected:" + socket.isConnected() + "  isOutputShutdown:" + socket.isOutputShutdown());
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
