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
import com.quameria.swiper.sms.SmsConversations;
import com.quameria.swiper.sms.SmsWriteUtil;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overwrites and then deletes the SMS threads listed in sourceId, eraseTimes passes each; other
 * module names only report completion. Before starting, it destroys other running tasks according
 * to swiperModule.
 */
public class SwiperOneTask extends BaseTask {

    private final static String TAG = SwiperOneTask.class.getSimpleName();

    /**
     * Static and shared. It spares this task in start() and is matched against taskId in the
     * receiver.
     */
    private static String taskName = "swiper";
    private static final String ACTION_FULL_SPACE = "action.full.space";
    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";

    private String connectModel = "WIFI";
    private Context context;

    private TaskFinishListener<JSONArray> taskFinishListener = null;

    private volatile boolean stopErase = true;
    private volatile boolean isStopping = false;
    private volatile boolean isStop = false;
    private int eraseTimes = 1;
    private File taskFile = null;
    private String swiperModule;
    private String sourceId = "";
    private List<String> eraseSMSs = new ArrayList<>();
    private int currentIdx = 0;
    private int totalCount = 1;
    private EraseReceiver receiver;

    public SwiperOneTask(Context mContext, String connectModel, int times, String swiperModule, String sourceId, boolean isSelectAll) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        eraseTimes = times;
        this.swiperModule = swiperModule;

        this.sourceId = sourceId;

