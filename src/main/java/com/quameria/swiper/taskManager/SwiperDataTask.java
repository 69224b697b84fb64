/*
 * Wipes media on the device. It collects the photo, video and audio files chosen by module, ids
 * and isSelectAll, has MediaUtils overwrite them eraseTimes times, removes their media entries,
 * and then reports that the wipe is finished. run calls initErase, which registers the broadcast
 * receiver and clears scratch files, and then start, which destroys conflicting tasks in
 * TaskManager, announces the task and starts a worker thread for initEraseData then startSwiper
 * while the calling thread blocks. Progress goes out as eraseProcess JSON through MessageClient on
 * WIFI, or through StorageUtil.saveToLocal otherwise. The volatile flags are shared by the caller,
 * worker, receiver and watchdog threads.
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
import com.quameria.swiper.media.Audio;
import com.quameria.swiper.media.MediaUtils;
import com.quameria.swiper.media.Photo;
import com.quameria.swiper.media.Video;
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.utils.JNIUtil;
import com.quameria.swiper.utils.StorageUtil;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task registered under the name swiper. BaseTask holds the name and lifecycle, and this class
 * supplies run, destory and the finish listener.
 */
public class SwiperDataTask extends BaseTask {

    private static final String TAG = SwiperDataTask.class.getSimpleName();

    /**
     * Static, so every instance shares it. It names this task in TaskManager, so the sweep in
     * start can skip it, and it also forms the swiper_start marker name and the local task file
     * name.
     */
    private static String taskName = "swiper";

    private EraseReceiver receiver;
    private String connectModel = "WIFI";

    private TaskFinishListener<JSONArray> taskFinishListener = null;
    /**
     * Starts true, so no fill loop or erase progress runs until startSwiper clears it.
     * stopOverwrite, the stop broadcast and a write error set it again.
     */
    private volatile boolean stopErase = true;
    /**
     * Re-entry guard shared by clearCacheFile and stopOverwrite. Each method sets it before
     * deleting and resets it afterwards, so an overlapping call returns without deleting.
     */
    private volatile boolean isStopping = false;
    /**
     * Set by destory and the stop broadcast. start, startSwiper and the write callbacks check it
     * so they can unwind early.
     */
    private volatile boolean isStop = false;
    /**
     * Flipped between 1 and 0 on each call to startOverwiteFallocate. From the initial 1, the
     * first call leaves it at 0.
     */
    private int lastEraseByte = 1;//上次写入的值
    /**
     * Free bytes at the previous sample. getEraseProcess turns the drop since that sample into a
     * time estimate and then stores the new reading here.
     */
    private long lastFreeSpace = 0;
    private int eraseTimes = 1; //擦除次数
    /**
     * startSwiper increments it. It is then forced to eraseTimes before finishErase, whose finish
     * flag is currentTime >= eraseTimes.
     */
    private int currentTime = 0;//当前第几次
    private File taskFile = null;
    private Context context;

    private CompositeDisposable cd = new CompositeDisposable();
    private JNIUtil jniUtil = null;

    /**
     * Assigned once in initErase to a path in the app's private data directory.
     * setupFileFallocate, clearCacheFile and stopOverwrite build a File from it, so initErase has
     * to run first.
     */
    private String FALLOCATE0 = null;
    private String ids = "";
    private String swiperModule;
    private boolean isSelectAll = false;

    private List<File> erasePhotoFiles = new ArrayList<>();
    private List<File> eraseVideoFiles = new ArrayList<>();
    private List<File> eraseAudioFiles = new ArrayList<>();

    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";
    private static final String ACTION_FULL_SPACE = "action.full.space";

    private static final String BIG_FILE = "bigfile";
    private static final String TEMP_FILE = "tmpfile";

    private int currentIdx = 0;//当前 已经格式化了 多少个文件
    /**
     * Starts at 1 and is floored at 1 in initEraseData, so the division in countProgress never has
     * a zero divisor.
     */
    private int totalCount = 1;//需要格式化的 文件总数

