/*
 * Keeps one shared WebSocket link to a PC or phone host and turns it into app broadcasts. connect
 * opens the link through OkHttp, and the listener stores the socket on open, announces the client
 * and sends each non-empty text frame through handleMessage2, which rebroadcasts it inside this
 * app under the action named in its JSON. mSocket and isWifiConnected together decide whether
 * send, close and ping act, and onClosed or onFailure clear the flag and announce USB mode. A
 * self-rescheduling runnable sends empty frames as a heartbeat. initContext must run before
 * connect, because every broadcast and the client id use the stored context.
 */
package com.quameria.swiper.bean;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.permission.PermissionUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与Android或PC进行websocket通信
 */

public class MessageClient {

    private static final String TAG = MessageClient.class.getSimpleName();

    // 单例
    private static MessageClient instance = new MessageClient();

    // 全局websocket对象
    private WebSocket mSocket;
    /**
     * Set only by initContext; initConnection, the permission report and every broadcast read it,
     * so it must be set before the first connect.
     */
    private Context mContext;
    /**
     * Becomes true in onOpen and false in onClosed; isConnected needs it and a non-null mSocket.
     */
    public boolean isWifiConnected = false;
    /**
     * Time of the last heartbeat frame, so at most one empty frame goes out per HEART_BEAT_RATE.
     */
    private long sendTime = 0L;
    private String currentHostName;
    private int currentPort;

