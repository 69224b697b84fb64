/*
 * Runs a data-erasure job on the device. It gathers the selected photos, videos, audio files, SMS
 * threads, contacts and call logs, overwrites the media and SMS items the configured number of
 * times, then deletes the selection and reports completion. run() registers a broadcast receiver
 * and collects the targets, then start() ends competing tasks in TaskManager, announces the job
 * and launches the overwrite on a worker thread while the calling thread waits. Progress goes out
 * as JSON, sent through MessageClient when FileService is in WIFI mode and written by StorageUtil
 * otherwise. The volatile isStop flag, set by destory() or a stop broadcast, is checked by every
 * wait loop and write callback to end the job early.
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
import android.text.TextUtils;
import android.util.Log;

import com.quameria.swiper.bean.FileClient;
import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.callLog.CallLogs;
import com.quameria.swiper.contacts.Contacts;
import com.quameria.swiper.media.Audio;
import com.quameria.swiper.media.MediaUtils;
import com.quameria.swiper.media.Photo;
import com.quameria.swiper.media.Video;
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

public class SwiperTask extends BaseTask {
    private static final String TAG = SwiperTask.class.getSimpleName();
    private static final String ACTION_FULL_SPACE = "action.full.space";
    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";
    /**
     * Static task id: stop broadcasts must carry it as taskId, it names the start tag file and the
     * local task file, and start() spares tasks with this name when ending others.
     */
    private static String taskName = "action.swiper";
    /**
     * Only start() reads this field, to choose how the start message is delivered; progress
     * reports and isWriteable read FileService.connectModel instead.
     */
    private String connectModel = "WIFI";

    private Context context;
    private EraseReceiver receiver;
    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private volatile boolean stopErase = true;
    private volatile boolean isStopping = false;
    /**
     * Master cancel flag, written from receiver and observer threads and read by the worker, hence
     * volatile.
     */
    private volatile boolean isStop = false;
    private int eraseTimes = 1;                 //默认的擦除次数为1
    private File taskFile = null;
    private String swiperModule;
    private String ids = "";
    private boolean isSelectAll = false;

    private List<File> erasePhotoFiles = new ArrayList<>();
    private List<File> eraseVideoFiles = new ArrayList<>();
    private List<File> eraseAudioFiles = new ArrayList<>();
    private List<String> eraseSMSThreads = new ArrayList<>();
    private List<String> eraseContacts = new ArrayList<>();
    private List<String> eraseCalllogs = new ArrayList<>();

    /**
     * Items finished across all lists, raised by each write callback; together with totalCount it
     * gives the percent.
     */
    private int currentIdx = 0;
    /**
     * Starts at 1 and is reset by initEraseData, which keeps it at least 1 so countProgress can
     * divide by it.
     */
    private int totalCount = 1;

    /**
     * times is the overwrite pass count handed to MediaUtils and SmsWriteUtil; ids is only
     * consulted when isSelectAll is false and the module is neither PRIVATE nor ALL.
     */
    public SwiperTask(Context mContext, String connectModel, int times, String swiperModule, String ids, boolean isSelectAll) {
        super(mContext, connectModel);
        // The application context is kept so registerReceiver in initErase and unregisterReceiver
        // in destory use the same context.
        context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        eraseTimes = times;
        this.swiperModule = swiperModule;
        this.ids = ids;
        this.isSelectAll = isSelectAll;
        Log.i(TAG, "SwiperTask: connectModel：" + connectModel + " eraseTimes：" + times + " swiperModule：" + swiperModule + " ids:" + ids + " isSelectAll:" + isSelectAll);
        setTaskName(taskName);
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }

    @Override
    public void destory() {
        super.destory();
        isStop = true;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Removes the start tag written by start() on the non-WIFI path; a FileObserver on that
        // path treats its deletion as the end of the task.
        String taskNameStartPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
        File taskNameStartFile = new File(taskNameStartPath);
        if(taskNameStartFile.exists()) {
            taskNameStartFile.delete();
        }
        // taskFile is set only once start() gets past task cleanup, so a destroy before that skips
        // the FileClient stop.
        if(taskFile!=null&&taskFile.exists()) {
            FileClient.getInstance().stop(taskFile.getName());
        }
    }

    /**
     * Listens for erase control broadcasts registered in initErase; only a stop request naming
     * this task has any effect.
     */
    private class EraseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String taskId = intent.getExtras().getString("taskId");
            Log.i(TAG, "onReceive: action:" + action);
            // onReceive runs on the main thread, so destory(), which deletes files and talks to
            // FileClient, is moved to a new thread.
            new Thread(() -> {
                if (ACTION_STOP_ERASE.equals(action) && taskName.equals(taskId)) {
                    stopErase = true;
                    isStop = true;
                    destory();
                }
            }).start();
        }
    }

    /**
     * 初始化
     */
    private void initErase() {
        receiver = new EraseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FULL_SPACE);
        filter.addAction(ACTION_START_ERASE);
        filter.addAction(ACTION_STOP_ERASE);
        // From Android 13 the receiver is not exported, so only this app's broadcasts arrive;
        // older versions require the sender to hold RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
        }
        // Targets must be collected before any progress is reported, because this sets totalCount.
        initEraseData();
        //进度初始化为0
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            object.put("currentTime", eraseTimes);
            // The zero-progress record is saved locally whatever the connection mode, unlike
            // countProgress which sends over WIFI.
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread started by start(); overwrites photos, videos, audio and SMS in that
     * order, then deletes and reports.
     */
    private void startSwiper() {
        currentIdx = 0;
        stopErase = false;
        // With currentIdx just reset this reports 0 percent before any overwriting.
        countProgress();
        SystemClock.sleep(200);

        if (erasePhotoFiles.size() > 0) {
            MediaUtils.eraseFile(erasePhotoFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();          //true:可写，false：不可继续写
                }

                @Override
                public void currentIdx(int index) {
                    currentIdx++;
                    countProgress();
                }
            });
        }

        if (eraseVideoFiles.size() > 0) {
            MediaUtils.eraseFile(eraseVideoFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();          //true:可写，false：不可继续写
                }

                @Override
                public void currentIdx(int index) {
                    currentIdx++;
                    countProgress();
                }
            });
        }

        if (eraseAudioFiles.size() > 0) {
            MediaUtils.eraseFile(eraseAudioFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();          //true:可写，false：不可继续写
                }

                @Override
                public void currentIdx(int index) {
                    currentIdx++;
                    countProgress();
                }
            });
        }

        // SMS threads get the same pass count; contacts and call logs have no overwrite step and
        // are only removed in deleteData.
        if (eraseSMSThreads.size() > 0) {
            SmsWriteUtil.eraseThreads(context, eraseSMSThreads, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();          //true:可写，false：不可继续写
                }

                @Override
                public void currentIdx(int index) {
                    currentIdx++;
                    countProgress();
                }
            });
        }

        // A stop cancels the deletion and the final report.
        if (isStop) return;
        // Deletion follows all overwrite calls, and the final 100 percent record is sent only
        // after it.
        deleteData();
        stopOverwrite();
        finishErase();
    }

    /**
     * PRIVATE and ALL delete every category, including all media files and all SMS; other modules
     * match by lowercase prefix, so "Music" selects audio. For SMS, contacts and call logs the
     * collected list is deleted directly, since initEraseData already filled it according to
     * isSelectAll.
     */
    private void deleteData() {
        Photo photo = new Photo(context);
        Video video = new Video(context);
        Audio audio = new Audio(context);

        if ("PRIVATE".equals(swiperModule) || "ALL".equals(swiperModule)) {
            photo.delAllFile();
            video.delAllFile();
            audio.delAllFile();
            SmsWriteUtil.deleteThreadByIdList(context, eraseSMSThreads);
            SmsWriteUtil.delAll(context);
            Contacts.delContact(context, eraseContacts);
            CallLogs.delCallogs(context, eraseCalllogs);
            return;
        }

        if (swiperModule.toLowerCase().startsWith("photo")) {
            // With isSelectAll false and ids empty, no media is deleted.
            if (isSelectAll) photo.delAllFile();
            else if (!TextUtils.isEmpty(ids)) photo.deleteFile(ids);
        } else if (swiperModule.toLowerCase().startsWith("video")) {
            if (isSelectAll) video.delAllFile();
            else if (!TextUtils.isEmpty(ids)) video.deleteFile(ids);
        } else if (swiperModule.toLowerCase().startsWith("music")) {
            if (isSelectAll) audio.delAllFile();
            else if (!TextUtils.isEmpty(ids)) audio.deleteFile(ids);
        } else if (swiperModule.toLowerCase().startsWith("sms")) {
            SmsWriteUtil.deleteThreadByIdList(context, eraseSMSThreads);
        } else if (swiperModule.toLowerCase().startsWith("contact")) {
            Contacts.delContact(context, eraseContacts);
        } else if (swiperModule.toLowerCase().startsWith("calllog")) {
            CallLogs.delCallogs(context, eraseCalllogs);
        }
    }

    /**
     * Uses the same PRIVATE/ALL and prefix tests as deleteData so both agree on scope; lists not
     * chosen keep their empty initial value and count as zero.
     */
    private void initEraseData() {
        if ("PRIVATE".equals(swiperModule) || "ALL".equals(swiperModule)) {
            erasePhotoFiles = Photo.getAllFiles(context);
            eraseVideoFiles = Video.getAllFiles(context);
            eraseAudioFiles = Audio.getAllFiles(context);
            eraseSMSThreads = SmsConversations.getSMSSessionSet(context);
            eraseContacts = Contacts.getContacts(context);
            eraseCalllogs = CallLogs.getCallLogs(context);
        } else if (swiperModule.toLowerCase().startsWith("photo")) {
            if (isSelectAll) erasePhotoFiles = Photo.getAllFiles(context);
            else if (!TextUtils.isEmpty(ids)) erasePhotoFiles = Photo.getFiles(context, ids);
        } else if (swiperModule.toLowerCase().startsWith("video")) {
            if (isSelectAll) eraseVideoFiles = Video.getAllFiles(context);
            else if (!TextUtils.isEmpty(ids)) eraseVideoFiles = Video.getFiles(context, ids);
        } else if (swiperModule.toLowerCase().startsWith("music")) {
            if (isSelectAll) eraseAudioFiles = Audio.getAllFiles(context);
            else if (!TextUtils.isEmpty(ids)) eraseAudioFiles = Audio.getFiles(context, ids);
        } else if (swiperModule.toLowerCase().startsWith("sms")) {
            if (isSelectAll) eraseSMSThreads = SmsConversations.getSMSSessionSet(context);
            else if (!TextUtils.isEmpty(ids)) eraseSMSThreads = SmsConversations.getSMSByIds(ids);
        } else if (swiperModule.toLowerCase().startsWith("contact")) {
            if (isSelectAll) eraseContacts = Contacts.getContacts(context);
            else if (!TextUtils.isEmpty(ids)) eraseContacts = Contacts.getContactByIds(ids);
        } else if (swiperModule.toLowerCase().startsWith("calllog")) {
            if (isSelectAll) eraseCalllogs = CallLogs.getCallLogs(context);
            else if (!TextUtils.isEmpty(ids)) eraseCalllogs = CallLogs.getCallLogByIds(ids);
        }

        totalCount = erasePhotoFiles.size() + eraseVideoFiles.size() + eraseAudioFiles.size() + eraseSMSThreads.size() + eraseContacts.size() + eraseCalllogs.size();
        // An empty selection would make countProgress divide by zero; with 1 the percent stays 0
        // until finishErase reports 100.
        if (totalCount == 0) totalCount = 1;
    }


    /**
     * Reports are dropped, not queued, while stopped or while the link is down.
     */
    private void countProgress() {
        if(!isStop&&isWriteable()) {
            JSONObject object = new JSONObject();
            try {
                // Integer division rounds down: 1 of 3 items gives 33; the clamp covers callbacks
                // beyond totalCount.
                int percent = (currentIdx * 100) / totalCount;
                percent = percent <= 100 ? percent : 100;
                object.put("currentIdx", currentIdx);
                object.put("percent", percent);
                // leftTime is a fixed string here, while the other records use the number 0.
                object.put("leftTime", "10");
                object.put("type", "eraseProcess");
                object.put("currentTime", eraseTimes);
                // Chooses the channel from FileService.connectModel, not this task's connectModel
                // field.
                if ("WIFI".equals(FileService.connectModel)) {
                    if (isWriteable()) {
                        MessageClient.getInstance().send(object);
                        Log.i(TAG, "getEraseProcess: WIFI write");

                    }
                } else {
                    if (isWriteable()) {
                        StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unlike countProgress this sends without checking isWriteable, and a JSONException still
     * sends the fields already put.
     */
    private void finishErase() {
        Log.i(TAG, "finishErase: ------->1");
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 100);
            object.put("finish", true);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            object.put("currentTime", eraseTimes);
        } catch (JSONException err) {
            err.printStackTrace();
        }
        if ("WIFI".equals(FileService.connectModel)) {
            MessageClient.getInstance().send(object);
        } else {
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        }
    }

    private void stopOverwrite() {                          //停止覆写
        stopErase = true;
        if (isStopping) return;
        isStopping = false;
    }

    /**
     * True only when FileService's mode has a live link: USB with isUsbConnected, or WIFI with
     * MessageClient connected; any other mode gives false, which halts progress reports and the
     * WIFI wait loop.
     */
    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected) || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }


    @Override
    public void run() {
        Log.i(TAG, "-----3----->run: ");
        initErase();
        start();
    }

    private void start() {
        Log.i(TAG, " swiperModule:" + swiperModule + "  eraseTimes: " + eraseTimes);
        if(isStop) return;
        // PRIVATE and ALL end and remove every other task; other modules spare tasks whose name
        // starts with the lowercased module, so module "Photo" keeps a task named "photoScan".
        if ("PRIVATE".equals(swiperModule)) {
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for(int i=0;i<allTasks.size();i++) {
                ITask iTask = allTasks.get(i);
                if(!taskName.equals(iTask.getTaskName())) {
                    iTask.destory();
                    TaskManager.getInstance().remove(iTask);
                }
            }
        } else if ("ALL".equals(swiperModule)) {
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for(int i=0;i<allTasks.size();i++) {
                ITask iTask = allTasks.get(i);
                if(!taskName.equals(iTask.getTaskName())) {
                    iTask.destory();
                    TaskManager.getInstance().remove(iTask);
                }
            }
        } else {
            String swiperTypeLower = swiperModule.toLowerCase();
            List<ITask> allTasks = TaskManager.getInstance().getAllTask();
            for(int i=0;i<allTasks.size();i++) {
                ITask iTask = allTasks.get(i);
                if(!taskName.equals(iTask.getTaskName())&&!iTask.getTaskName().startsWith(swiperTypeLower)) {
                    iTask.destory();
                    TaskManager.getInstance().remove(iTask);
                }
            }
        }

        // Checked again because a stop may arrive while other tasks are being destroyed.
        if(isStop) return;

        taskFile = StorageUtil.getLocalFile(taskName);
        try {
            // The device id sent to the host joins ANDROID_ID and Build.SERIAL.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String clientId = androidId + Build.SERIAL;
            JSONObject startObj = new JSONObject();
            startObj.put("taskName", taskName);
            startObj.put("fileName", taskName);
            // File.length() gives 0 if the task file does not exist.
            startObj.put("fileSize", taskFile.length());
            startObj.put("path", taskFile.getPath());
            startObj.put("clientId", clientId);
            startObj.put("type", "start");

            if(connectModel.equals("WIFI")) {
                // isStop is checked around each step so a stop during the sleep or send prevents
                // launching the worker.
                if(isStop) return;
                SystemClock.sleep(100);
                MessageClient.getInstance().send(startObj);
                if(isStop) return;
                new Thread(()-> {
                    startSwiper();
                }).start();
                // The wait ends on a stop or when the link drops, not when erasing finishes.
                while (!isStop&&isWriteable()) {
                    Log.i(TAG, taskName + ": ------->running:");
                    SystemClock.sleep(100);
                }
            } else {
                if(isStop) return;
                StorageUtil.saveToLocal(context, taskName + "_start", startObj.toString());
                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
                Log.i(TAG, "sendFile: connectModel:" + connectModel + "  tagPath:" + tagPath);
                // A one-element array lets the anonymous observer and the lambdas set the flag,
                // since captured locals must be effectively final.
                boolean[] taskFinished = {false};
                // the task ends once the start tag file is deleted
                FileObserver observer = new FileObserver(tagPath, FileObserver.DELETE_SELF) {
                    @Override
                    public void onEvent(int event, String s) {
                        Log.i(TAG, "onEvent: " + event + " s:" + s);
                        taskFinished[0] = true;
                        destory();
                    }
                };
                // Watchdog: if the task stops first, it stops the observer before deleting the tag
                // itself, so that deletion does not fire onEvent and call destory again.
                new Thread(()-> {
                    while (!isStop&&!taskFinished[0]) {
                        SystemClock.sleep(50);
                    }
                    if(!taskFinished[0]) {
                        observer.stopWatching();
                        File taskStartFile = new File(tagPath);
                        if(taskStartFile.exists()) {
                            taskStartFile.delete();
                        }
                    }
                    // Set in both cases so the waiting loop below exits.
                    taskFinished[0] = true;
                }).start();

                new Thread(() -> {
                    startSwiper();
                }).start();
                // FileObserver reports events only after startWatching.
                observer.startWatching();
                // The calling thread waits here until a stop or the tag file is deleted.
                while (!isStop&&!taskFinished[0]) {
                    Log.i(TAG, taskName + ": ------->running:");
                    SystemClock.sleep(50);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