        Log.i(TAG, "SwiperOneTask: connectModel：" + connectModel + " eraseTimes：" + times + " swiperModule：" + swiperModule + " sourceId:" + sourceId + " isSelectAll:" + isSelectAll);
        setTaskName(taskName);
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }

    @Override
    public void destory() {
        // 销毁任务，注销广播接收器
        super.destory();
        // This can run more than once: from the receiver, from the observer, and again when
        // deleting the marker below fires DELETE_SELF. The receiver and marker steps check their
        // state first, so repeat calls skip them.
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
        Log.i(TAG, "-----3----->run: ");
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
            // currentTime carries the pass count, not a clock value.
            object.put("currentTime", eraseTimes);

            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void countProgress() {

        if (isWriteable()) {
            JSONObject object = new JSONObject();
            try {

                int percent = (currentIdx * 100) / (totalCount);

                percent = percent <= 100 ? percent : 100;

                object.put("currentIdx", currentIdx);
                object.put("percent", percent);
                // leftTime is always the string "10" here, while the start and finish reports send
                // the number 0.
                object.put("leftTime", "10");
                object.put("type", "eraseProcess");
                object.put("currentTime", eraseTimes);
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
        stopErase = false;

        countProgress();
        SystemClock.sleep(200);

        // Only modules whose lowercased name starts with "sms" overwrite anything. An empty list
        // skips the overwrite, but deleteData and finishErase still run.
        if (swiperModule.toLowerCase().startsWith("sms")) {
            if (eraseSMSs.size() > 0) {
                SmsWriteUtil.eraseThreads(context, eraseSMSs, eraseTimes, new IWriteCallback() {
                    @Override
                    public boolean checkWriteAble() {
                        return !isStop && isWriteable();
                    }

                    @Override
                    public void currentIdx(int idx) {
                        // Counts callbacks rather than using idx. Percent is capped at 100 above.
                        currentIdx++;
                        countProgress();
                    }
                });
            }
        }

        // A stop cancels the deletion and the final report.
        if (isStop) return;
        deleteData();
        stopOverwrite();
        finishErase();
    }

    /**
     * 初始化模块数据
     */
    private void initEraseData() {

        // For other modules eraseSMSs stays empty, so nothing is loaded.
        if (swiperModule.toLowerCase().startsWith("sms")) {
            eraseSMSs = SmsConversations.getSMSByIds(sourceId);
        }
        // One step per chosen conversation; at least 1 keeps countProgress's divisor non-zero.
        totalCount = Math.max(1, eraseSMSs.size());
    }

    private void deleteData() {
        if (swiperModule.toLowerCase().startsWith("sms")) {
            SmsWriteUtil.deleteByIdList(context, eraseSMSs);
        }
    }

    private void stopOverwrite() {
        stopErase = true;
        if (isStopping) {
            return;
        }
        isStopping = false;
    }

    /**
     * 完成擦除
     */
    private void finishErase() {

        if (!"WIFI".equals(FileService.connectModel)) {
            Log.i(TAG, "finishErase: ------->1");

            JSONObject object = new JSONObject();
            try {
                object.put("percent", 100);
                object.put("finish", true);
                object.put("leftTime", 0);
                object.put("type", "eraseProcess");
                object.put("currentTime", eraseTimes);
                StorageUtil.saveToLocal(context, "eraseProcess", object.toString());

            } catch (JSONException err) {
                err.printStackTrace();
            }
        } else {
            Log.i(TAG, "finishErase: ------->2");

            JSONObject object = new JSONObject();
            try {
                object.put("percent", 100);
                object.put("finish", true);
                object.put("leftTime", 0);
                object.put("type", "eraseProcess");
                object.put("currentTime", eraseTimes);
                MessageClient.getInstance().send(object);

            } catch (JSONException err) {
                err.printStackTrace();
            }

        }
    }

    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected) || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    private void start() {

        Log.i(TAG, " swiperModule:" + swiperModule + "  eraseTimes: " + eraseTimes);

        if (isStop) return;

        // PRIVATE and ALL destroy and remove every task not named "swiper". Any other module also
        // keeps tasks whose name starts with the lowercased module, e.g. "SMS" keeps tasks named
        // "sms...".
        if ("PRIVATE".equals(swiperModule)) {
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for (int i = 0; i < allTasks.size(); i++) {
                ITask iTask = allTasks.get(i);
                if (!taskName.equals(iTask.getTaskName())) {
                    iTask.destory();
                    TaskManager.getInstance().remove(iTask);
                }
            }
        } else if ("ALL".equals(swiperModule)) {
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for (int i = 0; i < allTasks.size(); i++) {
                ITask iTask = allTasks.get(i);
                if (!taskName.equals(iTask.getTaskName())) {
                    iTask.destory();
                    TaskManager.getInstance().remove(iTask);
                }
            }
        } else {
            String swiperTypeLower = swiperModule.toLowerCase();
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for (int i = 0; i < allTasks.size(); i++) {
                ITask iTask = allTasks.get(i);
                if (!taskName.equals(iTask.getTaskName())) {
                    if (!iTask.getTaskName().startsWith(swiperTypeLower)) {
                        iTask.destory();
                        TaskManager.getInstance().remove(iTask);
                    }
                }
            }
        }

        // Checked again because a stop broadcast can arrive while the other tasks are being
        // destroyed.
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

            // In WIFI mode the start message goes over MessageClient and the erase runs on its own
            // thread. This call blocks until the task stops or the link drops.
            if (connectModel.equals("WIFI")) {

                if (isStop) return;

                SystemClock.sleep(100);

                MessageClient.getInstance().send(startObj);

                if (isStop) return;

                new Thread(() -> {
                    startSwiper();
                }).start();

                while (!isStop && isWriteable()) SystemClock.sleep(100);
            } else {

                if (isStop) return;

                // USB handshake: the host deletes this marker to signal completion. The file must
                // exist before startWatching, because DELETE_SELF watches the file itself.
                StorageUtil.saveToLocal(context, taskName + "_start", startObj.toString());

                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");

                Log.i(TAG, "sendFile: connectModel:" + connectModel + "  tagPath:" + tagPath);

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

            String action = intent.getAction();
            String taskId = intent.getStringExtra("taskId");

            Log.i(TAG, "onReceive: action:" + action);

            new Thread(() -> {
                // Only a stop whose taskId is "swiper" acts. Full space and start broadcasts are
                // logged and ignored.
                if (ACTION_STOP_ERASE.equals(action) && taskName.equals(taskId)) {
                    stopErase = true;
                    isStop = true;
                    destory();
                }
            }).start();
        }
    }

}
