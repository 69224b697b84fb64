/*
 * Base for file transfer actions that run over an already connected socket, with start and stop
 * left to subclasses and an optional listener that reports success, progress or failure. Three
 * helpers build small JSON control messages naming a file, each encoded as UTF-8 bytes: an info
 * header with extension and size, a finish marker, and an import request.
 */
package com.quameria.swiper.bean;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileActionBase {
    private String TAG = FileActionBase.class.getSimpleName();
    public interface OnDownloadListener{
        void onDownloadSuccess(File file);
        void onDownloading(int progress);
        void onDownloadFailed(Exception e);
    }
    public abstract boolean start(Socket socket, JSONObject jsonObject,File file);
    public abstract boolean start(Socket socket, JSONObject jsonObject,File file,final OnDownloadListener listener);
    public abstract void stop();

    public byte[] getFileInfoHeader(File file) {
        String fileName=file.getName();
        Log.i(TAG, "getFileInfoHeader: fileName:"+fileName);
        String type="json";
        // The type is the text after the last dot, so "notes.tar.gz" gives "gz"; a name with no
        // dot keeps "json".
        if (fileName.lastIndexOf(".") != -1) {
            type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", fileName);
            jsonObject.put("type",type);
            // The size goes out as a decimal string of the byte length, not as a number.
            jsonObject.put("size",String.valueOf(file.length()));
            return jsonObject.toString().getBytes("utf-8");
        } catch (JSONException |UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; it sends whatever fields were put so far, in the
        // platform default charset.
        return  jsonObject.toString().getBytes();
    }

    public byte[] getFinishTag(File file) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", file.getName());
            jsonObject.put("finish", true);
            return jsonObject.toString().getBytes("utf-8");
        } catch (JSONException |UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  jsonObject.toString().getBytes();
    }

    public byte[] getDownloadFileInfo(File file) {
        String fileName=file.getName();
        Log.i(TAG, "getDownloadFileInfo: fileName:"+fileName);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", fileName);
            jsonObject.put("import",true);
            return jsonObject.toString().getBytes("utf-8");
        } catch (JSONException |UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  jsonObject.toString().getBytes();
    }
}
