package com.quameria.swiper.bean;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
    private Socket socket;
    private boolean isStop = false;

    @Override
    public boolean start(Socket socket, JSONObject object, File file) {
        this.socket = socket;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            long fileSize = object.getLong("fileSize");
            Log.i(TAG, "download: fileSize:" + fileSize);
            if (!isStop) {
                OutputStream os = socket.getOutputStream();
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
                InputStream iStream;
                try {
                    BufferedOutputStream bufferedstreamFile = new BufferedOutputStream
                            (new FileOutputStream(file.getPath()));
                    String fileInfo = object.toString();
                    bufferedOutputStream.write(fileInfo.getBytes());
                    bufferedOutputStream.flush();
                    iStream = socket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader
                            (iStream));

                    String info = null;
                    long length = 0;
                    while (!isStop && (info = reader.readLine()) != null) {
                        bufferedstreamFile.write(info.getBytes());
                        length += info.length();
                        Log.i(TAG, "start: ------------>0:" + length + "  fileSize:" + fileSize);
                        if (length >= fileSize) {
                            bufferedstreamFile.flush();
                            bufferedstreamFile.close();
                            Log.i(TAG, "start: ------------>1");
                            break;
                        }
                    }
                    Log.i(TAG, "start: ------------>info: " + info);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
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
        return true;
    }

    @Override
    public boolean start(Socket socket, JSONObject object, File file, final OnDownloadListener listener) {
        this.socket = socket;
        String url = "http:/" + socket.getRemoteSocketAddress().toString() + "/receiveFile/";
        try {
            String taskName = object.getString("taskName");
            url = url + taskName;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            String destFileDir = object.getString("destFileDir");
            String destFileName = object.getString("destFileName");
            Request request = new Request.Builder().url(url).build();
            OkHttpClient client = new OkHttpClient();
            final String finalDestFileDir = destFileDir;
            final String finalDestFileName = destFileName;
            Log.i(TAG, "start: finalDestFileDir: " + finalDestFileDir + "  finalDestFileName:" + finalDestFileName);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    listener.onDownloadFailed(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    InputStream is = null;
                    byte[] buf = new byte[2048];
                    int len = 0;
                    FileOutputStream fos = null;
                    //储存下载文件的目录
                    File dirFile = new File(finalDestFileDir);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    File targetFile = new File(dirFile, finalDestFileName);
                    if (!dirFile.exists()) {
                        try {
                            dirFile.createNewFile();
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
