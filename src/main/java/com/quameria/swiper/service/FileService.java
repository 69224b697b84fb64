package com.quameria.swiper.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.quameria.swiper.bean.FileClient;
import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.bean.Task;
import com.quameria.swiper.taskManager.ITask;
import com.quameria.swiper.taskManager.SwiperDataTask;
import com.quameria.swiper.taskManager.SwiperMusicModuleTask;
import com.quameria.swiper.taskManager.SwiperOneTask;
import com.quameria.swiper.taskManager.SwiperPhotoModuleTask;
import com.quameria.swiper.taskManager.SwiperSmsModuleTask;
import com.quameria.swiper.taskManager.SwiperTask;
import com.quameria.swiper.taskManager.SwiperVideoModuleTask;
import com.quameria.swiper.taskManager.TaskManager;
import com.quameria.swiper.taskManager.VideoOneSetTask;
import com.quameria.swiper.taskManager.VideoSetTask;
import com.quameria.swiper.taskManager.VideoSimpleTask;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: the PC starts it over adb. It tracks the link the PC uses, starts the task
 * queue and OverwriteService, and turns the PC's commands (broadcasts with the JSON command in the
 * extra "data", sent by MessageClient over WIFI or by the PC over adb) into tasks.
 */
public class FileService extends Service {
    private static final String TAG = FileService.class.getSimpleName();

    public static final String ACTION_CONNECT_MODEL = "action.connect.model";
    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    public static final String ACTION_SWIPER = "action.swiper";
    public static final String ACTION_SWIPER_DATA = "swiper";
    public static final String ACTION_SWIPER_MODULE = "action.swiper.module";
    public static final String ACTION_VIDEO_SET = "videoSet";
    public static final String ACTION_VIDEO_SET_ONE = "videoSetOne";
    public static final String ACTION_VIDEO_SIMPLE = "action.video.simple";
    public static final String ACTION_CONNECT = "action.connect";
    public static final String ACTION_IMPORT = "action.import";
    public static final String ACTION_EXPORT = "action.export";
    private static final String[] COMMANDS = {ACTION_SWIPER, ACTION_SWIPER_DATA, ACTION_SWIPER_MODULE,
            ACTION_VIDEO_SET, ACTION_VIDEO_SET_ONE, ACTION_VIDEO_SIMPLE, ACTION_CONNECT, ACTION_IMPORT,
            ACTION_EXPORT};

    /**
     * "USB" or "WIFI": the PC starts the app over adb, and MessageClient falls back to USB on close.
     */
    public static String connectModel = "USB";
    public static boolean isUsbConnected = false;

    private CommandReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate: connectModel:" + connectModel);
        MessageClient.getInstance().initContext(this);
        FileClient.getInstance().initContext(this);
        Task.getInstance().initContext(this);
        TaskManager.getInstance().start(false, connectModel);
        startService(new Intent(this, OverwriteService.class));

        receiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CONNECT_MODEL);
        filter.addAction(ACTION_USB_STATE);
        for (String command : COMMANDS) {
            filter.addAction(command);
        }
        // Exported, so that the PC's broadcasts over adb reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        TaskManager.getInstance().stop();
        MessageClient.getInstance().close();
        FileClient.getInstance().close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action:" + action);
            if (ACTION_CONNECT_MODEL.equals(action)) {
                connectModel = intent.getStringExtra("model");
            } else if (ACTION_USB_STATE.equals(action)) {
                isUsbConnected = intent.getBooleanExtra("connected", false);
            } else {
                try {
                    handleCommand(action, new JSONObject(intent.getStringExtra("data")));
                } catch (JSONException e) {
                    // A command without its fields is dropped.
                    e.printStackTrace();
                }
            }
        }
    }

    private void handleCommand(String action, JSONObject data) throws JSONException {
        ITask task = null;
        switch (action) {
            case ACTION_SWIPER:
                task = new SwiperTask(this, connectModel, data.getInt("times"), data.getString("swiperModule"),
                        data.getString("ids"), data.getBoolean("isSelectAll"));
                break;
            case ACTION_SWIPER_DATA:
                String swiperModule = data.getString("swiperModule");
                if (swiperModule.startsWith("sms")) {
                    task = new SwiperOneTask(this, connectModel, data.getInt("times"), swiperModule,
                            data.getString("ids"), data.getBoolean("isSelectAll"));
                } else {
                    task = new SwiperDataTask(this, connectModel, data.getInt("times"), swiperModule,
                            data.getString("ids"), data.getBoolean("isSelectAll"));
                }
                break;
            case ACTION_SWIPER_MODULE:
                String module = data.getString("module");
                if ("photo".equals(module)) {
                    task = new SwiperPhotoModuleTask(this, connectModel, data.getInt("times"));
                } else if ("video".equals(module)) {
                    task = new SwiperVideoModuleTask(this, connectModel, data.getInt("times"));
                } else if ("music".equals(module)) {
                    task = new SwiperMusicModuleTask(this, connectModel, data.getInt("times"));
                } else if ("sms".equals(module)) {
                    task = new SwiperSmsModuleTask(this, connectModel, data.getString("threadId"), data.getInt("times"));
                }
                break;
            case ACTION_VIDEO_SET:
                task = new VideoSetTask(this, connectModel);
                break;
            case ACTION_VIDEO_SET_ONE:
                VideoOneSetTask oneSetTask = new VideoOneSetTask(this, connectModel);
                oneSetTask.initTask(data.getJSONObject("day"));
                task = oneSetTask;
                break;
            case ACTION_VIDEO_SIMPLE:
                task = new VideoSimpleTask(this, connectModel);
                break;
            case ACTION_CONNECT:
                JSONArray ports = data.getJSONArray("ports");
                String[] clientPorts = new String[ports.length()];
                for (int i = 0; i < clientPorts.length; i++) {
                    clientPorts[i] = ports.getString(i);
                }
                String ip = data.getString("ip");
                MessageClient.getInstance().connect(ip, data.getInt("port"));
                FileClient.getInstance().initSocket(ip);
                FileClient.getInstance().initClient(clientPorts);
                break;
            case ACTION_IMPORT:
                Task.TaskContent importContent = new Task.TaskContent();
                importContent.taskName = data.getString("taskName");
                // The import's type picks the broadcast sent once the file is in, so an import
                // without one is dropped here, before anything is downloaded.
                data.getString("type");
                importContent.isImport = true;
                importContent.object = data;
                importContent.file = new File(data.getString("destFileDir"), data.getString("destFileName"));
                Task.getInstance().add(TAG, importContent);
                break;
            case ACTION_EXPORT:
                Task.TaskContent exportContent = new Task.TaskContent();
                exportContent.taskName = data.getString("taskName");
                exportContent.isExport = true;
                exportContent.object = data;
                exportContent.file = StorageUtil.getLocalFile(data.getString("name"));
                Task.getInstance().add(TAG, exportContent);
                break;
        }
        if (task != null) {
            TaskManager.getInstance().add(task);
        }
    }
}