    /**
     * times is the number of overwrite passes. swiperModule selects the scope: PRIVATE or ALL
     * means every media type, otherwise a photo, video or music prefix. ids or isSelectAll then
     * narrows that type. Only the application context is kept.
     */
    public SwiperDataTask(Context mContext, String connectModel, int times, String swiperModule, String ids, boolean isSelectAll) {
        super(mContext,connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        this.eraseTimes = times;
        this.swiperModule = swiperModule;
        this.ids = ids;
        this.isSelectAll = isSelectAll;
        Log.i(TAG, "SwiperDataTask: connectModel：" + connectModel + " eraseTimes：" + times + " swiperModule：" + swiperModule + " ids:" + ids + " isSelectAll:" + isSelectAll);
        setTaskName(taskName);
    }


    @Override
    public void setTaskFinishListener(TaskFinishListener taskFinishListener) {
        this.taskFinishListener = taskFinishListener;
    }

    /**
     * Setting isStop first makes the start loops, the watchdog and the write callbacks stop.
     * Deleting the swiper_start marker triggers the DELETE_SELF observer in start, which also
     * releases the non-WIFI wait loop. Any FileClient transfer of the task file is then stopped.
     */
    @Override
    public void destory() {
        super.destory();
        isStop = true;
        context.unregisterReceiver(receiver);
        clearCacheFile();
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
        Log.i(TAG, "-----3----->run: ");
        // initErase has to come first: it sets FALLOCATE0 and registers the receiver that the
        // cleanup and stop paths rely on.
        initErase();
        start();
    }

    /**
     * 用指定字节写满剩余空间
     *
     * @param isByte true 写入 1，否则写入 0
     */
    private void startOverwiteFallocate(boolean isByte) {
        // Returns without doing anything unless a USB cable or WiFi client is live.
        if (!isWriteable()) {
            return;
        }
        // Reserves most of the free space before the fill starts, leaving only about 1 GiB for
        // bigfile to consume.
        setupFileFallocate();

        if (lastEraseByte == 1) {
            lastEraseByte = 0;
        } else {
            lastEraseByte = 1;
        }
        // Resets the stored progress to 0 for the new pass.
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            object.put("currentTime", currentTime);
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "startOverwiteFallocate: isByte:" + isByte);
        List<Long> sizes = StorageUtil.readSDCard();
        // Index 1 is read as free bytes and index 0 as total bytes, the same way getEraseProcess
        // reads them.
        lastFreeSpace = sizes.get(1);
        String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE);
        File bigfile = new File(bigfileName);

        if (!bigfile.exists()) {
            try {
                bigfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try (FileOutputStream fos = new FileOutputStream(bigfileName);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            int hasWriteSize = 0;
            byte value = isByte ? (byte) 1 : 0;
            // A 1 MiB buffer filled entirely with the chosen byte. isByte decides the value, not
            // lastEraseByte.
            byte[] buffer = new byte[1024 * 1024];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = value;
            }
            // Writes until stopErase is set, the link drops, or the write throws once storage is
            // full.
            while (!stopErase && isWriteable()) {
                bos.write(buffer);
                hasWriteSize += buffer.length;
                // Flushes every 20 MiB. For example, after 20 writes hasWriteSize is 20 ×
                // 1,048,576 = 20,971,520, a multiple of buffer.length × 20.
                if (hasWriteSize % (buffer.length * 20) == 0) {
                    bos.flush();
                }
            }

            Log.i(TAG, "startOverwiteFallocate: '------------->2', stopErase:" + stopErase + "   isWriteable:" + isWriteable());
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any IO error ends the pass. Only an ENOSPC message, meaning the disk filled, counts
            // as completion: the scratch files are removed and the finish record is sent.
            stopErase = true;
            if (e.getMessage().contains("ENOSPC")) {
                Log.i(TAG, "startOverwiteFallocate: ------->3");
                stopOverwrite();
                finishErase();
            }
        }
    }

