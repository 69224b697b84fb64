package com.quameria.swiper.taskManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.FileObserver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.quameria.swiper.bean.FileClient;
import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.media.Audio;
import com.quameria.swiper.media.MediaUtils;
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Erases every audio file from Audio.getAllFiles. Each file gets `times` overwrite passes, then
 * all are deleted. Progress goes to the host as WIFI messages or, over USB, as a local
 * "eraseProcess" file.
 */
public class SwiperMusicModuleTask extends BaseTask {

    private final static String TAG = SwiperMusicModuleTask.class.getSimpleName();

    private static String taskName = "action.swiper.module";
    private static final String ACTION_FULL_SPACE = "action.full.space";
    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";

    private String connectModel = "WIFI";
    private Context context;

    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private volatile boolean isStopping = false;
    private volatile boolean isStop = false;
    private File taskFile = null;

    private EraseReceiver receiver;
    private int times = 1;
    private List<File> eraseMusicFiles = new ArrayList<>();
    private int currentIdx = 0;
    private int totalCount = 1;

    public SwiperMusicModuleTask(Context mContext, String connectModel, int times) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        this.times = times;
        // taskName is static, so this value is shared by every instance. EraseReceiver also
        // compares taskId against it.
        taskName = "action.swiper.module_music";
        setTaskName(taskName);
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }

    @Override
    public void destory() {
        // 销毁任务，注销广播接收器
        Log.i(TAG, "destory: ----->0");
        // This can run more than once: from the receiver, from the observer, and again when
        // deleting the marker below fires DELETE_SELF. The receiver and marker steps check their
        // state first, so repeat calls skip them.
        super.destory();
        isStop = true;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        String taskNameStartPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
        File taskNameStartFile = new File(taskNameStartPath);
        if (taskNameStartFile.exists()) taskNameStartFile.delete();
        if (taskFile != null && taskFile.exists()) FileClient.getInstance().stop(taskFile.getName());
    }

    @Override
    public void run() {
        initErase();
        this.start();
    }

    private void initErase() {
        receiver = new EraseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FULL_SPACE);
        filter.addAction(ACTION_START_ERASE);
        filter.addAction(ACTION_STOP_ERASE);
        // RECEIVER_NOT_EXPORTED exists only from API 33. It limits delivery to broadcasts from
        // this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
        }

        initEraseData();

        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");

            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void countProgress() {
        if (isStop) return;

        if (isWriteable()) {
            JSONObject object = new JSONObject();
            try {
                // Integer percent, e.g. 3 of 8 files gives 300 / 8 = 37.
                int percent = (currentIdx * 100) / (totalCount);

                percent = percent <= 100 ? percent : 100;
                int leftTime = (100 - percent) / 10;

                object.put("currentIdx", currentIdx);
                object.put("percent", percent);
                object.put("finish", false);
                object.put("leftTime", leftTime);
                object.put("type", "eraseProcess");

                // The mode is read from FileService, not from the connectModel passed to the
                // constructor.
                if (!"WIFI".equals(FileService.connectModel)) {
                    if (isWriteable()) {
                        StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
                    }
                } else {
                    if (isWriteable()) {
                        MessageClient.getInstance().send(object);
                        Log.i(TAG, "getEraseProcess: WIFI write");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 开始覆写
     */
    private void startSwiper() {
        currentIdx = 0;
        countProgress();
        SystemClock.sleep(50);
        // Blocks until all files are done or checkWriteAble returns false. Deletion and the final
        // report run afterwards unless the task was stopped.
        MediaUtils.eraseFile(eraseMusicFiles, times, new IWriteCallback() {
            @Override
            public boolean checkWriteAble() {
                return !isStop && isWriteable();
            }

            @Override
            public void currentIdx(int idx) {
                // Counts callbacks rather than using idx, so each reported file advances progress
                // by one.
                currentIdx++;
                countProgress();
            }
        });
        if (isStop) return;
        deleteData();
        stopOverwrite();
        finishErase();
    }

    /**
     * 初始化模块数据
     */
    private void initEraseData() {

        eraseMusicFiles = Audio.getAllFiles(context);
        totalCount = eraseMusicFiles.size();
        // An empty list keeps totalCount at 1, so the division never divides by zero. Progress
        // then stays 0 until finishErase reports 100.
        if (totalCount == 0) totalCount = 1;


    }

    private void stopOverwrite() {
        if (isStopping) {
            return;
        }
        isStopping = false;
    }

    /**
     * 完成擦除
     */
    private void finishErase() {


        JSONObject object = new JSONObject();
        try {
            object.put("percent", 100);
            object.put("finish", true);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
        } catch (JSONException err) {
            err.printStackTrace();
        }

        if (!"WIFI".equals(FileService.connectModel)) {
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } else {
            MessageClient.getInstance().send(object);
        }
        Log.i(TAG, "finishErase: ------->1");
    }

    private void deleteData() {
            Audio audio = new Audio(context);
            audio.delAllFile();

    }

    private boolean isWriteable() {
        // Writable only while the link that FileService currently reports is up. A dropped link
        // stops both the progress reports and the erase loop.
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected) || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    private void start() {

        if (isStop) return;

        taskFile = StorageUtil.getLocalFile(taskName);

        try {

            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String clientId = androidId + Build.SERIAL;

            JSONObject startObj = new JSONObject();
            startObj.put("taskName", taskName);
            startObj.put("fileName", taskName);
            startObj.put("fileSize", taskFile.length());
            startObj.put("path", taskFile.getPath());
            startObj.put("clientId", clientId);
            startObj.put("type", "start");

            if (connectModel.equals("WIFI")) {

                if (isStop) return;

                SystemClock.sleep(100);

                MessageClient.getInstance().send(startObj);

                SystemClock.sleep(100);

                if (isStop) return;

                // The erase runs on its own thread. This call blocks until the task stops or the
                // link drops.
                new Thread(() -> {
                    startSwiper();
                }).start();

                while (!isStop && isWriteable()) SystemClock.sleep(50);
            } else {

                if (isStop) return;

                // USB handshake: the host deletes this marker to signal completion. The file must
                // exist before startWatching, because DELETE_SELF watches the file itself.
                StorageUtil.saveToLocal(context, taskName + "_start", startObj.toString());

                SystemClock.sleep(100);

                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");

                boolean[] taskFinished = {false};
                FileObserver observer = new FileObserver(tagPath, FileObserver.DELETE_SELF) {

                    @Override
                    public void onEvent(int i, String s) {
                        Log.i(TAG, "onEvent: " + i + " s:" + s);
                        // 同步执行完成
                        taskFinished[0] = true;
                        destory();
                    }
                };

                // If the task stops before the host deletes the marker, this stops watching and
                // deletes the marker here so no stale one is left.
                new Thread(() -> {
                    while (!isStop && !taskFinished[0]) SystemClock.sleep(50);
                    if (!taskFinished[0]) {
                        observer.stopWatching();
                        File taskStartFile = new File(tagPath);
                        if (taskStartFile.exists()) taskStartFile.delete();
                    }
                    taskFinished[0] = true;
                }).start();

                new Thread(() -> {
                    startSwiper();
                }).start();

                observer.startWatching();
                while (!isStop && !taskFinished[0]) SystemClock.sleep(50);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class EraseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after the task has stopped are ignored.
            if (isStop) return;

            String action = intent.getAction();
            String taskId = intent.getStringExtra("taskId");

            Log.i(TAG, "onReceive: action:" + action);

            new Thread(() -> {

                // Any of the three actions ends the task through destory. Full space also reports
                // completion first. Stop sets isStop itself only when taskId matches.
                if (ACTION_FULL_SPACE.equals(action)) {
                    stopOverwrite();
                    finishErase();
                }

                if (ACTION_STOP_ERASE.equals(action) && taskName.equals(taskId)) {
                    isStop = true;
                }

                destory();
            }).start();
        }
    }

}