    // 发送心跳包
    private Handler mHandler = new Handler();
    /**
     * 2000 ms, used both as the heartbeat period and as the delay before ping's battery read.
     */
    private static final long HEART_BEAT_RATE = 2000;
    /**
     * Reposts itself every 2 s whether or not it sent, so the loop runs until removeCallbacks.
     * Example: sendTime 10000 and a run at 11500 sends nothing; a run at 12000 sends "" and sets
     * sendTime to 12000.
     */
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE
                    && isWifiConnected && mSocket != null) {
                mSocket.send("");
                sendTime = System.currentTimeMillis();
            }
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    private MessageClient() {
    }

    public static MessageClient getInstance() {
        return instance;
    }

    public void initContext(Context context) {
        this.mContext = context;
    }

    /**
     * When already connected to the same host and port, the existing link is kept and only the
     * ready messages are sent again; any other case builds a new client and socket.
     */
    public void connect(String hostName, int port) {

        String url = "ws://" + hostName + ":" + port;
        Log.i(TAG, "connect: uri:" + url);
        if (isConnected()) {
            if (TextUtils.equals(hostName, currentHostName) && currentPort == port) {
                initConnection();
                return;
            }
        }
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(3, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        EchoWebSocketListener socketListener = new EchoWebSocketListener();
        // Opens asynchronously; mSocket is assigned only later, in the listener's onOpen.
        mOkHttpClient.newWebSocket(request, socketListener);
        // The client is local to this call and not reused, so its dispatcher threads may end once
        // current work is done; no new calls can be queued on it.
        mOkHttpClient.dispatcher().executorService().shutdown();
        // 开启心跳包
        mHandler.removeCallbacks(heartBeatRunnable);
        // The earlier loop was removed just above, so repeated connects leave one heartbeat loop,
        // first run 2 s from now.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);

        // Recorded before the open succeeds; the reuse check at the top of connect compares
        // against these.
        currentHostName = hostName;
        currentPort = port;
    }

    /**
     * 向服务器端（android or pc）发送权限信息
     * 仅处理联系人、短信和通话记录的写权限
     */
    private void initPermission() {
        // 告诉服务器，我这里有相应的权限
        JSONObject object = new JSONObject();
        // One JSON object is reused, and name and permiss are overwritten before each send, so
        // each message carries only the latest pair, e.g.
        // {"type":"permiss","name":"sms","permiss":"write"}. mSocket must already be set.
        try {
            object.put("type", "permiss");

            // 联系人权限
            String[] contactsPermissons = {Manifest.permission.WRITE_CONTACTS};
            boolean isContactsWriteGranted = PermissionUtil.hasPermission(mContext, contactsPermissons);
            if (isContactsWriteGranted) {
                object.put("name", "contacts");
                object.put("permiss", "write");
                mSocket.send(object.toString());
            }

            // 短信权限
            String defaultSmsApp = mContext.getPackageName();
            String pg = mContext.getPackageName();
            // Before KitKat there is no default SMS query, so defaultSmsApp stays this package and
            // SMS write is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(mContext);
            }
            // With no default SMS app set, this app is treated as the default.
            if (defaultSmsApp == null) {
                defaultSmsApp = pg;
            }
            // SMS write is reported only when this app is the default SMS handler.
            if (defaultSmsApp.equals(pg)) {
                object.put("name", "sms");
                object.put("permiss", "write");
                mSocket.send(object.toString());
            }

            // 拨打列表权限
            String[] calllogPermissons = {Manifest.permission.WRITE_CALL_LOG};
            boolean isCalllogWriteGranted = PermissionUtil.hasPermission(mContext, calllogPermissons);
            if (isCalllogWriteGranted) {
                object.put("name", "calllogs");
                object.put("permiss", "write");
                mSocket.send(object.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接建立需发送的消息：ClientId
     */
    public void initConnection() {
        JSONObject object = new JSONObject();
        try {
            // The client id is the two strings joined with no separator.
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serial = Build.SERIAL;
            String clientId = androidId + serial;
            object.put("type", "ready");
            object.put("clientId", clientId);
            // Order on the link: the ready message, then one empty frame; the two broadcasts
            // follow. Runs from onOpen and from connect when the link is reused.
            mSocket.send(object.toString());

            // 发送心跳包
            mSocket.send("");
            // 广播通知手机连接模式
            Intent modelIntent = new Intent();
            // Receivers learn the link is now Wi-Fi; onClosed sends the same two actions with USB
            // and "disconnect".
            modelIntent.setAction("action.connect.model");
            modelIntent.putExtra("model", "WIFI");
            mContext.sendBroadcast(modelIntent);

            // 广播通知手机连接状态
            Intent statusIntent = new Intent();
            statusIntent.setAction("action.connect.status");
            statusIntent.putExtra("status", "connected");
            statusIntent.putExtra("model", "WIFI");
            mContext.sendBroadcast(statusIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connection is checked only when ping is called; the delayed run does not check again. On
     * devices before Lollipop the JSON object stays empty.
     */
    public void ping() {
        if (isConnected()) {
            // Tied to the calling thread's looper, so ping must run on a thread that has one.
            Handler powerHandler = new Handler();
            powerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject object = new JSONObject();
                    BatteryManager manager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            object.put("type", "power");
                            object.put("percent", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
                            object.put("isCharge", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, HEART_BEAT_RATE);
        }
    }

    /**
     * False when not connected; otherwise OkHttp's own result, false once the socket is closing or
     * its outgoing queue is full.
     */
    public boolean send(JSONObject object) {

        if (isConnected()) {
            return mSocket.send(object.toString());
        }
        return false;
    }

    /**
     * 处理发来的消息，短信会话消息附带id
     */
    public void handleMessage(String data) {
        Log.i(TAG, "handleMessage: data:" + data);

        try {
            // The data must be JSON with a string "action"; without it a JSONException is logged
            // and nothing is broadcast.
            JSONObject object = new JSONObject(data);
            Intent intent = new Intent();
            intent.putExtra("model", "WIFI");
            intent.putExtra("data", data);
            String action = object.getString("action");
            intent.setAction(action);
            // Only this app's receivers get the PC's commands.
            intent.setPackage(mContext.getPackageName());
            // Only the single-session SMS action carries "id"; if that key is missing, the whole
            // broadcast is dropped.
            if ("phone.sms.one.session".equals(action)) {
                intent.putExtra("id", object.getString("id"));
            }
            mContext.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理发来的消息
     */
    public void handleMessage2(String data) {
        Log.i(TAG, "handleMessage: data:" + data);

        try {
            // The listener uses this variant; it needs "action" the same way, and "taskId" is
            // optional.
            JSONObject object = new JSONObject(data);
            Intent intent = new Intent();
            intent.putExtra("model", "WIFI");
            intent.putExtra("data", data);
            // The erase tasks stop only when the broadcast's taskId names them.
            intent.putExtra("taskId", object.optString("taskId", null));
            String action = object.getString("action");
            intent.setAction(action);
            // Only this app's receivers get the PC's commands.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1000 is the normal-closure code; isWifiConnected turns false only once onClosed runs.
     */
    public void close() {
        if (isConnected()) {
            mSocket.close(1000, "stop");
        }
    }

    /**
     * 自定义WebSocketListener接口回调
     */
    private final class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Stored before initConnection, which sends on mSocket.
            mSocket = webSocket;
            isWifiConnected = true;
            initConnection();
            Log.i(TAG, "连接成功！");
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            // Binary frames are only logged as hex and are not handled further.
            Log.i(TAG, "receive bytes:" + bytes.hex());
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            // Empty frames are skipped, so JSON parsing never sees them.
            if (!TextUtils.isEmpty(text)) {
                handleMessage2(text);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // The webSocket argument is never read, which lets onFailure call this with null.
            super.onClosed(webSocket, code, reason);
            Log.i(TAG, "closed:" + reason);
            isWifiConnected = false;
            // 广播通知手机连接模式
            Intent modelIntent = new Intent();
            modelIntent.setAction("action.connect.model");
            modelIntent.putExtra("model", "USB");
            mContext.sendBroadcast(modelIntent);

            // 广播通知手机连接状态
            Intent statusIntent = new Intent();
            statusIntent.setAction("action.connect.status");
            statusIntent.putExtra("model", "USB");
            statusIntent.putExtra("status", "disconnect");
            mContext.sendBroadcast(statusIntent);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.i(TAG, "closing:" + reason + "  code:" + code);
            // Answering the PC's close lets onClosed run.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.i(TAG, "failure:" + t.getMessage());

            // A failure of the open link (a reset or a timeout too) ends it.
            if (webSocket == mSocket || t.getMessage() == null || t.getMessage().equals("Software caused connection abort")) {
                // onClosed only logs the reason and never reads the code. mSocket keeps its old
                // value; isConnected turns false through the flag.
                onClosed(null, 1086, "close");
            }
        }
    }

    /**
     * False before the first onOpen and after any onClosed.
     */
    private boolean isConnected() {
        return mSocket != null && isWifiConnected;
    }
}
