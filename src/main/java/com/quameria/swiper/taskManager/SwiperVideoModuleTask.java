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
import com.quameria.swiper.media.MediaUtils;
import com.quameria.swiper.media.Video;
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overwrites every file from Video.getAllFiles, then deletes them all and reports progress.
 * Progress goes to the message channel in WIFI mode and to a local "eraseProcess" record in any
 * other mode. run() blocks its thread until the task stops or, in WIFI mode, the link drops.
 */
public class SwiperVideoModuleTask extends BaseTask {
    private static final String TAG = SwiperVideoModuleTask.class.getSimpleName();
    private String connectModel = "WIFI";
    private static String taskName = "action.swiper.module";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";
    private static final String ACTION_FULL_SPACE = "action.full.space";
    private static final String ACTION_START_ERASE = "action.start.erase";
    private TaskFinishListener<JSONArray> taskFinishListener = null;

    private volatile boolean isStopping = false;
    private volatile boolean isStop = false;

    private File taskFile = null;
    private Context context;
    private EraseReceiver receiver;
    private int times = 1;
    private List<File> eraseVideoFiles = new ArrayList<>();
    private int currentIdx = 0;
    private int totalCount = 1;

    public SwiperVideoModuleTask(Context mContext, String connectModel, int times) {
        super(mContext, connectModel);
        context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        this.times = times;
        // taskName is static, so building any instance renames it for every instance, including
        // the taskId check in EraseReceiver and the marker paths.
        taskName = "action.swiper.module_video";
        setTaskName(taskName);
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        taskFinishListener = listener;
    }

    @Override
    public void destory() {
        Log.i(TAG, "destory: ----->0");
        super.destory();
        isStop = true;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        String taskNameStartPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");

        File taskNameStartFile = new File(taskNameStartPath);
        if (taskNameStartFile.exists()) {
            taskNameStartFile.delete();
        }
        if (taskFile != null && taskFile.exists()) {
            FileClient.getInstance().stop(taskFile.getName());
        }
    }

    @Override
    public void run() {
        initErase();
        start();
    }

    private void initErase() {
        receiver = new EraseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FULL_SPACE);
        filter.addAction(ACTION_START_ERASE);
        filter.addAction(ACTION_STOP_ERASE);
        // Android 13+ takes an export flag. RECEIVER_NOT_EXPORTED means only broadcasts from this
        // app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
        }
        // The file list and totalCount must be set before any progress is computed. The record
        // below resets saved progress to 0.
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

    private class EraseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once stopped, further broadcasts are ignored.
            if (isStop) {
                return;
            }
            String action = intent.getAction();
            // Every broadcast of these actions must carry extras, because getExtras() returns null
            // when there are none.
            final String taskId = intent.getExtras().getString("taskId");
            Log.i(TAG, "onReceive: action:" + action);
            // This runs on a new thread so onReceive returns at once. Every action, START
            // included, ends in destory().
            new Thread(() -> {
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

    private void countProgress() {
        if (isStop || !isWriteable()) {
            return;
        }
        JSONObject object = new JSONObject();
        try {

            // Example: 3 of 8 files done gives 300 / 8 = 37 percent. totalCount is at least 1, so
            // the division never fails.
            int percent = (currentIdx * 100) / totalCount;
            percent = percent <= 100 ? percent : 100;
            int leftTime = (100 - percent) / 10;

            object.put("currentIdx", currentIdx);
            object.put("percent", percent);
            object.put("finish", false);
            object.put("leftTime", leftTime);
            object.put("type", "eraseProcess");
            // The mode is read from FileService.connectModel, not from the constructor argument.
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

    private void startSwiper() {
        currentIdx = 0;
        countProgress();
        SystemClock.sleep(50);
        MediaUtils.eraseFile(eraseVideoFiles, times, new IWriteCallback() {
            @Override
            public boolean checkWriteAble() {
                return !isStop && isWriteable();
            }

            @Override
            public void currentIdx(int idx) {
                // The idx argument is ignored, and each callback counts one more finished file.
                currentIdx++;
                countProgress();
            }
        });
        // Deletion and the final 100% report run once eraseFile returns, unless a stop cut it
        // short.
        if (isStop) return;
        deleteData();
        stopOverwrite();
        finishErase();

    }

    private void initEraseData() {
        eraseVideoFiles = Video.getAllFiles(context);
        totalCount = eraseVideoFiles.size();
        // With no files, totalCount is 1, so progress stays 0 until finishErase reports 100.
        if (totalCount == 0) {
            totalCount = 1;
        }
    }

    private void stopOverwrite() {
        if (isStopping) {
            return;
        }
        isStopping = false;
    }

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
        // The finish report is sent without checking isWriteable().
        if (!"WIFI".equals(FileService.connectModel)) {
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } else {
            MessageClient.getInstance().send(object);
        }
        Log.i(TAG, "finishErase: ------->1");
    }

    private void deleteData() {
        //清理所有数据
        Video video = new Video(context);
        video.delAllFile();
    }

    /**
     * This is true only when the current mode's link is up. Any mode other than USB or WIFI gives
     * false.
     */
    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected)
                || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    private void start() {
        if (isStop) {
            return;
        }
        taskFile = StorageUtil.getLocalFile(taskName);
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String clientId = androidId + Build.SERIAL;
            final JSONObject startObj = new JSONObject();
            startObj.put("taskName", taskName);
            startObj.put("fileName", taskName);
            startObj.put("fileSize", taskFile.length());
            startObj.put("path", taskFile.getPath());
            startObj.put("clientId", clientId);
            startObj.put("type", "start");
            // This branch uses the constructor's connectModel, while progress reporting uses
            // FileService.connectModel.
            if (connectModel.equals("WIFI")) {
                if (isStop) {
                    return;
                }
                SystemClock.sleep(100);
                MessageClient.getInstance().send(startObj);
                SystemClock.sleep(100);
                if (isStop) {
                    return;
                }
                new Thread(() -> {
                    startSwiper();
                }).start();
                // The executor thread waits here while erasing runs on its own thread, so no other
                // task on this executor starts until stop or link loss.
                while (!isStop && isWriteable()) {
                    SystemClock.sleep(50);
                }
            } else {
                if (isStop) {
                    return;
                }
                // Non-WIFI: this writes a taskName_start marker. Deleting that file (DELETE_SELF)
                // ends the task through the observer below.
                StorageUtil.saveToLocal(context, taskName + "_start", startObj.toString());
                SystemClock.sleep(100);
                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
                // This is a one-element array so the lambdas and the anonymous observer can set
                // the flag.
                final boolean[] taskFinished = {false};
                FileObserver observer = new FileObserver(tagPath, FileObserver.DELETE_SELF) {
                    @Override
                    public void onEvent(int i, String s) {
                        Log.i(TAG, "onEvent: " + i + " s:" + s);
                        taskFinished[0] = true;
                        destory();
                    }
                };

                // Watchdog: if stopped before the marker was deleted, it stops watching and
                // removes the marker itself. It then sets the flag so the wait below also ends.
                new Thread(() -> {
                    while (!isStop && !taskFinished[0]) {
                        SystemClock.sleep(50);
                    }
                    if (!taskFinished[0]) {
                        observer.stopWatching();
                        File taskStartFile = new File(tagPath);
                        if (taskStartFile.exists()) {
                            taskStartFile.delete();
                        }
                    }
                    taskFinished[0] = true;
                }).start();
                new Thread(() -> {
                    startSwiper();
                }).start();
                // Watching begins only after the erase thread has been launched.
                observer.startWatching();
                while (!isStop && !taskFinished[0]) {
                    SystemClock.sleep(50);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
