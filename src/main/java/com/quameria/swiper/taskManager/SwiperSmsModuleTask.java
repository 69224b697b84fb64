/*
 * Overwrites the SMS and MMS messages of a single conversation, chosen by threadId, through
 * SmsWriteUtil.eraseSMSMMSById and reports progress as "eraseProcess" JSON. run() registers a
 * receiver for stop broadcasts and seeds a 0% record, then start() announces the task with a
 * "start" message, runs the erase on a worker thread and blocks until the task ends. Progress goes
 * over MessageClient when FileService's connect mode is WIFI and into a local file otherwise. The
 * volatile isStop flag, set by destory(), a matching stop broadcast or the marker-file observer,
 * ends every wait and makes the worker skip its final report.
 */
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
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.sms.SMSMMSInfo;
import com.quameria.swiper.sms.SmsConversations;
import com.quameria.swiper.sms.SmsWriteUtil;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwiperSmsModuleTask extends BaseTask{
    private static final String TAG = SwiperSmsModuleTask.class.getSimpleName();
    private static final String ACTION_FULL_SPACE = "action.full.space";
    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";
    private Context context;
    private String connectModel = "WIFI";
    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private volatile boolean isStopping = false;
    /**
     * Shared across the calling, watchdog and worker threads, so it is volatile to keep writes
     * visible between them.
     */
    private volatile boolean isStop = false;
    private int lastEraseByte = 1;
    private String threadId = "";
    private File taskFile = null;
    /**
     * Per instance and rebuilt from threadId in the constructor, so tasks for different
     * conversations get different names, markers and stop ids.
     */
    private String taskName = "action.swiper.module";
    private int times = 1;

    private List<SMSMMSInfo> eraseOneSMSThread = new ArrayList<>();
    private int currentIdx = 0;
    /**
     * Kept at least 1 because countProgress divides by it.
     */
    private int totalCount = 1;

    private EraseReceiver receiver;


    public SwiperSmsModuleTask(Context mContext, String connectModel, String threadId, int times) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        this.threadId = threadId;
        this.times = times;
        // For example, threadId "42" gives "action.swiper.module_sms_42".
        taskName = "action.swiper.module_sms_"+threadId;
        setTaskName(taskName);
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }

    @Override
    public void destory() {
        Log.i(TAG, "destory: ----->0");
        super.destory();

        // Set before cleanup so the loops in start() see the stop at once.
        isStop = true;

        // Nulling after unregistering keeps a second destory() call, from the receiver or the
        // observer, from unregistering twice, which Android rejects.
        if(receiver!=null){
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Removing the marker fires the USB-mode DELETE_SELF observer, which re-enters destory();
        // isStop is already true by then.
        String path = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        if (taskFile != null && taskFile.exists()) {
            FileClient.getInstance().stop(taskFile.getName());
        }
    }

    @Override
    public void run() {
        // initErase loads the conversation before start() hands it to the worker.
        initErase();
        start();
    }

    private void initErase() {
        receiver = new EraseReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FULL_SPACE);
        intentFilter.addAction(ACTION_START_ERASE);
        intentFilter.addAction(ACTION_STOP_ERASE);
        // API 33 and above require an explicit export flag; older versions limit senders to
        // holders of RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter, RECEIVER_PERMISSION, null);
        }

        initEraseData();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("percent", 0);
            jsonObject.put("leftTime", 0);
            jsonObject.put("type", "eraseProcess");

            // The seed record is always stored locally, whatever the mode.
            StorageUtil.saveToLocal(context, "eraseProcess", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private class EraseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after a stop are ignored.
            if (isStop) return;
            String action = intent.getAction();
            String taskId = intent.getStringExtra("taskId");

            Log.i(TAG, "onReceive: action:" + action);
            new Thread(() -> {
                // Only a stop action whose taskId matches this conversation's task name has an
                // effect; the full-space and start actions are registered but change nothing here.
                if (ACTION_STOP_ERASE.equals(action) &&  taskName.equals(taskId)) {
                    isStop = true;
                    destory();
                }

            }).start();

        }
    }


    /**
     * Integer percent, capped at 100: with currentIdx 5 and totalCount 12, 500 / 12 gives 41, and
     * leftTime is (100 - 41) / 10 = 5.
     */
    private void countProgress() {
        if (!isStop && isWriteable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                int percent = currentIdx * 100 / totalCount;
                percent = (percent <= 100 ? percent : 100);
                int leftTime = (100 - percent) / 10;

                jsonObject.put("currentIdx", currentIdx);
                jsonObject.put("percent", percent);
                jsonObject.put("finish", false);
                jsonObject.put("leftTime", leftTime);
                jsonObject.put("type", "eraseProcess");


                // Routing follows FileService's global mode rather than this task's connectModel
                // field.
                if (!"WIFI".equals(FileService.connectModel)) {
                    if (isWriteable()) {
                        StorageUtil.saveToLocal(context, "eraseProcess", jsonObject.toString());
                    }
                } else {
                    if (isWriteable()) {
                        MessageClient.getInstance().send(jsonObject);

                        Log.i(TAG, "getEraseProcess: WIFI write");
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a worker thread started by start().
     */
    private void startSwiper() {
        currentIdx = 0;
        countProgress();

        SystemClock.sleep(50);

        // currentIdx ignores idx and counts its own calls; checkWriteAble lets a stop or a dropped
        // link end the erase early.
        SmsWriteUtil.eraseSMSMMSById(context, eraseOneSMSThread, times, new IWriteCallback() {
            @Override
            public boolean checkWriteAble() {
                return !isStop && isWriteable();
            }

            @Override
            public void currentIdx(int idx) {
                currentIdx++;
                countProgress();

            }
        });

        // No delete step follows, unlike the photo task. Only the overwrite by SmsWriteUtil runs
        // before the final report, which a stop cancels.
        if (isStop) return;
        stopOverwrite();
        finishErase();

    }



    private void initEraseData() {
        // Collects the messages of the one conversation whose id is threadId.
        eraseOneSMSThread = SmsConversations.getOneThreadSMSMMS(context, threadId);
        totalCount = eraseOneSMSThread.size();
        // For an empty conversation the divisor becomes 1, so progress is 0 / 1 = 0 instead of a
        // division by zero.
        if (totalCount == 0) {
            totalCount = 1;
        }
    }

    private void stopOverwrite() {
        if (isStopping) return;
        isStopping = false;
    }

    private void finishErase() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("percent", 100);
            jsonObject.put("finish", true);
            jsonObject.put("leftTime", 0);
            jsonObject.put("type", "eraseProcess");

        } catch (JSONException err) {
            err.printStackTrace();
        }

        // The final report is sent without checking isWriteable(), unlike countProgress.
        if (!"WIFI".equals(FileService.connectModel)) {
            StorageUtil.saveToLocal(context, "eraseProcess", jsonObject.toString());
        } else {
            MessageClient.getInstance().send(jsonObject);
        }

        Log.i(TAG, "finishErase: ------->1");
    }


    /**
     * True only when the global mode matches its own link flag: USB with the USB link up, or WIFI
     * with MessageClient reporting a Wi-Fi connection.
     */
    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected)
                || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    /**
     * Blocks the caller until a stop or completion.
     */
    private void start() {
        if (isStop) return;
        taskFile = StorageUtil.getLocalFile(taskName);
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The client id joins ANDROID_ID and Build.SERIAL.
            String clientId = androidId + Build.SERIAL;
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("taskName", taskName);
            jsonObj.put("fileName", taskName);
            // Reports 0 when the local task file does not exist.
            jsonObj.put("fileSize", taskFile.length());
            jsonObj.put("path", taskFile.getPath());
            jsonObj.put("clientId", clientId);
            jsonObj.put("type", "start");
            // The transport here comes from this instance's connectModel.
            if (connectModel.equals("WIFI")) {
                if (isStop) return;
                SystemClock.sleep(100);
                MessageClient.getInstance().send(jsonObj);
                SystemClock.sleep(100);
                if (isStop) return;
                new Thread(() -> {
                    startSwiper();
                }).start();

                // In WIFI mode the wait ends on a stop or when the link stops being writable.
                while (!isStop && isWriteable()) {
                    SystemClock.sleep(50);
                }
            } else {
                if (isStop) return;
                // The marker name ends in "_start", the same path that destory() and the observer
                // use.
                StorageUtil.saveToLocal(context, taskName + "_start", jsonObj.toString());
                SystemClock.sleep(100);
                String path = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
                // A one-element array so the lambdas and the anonymous observer can change it.
                final boolean[] taskFinished = {false};
                // the task ends once the start marker file is deleted
                FileObserver fileObserver = new FileObserver(path, FileObserver.DELETE_SELF) {
                    @Override
                    public void onEvent(int i, String s) {
                        Log.i(TAG, "onEvent: " + i + " s:" + s);
                        taskFinished[0] = true;

                        destory();
                    }
                };
                // A watchdog: if isStop comes from elsewhere, it stops watching and deletes the
                // marker itself.
                new Thread(() -> {
                    while (!isStop && !taskFinished[0]) {
                        SystemClock.sleep(50);
                    }

                    if (!taskFinished[0]) {
                        fileObserver.stopWatching();
                        File taskStartFile = new File(path);
                        if (taskStartFile.exists()) taskStartFile.delete();
                    }

                    // Set in every case so the wait below returns.
                    taskFinished[0] = true;
                }).start();


                new Thread(() -> {
                    startSwiper();
                }).start();

                fileObserver.startWatching();

                // Holds start() open until the observer or the watchdog marks the task finished.
                while (!isStop && !taskFinished[0]) {
                    SystemClock.sleep(50);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




}
