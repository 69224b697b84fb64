/*
 * Singleton client that keeps a small pool of TCP sockets to one host, keyed by remote port, and
 * uses them to push or pull files. initSocket sets the host and empties every map, and initClient
 * sets up to three ports. Each transfer then borrows a socket through getNotWorkingSocket, which
 * marks it busy in workingSocketMap until the transfer releases it. send and export stream the
 * file themselves in answer to the server's text lines, while sendFile and receiveFile hand the
 * socket to a transfer object registered by file name, so that stop can reach it.
 */
package com.quameria.swiper.bean;

import android.content.Context;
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
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FileClient {
    private static final String TAG = FileClient.class.getSimpleName();
    private static FileClient instance = new FileClient();
    private String hostName;
    /**
     * Three slots; unused ones stay 0, which getNotWorkingSocket skips.
     */
    private int[] ports=new int[3];
    /**
     * Every pooled socket, keyed by the port it was opened on; workingSocketMap holds the ones
     * currently lent out. Both use the remote port as key, which is why releases remove
     * socket.getPort().
     */
    private Map<Integer,Socket> socketMap=new ConcurrentHashMap<>();
    private Map<Integer,Socket> workingSocketMap=new ConcurrentHashMap<>();
    private Context context;
    /**
     * The running transfer for each file name; a second transfer of the same name replaces the
     * first entry.
     */
    private Map<String,FileActionBase> fileActionBaseMap=new ConcurrentHashMap<>();


    public static FileClient getInstance() {
        return instance;
    }

    private FileClient() {

    }

    public void initContext(Context context) {
        this.context=context;
    }

    /**
     * The maps are cleared without closing their sockets, so sockets to an earlier host are only
     * dropped from the pool.
     */
    public void initSocket(String ip){
        hostName=ip;
        socketMap.clear();
        workingSocketMap.clear();
        fileActionBaseMap.clear();
    }
    public void initClient(String [] clientPorts) {
        // Each entry must parse as an int, and more than three entries run past ports and throw.
        for(int i=0;i<clientPorts.length;i++){
            ports[i]=Integer.parseInt(clientPorts[i]);
        }
    }

    public String getIp(){
        return hostName;
    }

    /**
     * Opens a connection with 2 MiB buffers and keep-alive and pools it as free, since it is not
     * put in workingSocketMap; returns null for a null ip or a failed connect.
     */
    public Socket connect(String ip,int port) {
        if(ip==null){
            return null;
        }
        try {
            Log.i(TAG, "run: hostName:"+ip);
            Socket socket=new Socket(ip, port);
            socket.setSendBufferSize(2*1024*1024);
            socket.setReceiveBufferSize(2*1024*1024);
            socket.setKeepAlive(true);
            socketMap.put(port,socket);
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  null;

    }

    /**
     * Same as the base class info header plus an export flag, so "a.txt" of 10 bytes gives name
     * "a.txt", type "txt", size "10" and export true.
     */
    public byte[] getExportFileHeader(File file) {
        String fileName=file.getName();
        Log.i(TAG, "getExportFileHeader: fileName:"+fileName);
        String type="json";
        if (fileName.lastIndexOf(".") != -1) {
            type = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", fileName);
            jsonObject.put("type",type);
            jsonObject.put("size",String.valueOf(file.length()));
            jsonObject.put("export",true);
            return jsonObject.toString().getBytes("utf-8");
        } catch (JSONException |UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return  jsonObject.toString().getBytes();
    }

    public boolean send(JSONObject jsonObject,File file) {
        Socket socket=getNotWorkingSocket();
        if (socket==null){
            return false;
        }
        // The streams, and with them the socket, are closed however the transfer ends.
        try (OutputStream os = socket.getOutputStream();
             BufferedOutputStream bos = new BufferedOutputStream(os);
             FileInputStream fileInputStream = new FileInputStream(file.getPath());
             BufferedInputStream bis = new BufferedInputStream(fileInputStream);
             InputStream is = socket.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String info = null;
            // Reads the server's lines until it ends the stream: a line starting with the file
            // name starts streaming the whole file, and a line equal to the byte length, such as
            // "2048" for a 2048-byte file, forces a flush.
            while ((info = br.readLine()) != null) {
                System.out.println("服务器端的信息：" + info);
                if (info.startsWith(file.getName())) {
                    byte[] buf = new byte[1024*1024];//本地写出文件

                    int len = -1;
                    while ((len = bis.read(buf)) != -1) {
                        Log.i(TAG, "send: len:"+len+"  buf.length:"+buf.length);
                        bos.write(buf, 0, len);
                        // A short read, such as the last part of the file, is flushed at once;
                        // full 1 MiB reads are left to the buffered stream.
                        if (!socket.isOutputShutdown() && len<buf.length) {
                            bos.flush();
                        }
                    }
                } else if (info.equals(String.valueOf(file.length()))) {
                    if (!socket.isOutputShutdown()) {
                        bos.flush();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the port even after an error, so the next borrow can reuse the socket or,
            // once it is closed, reconnect on that port.
            workingSocketMap.remove(socket.getPort());
        }
        return  false;
    }

    public boolean sendFile(JSONObject jsonObject,File file) {
        Socket socket=getNotWorkingSocket();
        Log.i(TAG, "----0---->sendFile: socket:"+ socket);
        if (socket==null){
            // One retry; getNotWorkingSocket is synchronized, so the second call sees any socket
            // released in between.
            socket=getNotWorkingSocket();
        }
        Log.i(TAG, "----1---->sendFile: socket:"+ socket);
        if (socket==null){
            return false;
        }
        Log.i(TAG, "----2---->sendFile: socket:port:"+ socket.getPort());
        FileActionBase fileBaseBean=new SendFileBean();
        // Registered while start runs so that stop can reach it by file name; once start returns
        // it is removed, the socket is released, and true is returned whatever start reported.
        fileActionBaseMap.put(file.getName(),fileBaseBean);
        fileBaseBean.start(socket,jsonObject,file);
        fileActionBaseMap.remove(file.getName());
        workingSocketMap.remove(socket.getPort());
        return true;
    }

    public boolean receiveFile(JSONObject jsonObject,File file) {
        Socket socket=getNotWorkingSocket();
        Log.i(TAG, "----0---->receiveFile: socket:"+ socket);
        if (socket==null){
            socket=getNotWorkingSocket();
        }
        Log.i(TAG, "----1---->receiveFile: socket:"+ socket);
        if (socket==null){
            return false;
        }
        FileActionBase fileBaseBean=new ReceiveFileBean();
        fileActionBaseMap.put(file.getName(),fileBaseBean);
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but must still set the flag.
        boolean[] isFinish={false};
        fileBaseBean.start(socket, jsonObject, file, new FileActionBase.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                isFinish[0]=true;
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadFailed(Exception e) {
                isFinish[0]=true;
            }
        });
        // Polls every 20 ms until the success or failure callback fires, so the call blocks this
        // thread and does not return if neither comes.
        while (!isFinish[0]){
            SystemClock.sleep(20);
        }
        fileActionBaseMap.remove(file.getName());
        workingSocketMap.remove(socket.getPort());
        return true;
    }

    public boolean export(JSONObject jsonObject,File file) {
        Socket socket=getNotWorkingSocket();
        if (socket==null){
            return false;
        }
        try (OutputStream os = socket.getOutputStream();
             BufferedOutputStream bos = new BufferedOutputStream(os);
             FileInputStream fileInputStream = new FileInputStream(file.getPath());
             BufferedInputStream bis = new BufferedInputStream(fileInputStream);
             InputStream is = socket.getInputStream();
             BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            // Unlike send, the export header goes out and is flushed first, so the server can
            // answer with the lines handled below.
            byte[] head = getExportFileHeader(file);
            bos.write(head);
            bos.flush();
            String info = null;
            while ((info = br.readLine()) != null) {
                System.out.println("服务器端的信息：" + info);
                if (info.startsWith(file.getName())) {
                    byte[] buf = new byte[1024*1024];//本地写出文件

                    int len = -1;
                    while ((len = bis.read(buf)) != -1) {
                        Log.i(TAG, "send: len:"+len+"  buf.length:"+buf.length);
                        bos.write(buf, 0, len);
                        if (!socket.isOutputShutdown() && len<buf.length) {
                            bos.flush();
                        }
                    }
                } else if (info.equals(String.valueOf(file.length()))) {
                    if (!socket.isOutputShutdown()) {
                        bos.flush();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            workingSocketMap.remove(socket.getPort());
        }
        return  false;
    }

    public synchronized Socket getNotWorkingSocket(){
        Socket retVal=null;
        // Default port for an empty socketMap; the loop overwrites it with each key it visits, so
        // afterwards it names the socket that ended the search or the last one checked.
        int _port=ports[0];
        Log.i(TAG, "getNotWorkingSocket: socketMap.size:"+socketMap.size()+"  workingSocketMap.size:"+workingSocketMap.size());
        for (Integer key : socketMap.keySet()) {
            Socket socket= socketMap.get(key);
            System.out.println("key= " + key);
            Log.i(TAG, "getNotWorkingSocket: socket.isConnected:"+socket.isConnected()+"  isClosed:"+socket.isClosed()
                    +"  isOutputShutdown:"+socket.isOutputShutdown());
            _port=key;
            // A dropped or closed socket ends the search with its port kept; a released socket is
            // no longer in workingSocketMap, so the code below reconnects on that port and
            // replaces the entry.
            if(!socket.isConnected()||socket.isClosed()){
                break;
            }
            Socket _socket=workingSocketMap.get(_port);
            if (_socket==null){
                Log.i(TAG, "-------0------>getNotWorkingSocket: socket.isConnected:"+socket.isConnected()+"  isClosed:"+socket.isClosed()+"  key:"+key);
                retVal=socket;
                break;
            }
        }
        // With an empty map this connects on ports[0]. If every socket is busy, it connects on a
        // port of ports that has no socket yet, and with none left there is no socket to give.
        if(retVal==null&&workingSocketMap.containsKey(_port)){
            _port=0;
            // Example: with ports {5001, 5002, 0} and only 5001 pooled and busy, this picks 5002;
            // with both pooled and busy nothing is found and null is returned.
            for (int port : ports) {
                if (port!=0&&!socketMap.containsKey(port)){
                    _port=port;
                    break;
                }
            }
            if (_port==0){
                return null;
            }
        }
        if(retVal==null){
            try {
                Log.i(TAG, "run: hostName:"+hostName);
                // A blocking connect to the host set by initSocket, with 1 MiB buffers; the socket
                // goes into both maps at once, so it is lent to this caller. A failed connect
                // leaves retVal null.
                Socket socket=new Socket(hostName, _port);
                socket.setSendBufferSize(1024*1024);
                socket.setReceiveBufferSize(1024*1024);
                socketMap.put(_port,socket);
                workingSocketMap.put(_port,socket);
                retVal=socket;
                Log.i(TAG, "-------1------>getNotWorkingSocket: socket.isConnected:"+socket.isConnected()+"  isClosed:"+socket.isClosed()+"  isOutputShutdown:"+socket.isOutputShutdown());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            workingSocketMap.put(retVal.getPort(),retVal);
        }
        return  retVal;
    }

    public void close(){
        // Shuts output before closing so the peer sees end of stream; sockets that never connected
        // are skipped, and every entry stays in both maps.
        for (Integer key : socketMap.keySet()) {
            Socket socket= socketMap.get(key);
            System.out.println("key= " + key);
            if(socket.isConnected()){
                try {
                    if(!socket.isClosed()&&!socket.isOutputShutdown()){
                        socket.shutdownOutput();
                    }
                    if(!socket.isClosed()){
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop(String fileName) {
        FileActionBase fileActionBase=fileActionBaseMap.get(fileName);
        // Does nothing when no transfer is registered for that name.
        if(fileActionBase!=null){
            fileActionBase.stop();
        }
    }
}