    /**
     * Deletes the previous reservation and asks the native JNIUtil.creatFile for a file of free
     * space minus 1 GiB. With 5 GiB free, leftSpace is 4 GiB, so about 1 GiB is left for the
     * overwrite fill.
     */
    private void setupFileFallocate() {
        File fallocateFile = new File(FALLOCATE0);
        if (fallocateFile.exists()) {
            fallocateFile.delete();
        }

        Long fressSpace = StorageUtil.getSDFreeSpace();
        long leftSpace = fressSpace - 1024 * 1024 * 1024;

        boolean result = jniUtil.creatFile(FALLOCATE0, leftSpace);
        Log.i(TAG, "setupFileFallocate: creatFile result:" + result);
    }

    /**
     * A null jniUtil acts as a run-once guard, so repeated calls do not register the receiver
     * twice.
     */
    private void initErase() {
        if (jniUtil == null) {
            jniUtil = new JNIUtil();
            FALLOCATE0 = "/data/data/" + context.getPackageName() + "/fallocate0";
            receiver = new EraseReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_FULL_SPACE);
            filter.addAction(ACTION_START_ERASE);
            filter.addAction(ACTION_STOP_ERASE);
            // From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // accepts only this app's broadcasts. Older versions instead require senders to hold
            // RECEIVER_PERMISSION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter, RECEIVER_PERMISSION, null);
            }
        }
        // Removes leftovers from an earlier run before the progress record is reset to 0.
        clearCacheFile();
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            object.put("currentTime", currentTime);
            StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the full-space and stop actions cause work; any other action is just logged. The work
     * runs on a new thread because onReceive runs on the main thread and file deletion can take a
     * while.
     */
    private class EraseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action:" + action);
            new Thread(() -> {
                if (ACTION_FULL_SPACE.equals(action)) {
                    stopOverwrite();
                    finishErase();
                } else if (ACTION_STOP_ERASE.equals(action)) {
                    // Sets stopErase and isStop together so both the fill loop and the media erase
                    // callbacks stop, then removes scratch files.
                    stopErase = true;
                    isStop = true;
                    clearCacheFile();
                }
            }).start();
        }
    }


    /**
     * Every 2000 ms on a new-thread scheduler, pushes countProgress. The subscription goes into cd
     * so it can be disposed, and errors are ignored.
     */
    private void checkConnect() {
        Log.i(TAG, "checkConnect: ----------created");
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        cd.add(d);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        countProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Deletes bigfile, tmpfile and the fallocate reservation. Unlike stopOverwrite, it leaves
     * stopErase unchanged.
     */
    private void clearCacheFile() {
        if (isStopping) {
            return;
        }
        isStopping = true;
        String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE);
        String tempfileName = StorageUtil.getSdcardFilePath(TEMP_FILE);
        File bigfile = new File(bigfileName);
        File tempfile = new File(tempfileName);
        File fallocateFile = new File(FALLOCATE0);

        if (bigfile.exists()) {
            StorageUtil.delFile(bigfile);
        }
        if (tempfile.exists()) {
            StorageUtil.delFile(tempfile);
        }
        if (fallocateFile.exists()) {
            fallocateFile.delete();
        }
        isStopping = false;
    }

    /**
     * 停止覆写、删除临时文件
     */
    private void stopOverwrite() {
        // Set before the isStopping guard, so the fill loop stops even when another thread is
        // already cleaning up.
        stopErase = true;
        if (isStopping) {
            return;
        }
        isStopping = true;
        String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE);
        String tempfileName = StorageUtil.getSdcardFilePath(TEMP_FILE);
        File bigfile = new File(bigfileName);
        File tempfile = new File(tempfileName);
        File fallocateFile = new File(FALLOCATE0);

        if (bigfile.exists()) {
            StorageUtil.delFile(bigfile);
        }
        if (tempfile.exists()) {
            StorageUtil.delFile(tempfile);
        }
        if (fallocateFile.exists()) {
            fallocateFile.delete();
        }
        isStopping = false;
    }

    /**
     * 擦除结束，发送完成通知
     */
    private void finishErase() {
        // Branches on FileService.connectModel, not on this task's own field. Off WIFI the record
        // is saved locally to be picked up; on WIFI it is sent directly. For example, with
        // eraseTimes 3 and currentTime 3, finish is true.
        if (!"WIFI".equals(FileService.connectModel)) {
            Log.i(TAG, "finishErase: ------->1");
            JSONObject object = new JSONObject();
            try {
                object.put("percent", 100);
                object.put("finish", currentTime >= eraseTimes);
                object.put("leftTime", 0);
                object.put("type", "eraseProcess");
                object.put("currentTime", currentTime);
                StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "finishErase: ------->2");
            JSONObject object = new JSONObject();
            try {
                object.put("percent", 100);
                object.put("finish", currentTime >= eraseTimes);
                object.put("leftTime", 0);
                object.put("type", "eraseProcess");
                object.put("currentTime", currentTime);
                MessageClient.getInstance().send(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送 剩余时间 以及 擦除进度
     */
    private void getEraseProcess() {
        if (isWriteable() && !stopErase) {
            JSONObject object = new JSONObject();
            List<Long> sizes = StorageUtil.readSDCard();
            float leftTime = 0;
            if ((lastFreeSpace - sizes.get(1)) > 0) {
                leftTime = ((float) sizes.get(1) / (lastFreeSpace - sizes.get(1)) * 2) / 60;
            }
            Log.i(TAG, "getEraseProcess: leftTime:" + leftTime + "  countSpace:" + (lastFreeSpace - sizes.get(1)) + "  lastFreeSpace:" + lastFreeSpace + "  freeSpace:" + sizes.get(1) + "  currentTime:" + currentTime);
            lastFreeSpace = sizes.get(1);

            try {
                File fallocateFile = new File(FALLOCATE0);
                if (fallocateFile.exists()) {
                    // Measures progress against space not held by the reservation. With total 64
                    // GB, reserved 50 GB and free 1 GB, the result is (14 − 1) × 100 / 14 = 92,
                    // using long integer division.
                    object.put("percent", (sizes.get(0) - fallocateFile.length() - sizes.get(1)) * 100L / (sizes.get(0) - fallocateFile.length()));
                } else {
                    // Without a reservation, percent is the used share of the whole card.
                    object.put("percent", (sizes.get(0) - sizes.get(1)) * 100 / sizes.get(0));
                }
                DecimalFormat df = new DecimalFormat("0.00");
                object.put("leftTime", df.format(leftTime));
                object.put("type", "eraseProcess");
                object.put("currentTime", currentTime);
                if (!"WIFI".equals(FileService.connectModel)) {
                    // Checked again because the link or the stop flag may change while the sample
                    // is taken.
                    if (isWriteable() && !stopErase) {
                        StorageUtil.saveToLocal(context, "eraseProcess", object.toString());
                    }
                } else {
                    if (isWriteable() && !stopErase) {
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
     * Progress by file count. For example, 3 of 8 files gives 3 × 100 / 8 = 37. The value is
     * clamped at 100 in case callbacks outnumber totalCount. leftTime is always the fixed string
     * "10".
     */
    private void countProgress() {
        if (isWriteable()) {
            JSONObject object = new JSONObject();
            try {
                int percent = currentIdx * 100 / totalCount;
                percent = percent > 100 ? 100 : percent;
                object.put("currentIdx", currentIdx);
                object.put("percent", percent);
                object.put("leftTime", "10");
                object.put("type", "eraseProcess");
                object.put("currentTime", currentTime);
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
     * 根据数据线的连接状态 以及 无线连接状态 判断 当前是否可以 写
     *
     * @return 可以写返回true，否则返回 false
     */
    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected) || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    private void start() {
        Log.i(TAG, " swiperModule:" + swiperModule + "  eraseTimes: " + eraseTimes);
        if (isStop) {
            return;
        }
        // PRIVATE or ALL destroys every other task. Otherwise only tasks whose names start with
        // the lowercased module are destroyed, so module "Photo" matches names beginning with
        // "photo".
        if ("PRIVATE".equals(swiperModule) || "ALL".equals(swiperModule)) {
            List<ITask> tasks = TaskManager.getInstance().getAllTask();
            for (int i = 0; i < tasks.size(); i++) {
                ITask task = tasks.get(i);
                if (!taskName.equals(task.getTaskName())) {
                    task.destory();
                    TaskManager.getInstance().remove(task);
                }
            }
        } else {
            String swiperTypeLower = swiperModule.toLowerCase();
            List<ITask> tasks = TaskManager.getInstance().getAllTask();
            for (int i = 0; i < tasks.size(); i++) {
                ITask task = tasks.get(i);
                if (!taskName.equals(task.getTaskName()) && task.getTaskName().startsWith(swiperTypeLower)) {
                    task.destory();
                    TaskManager.getInstance().remove(task);
                }
            }
        }

        if (isStop) {
            return;
        }
        taskFile = StorageUtil.getLocalFile(taskName);

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The client id is ANDROID_ID with Build.SERIAL appended.
            String clientId = androidId + Build.SERIAL;
            JSONObject startObj = new JSONObject();
            startObj.put("taskName", taskName);
            startObj.put("fileName", taskName);
            startObj.put("fileSize", taskFile.length());
            startObj.put("path", taskFile.getPath());
            startObj.put("clientId", clientId);
            startObj.put("type", "start");

            // This branch uses the task's own connectModel, while progress and finish use
            // FileService.connectModel.
            if (connectModel.equals("WIFI")) {
                if (isStop) {
                    return;
                }
                SystemClock.sleep(100);
                MessageClient.getInstance().send(startObj);
                if (isStop) {
                    return;
                }
                new Thread(() -> {
                    initEraseData();
                    startSwiper();
                }).start();
                // Blocks the caller until a stop, a dropped link, or startSwiper raising
                // currentTime to eraseTimes.
                while (!isStop && isWriteable() && currentTime < eraseTimes) {
                    SystemClock.sleep(100);
                }
            } else {
                if (isStop) {
                    return;
                }
                StorageUtil.saveToLocal(context, taskName + "_start", startObj.toString());
                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + taskName + "_start");
                Log.i(TAG, "sendFile: connectModel:" + connectModel + "  tagPath:" + tagPath);
                // A one-element array so the observer and the lambdas can set the flag from their
                // own threads.
                final boolean[] taskFinished = {false};

                // 标记文件被删除时表示任务已完成
                FileObserver observer = new FileObserver(tagPath, FileObserver.DELETE_SELF) {
                    @Override
                    public void onEvent(int event, String s) {
                        Log.i(TAG, "onEvent: " + event + " s:" + s);
                        taskFinished[0] = true;
                    }
                };
                new Thread(() -> {
                    int times = 0;
                    while (!isStop && !taskFinished[0]) {
                        // A watchdog of eraseTimes × (totalCount + 200) ticks of 200 ms each. For
                        // example, 2 passes and 50 files give 500 ticks, or 100 s. totalCount is
                        // re-read each tick because initEraseData sets it concurrently.
                        if (times < eraseTimes * (totalCount + 200)) {
                            times++;
                            SystemClock.sleep(200);
                        } else {
                            break;
                        }
                    }
                    // On timeout, stops watching and deletes the marker itself, then marks the
                    // task finished either way.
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
                    initEraseData();
                    startSwiper();
                }).start();
                // DELETE_SELF watches the file at tagPath, which saveToLocal has already written
                // at this point.
                observer.startWatching();
                while (!isStop && !taskFinished[0]) {
                    Log.i(TAG, taskName + ": ------->running:");
                    SystemClock.sleep(100);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the file counter, increments the pass count, clears stopErase and publishes a 0%
     * record before any file is touched.
     */
    private void startSwiper() {
        currentIdx = 0;
        currentTime++;
        stopErase = false;
        countProgress();


        if (erasePhotoFiles.size() > 0) {
            // MediaUtils polls checkWriteAble to decide whether to continue. Each currentIdx
            // callback adds one to the task's counter and ignores the index passed in.
            MediaUtils.eraseFile(erasePhotoFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();
                }

                @Override
                public void currentIdx(int currentIdx) {
                    SwiperDataTask.this.currentIdx++;
                    countProgress();
                }
            });
        }

        if (eraseVideoFiles.size() > 0) {
            MediaUtils.eraseFile(eraseVideoFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();
                }

                @Override
                public void currentIdx(int currentIdx) {
                    SwiperDataTask.this.currentIdx++;
                    countProgress();
                }
            });
        }

        if (eraseAudioFiles.size() > 0) {
            MediaUtils.eraseFile(eraseAudioFiles, eraseTimes, new IWriteCallback() {
                @Override
                public boolean checkWriteAble() {
                    return !isStop && isWriteable();
                }

                @Override
                public void currentIdx(int currentIdx) {
                    SwiperDataTask.this.currentIdx++;
                    countProgress();
                }
            });
        }


        // Order matters: media entries are deleted after overwriting, temp files are cleared next,
        // and the finish record is sent last. A stop cancels all three.
        if (isStop) return;
        deleteFile();
        stopOverwrite();
        // MediaUtils.eraseFile has made all eraseTimes passes.
        currentTime = eraseTimes;
        finishErase();
    }

    /**
     * Chooses files using the same rules as deleteFile. The module prefix is matched
     * case-insensitively, isSelectAll takes precedence over ids, and empty ids without isSelectAll
     * leave that list unchanged.
     */
    private void initEraseData() {
        if ("PRIVATE".equals(swiperModule) || "ALL".equals(swiperModule)) {
            erasePhotoFiles = Photo.getAllFiles(context);
            eraseVideoFiles = Video.getAllFiles(context);
            eraseAudioFiles = Audio.getAllFiles(context);
        } else {
            if (swiperModule.toLowerCase().startsWith("photo")) {
                if (isSelectAll) {
                    erasePhotoFiles = Photo.getAllFiles(context);
                } else if (!TextUtils.isEmpty(ids)) {
                    erasePhotoFiles = Photo.getFiles(context, ids);
                }
            } else if (swiperModule.toLowerCase().startsWith("video")) {
                if (isSelectAll) {
                    eraseVideoFiles = Video.getAllFiles(context);
                } else if (!TextUtils.isEmpty(ids)) {
                    eraseVideoFiles = Video.getFiles(context, ids);
                }
            } else if (swiperModule.toLowerCase().startsWith("music")) {
                if (isSelectAll) {
                    eraseAudioFiles = Audio.getAllFiles(context);
                } else if (!TextUtils.isEmpty(ids)) {
                    eraseAudioFiles = Audio.getFiles(context, ids);
                }
            }
        }
        //进度 计算
        totalCount = erasePhotoFiles.size() + eraseVideoFiles.size() + eraseAudioFiles.size();
        // With no files, totalCount becomes 1, so countProgress reports 0% instead of dividing by
        // zero.
        if (totalCount == 0) {
            totalCount = 1;
        }

    }


    /**
     * Mirrors the selection in initEraseData, so the entries removed are the ones just
     * overwritten.
     */
    private void deleteFile() {
        Photo photo = new Photo(context);
        Video video = new Video(context);
        Audio audio = new Audio(context);
        if ("PRIVATE".equals(swiperModule) || "ALL".equals(swiperModule)) {
            photo.delAllFile();
            video.delAllFile();
            audio.delAllFile();
        } else {
            if (swiperModule.toLowerCase().startsWith("photo")) {
                if (isSelectAll) {
                    photo.delAllFile();
                } else if (!TextUtils.isEmpty(ids)) {
                    photo.deleteFile(ids);
                }
            } else if (swiperModule.toLowerCase().startsWith("video")) {
                if (isSelectAll) {
                    video.delAllFile();
                } else if (!TextUtils.isEmpty(ids)) {
                    video.deleteFile(ids);
                }
            } else if (swiperModule.toLowerCase().startsWith("music")) {
                if (isSelectAll) {
                    audio.delAllFile();
                } else if (!TextUtils.isEmpty(ids)) {
                    audio.deleteFile(ids);
                }
            }
        }


    }

    public interface WriteCallback {
        /**
         * 判断是否可以执行写
         *
         * @return 可以写返回 true
         */
        boolean checkWriteAble();

        /**
         * 返回值为 当前擦除的第几个文件
         *
         * @param currentIdx 当前擦除的文件序号
         */
        void currentIdx(int currentIdx);
    }
}
