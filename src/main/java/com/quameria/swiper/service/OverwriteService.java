/*
 * Overwrites a device's free storage by filling it with repeated byte patterns, and reports
 * progress while the fill runs. Broadcasts drive the work. EraseReceiver runs each action on a
 * fresh thread. A start action reserves all but about 1 GiB in a natively created file, then
 * streams 1 MiB blocks of ones or zeros into BIG_FILE until it is stopped, the link drops, or a
 * write fails with ENOSPC. An ENOSPC failure deletes the files and reports completion. A 2-second
 * RxJava interval, started by initErase, samples free space and publishes percent and estimated
 * minutes, stored locally or sent over WIFI. initErase must run before a start action, because it
 * creates the JNIUtil that the reservation step uses.
 */
package com.quameria.swiper.service;

import android.Manifest;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.permission.PermissionUtil;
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
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OverwriteService extends Service {

    private static final String TAG = OverwriteService.class.getSimpleName();

    /**
     * Both names are resolved through StorageUtil.getSdcardFilePath, and every cleanup deletes
     * both files.
     */
    private static final String BIG_FILE = "bigfile";
    private static final String TEMP_FILE = "tmpfile";
    public static final String CONNECT_STAMP = "connect_stamp";
    /**
     * init registers all six actions, but onReceive acts only on the init, full-space, start and
     * stop actions.
     */
    private static final String ACTION_START_ERASE = "action.start.erase";
    private static final String ACTION_STOP_ERASE = "action.stop.erase";
    public static final String ACTION_ERASE_INIT = "action.erase.init";
    public static final String ACTION_FULL_SPACE = "action.full.space";
    public static final String ACTION_CONNECT_MODEL = "action.connect.model";
    public static final String ACTION_CONNECT_STATUS = "action.connect.status";

    private final IBinder binder = new MyBinder();
    /**
     * Starts true, so nothing writes and getEraseProcess publishes nothing until a start broadcast
     * clears it. Receiver threads and IOException handlers write it, and the write loops and the
     * polling thread read it, hence volatile.
     */
    private volatile boolean stopErase = true;
    /**
     * Guard shared by clearCacheFile and stopOverwrite so that a second caller skips the deletions
     * while the first is still running them.
     */
    private boolean isStopping = false;

    /**
     * Pattern selector: the receiver passes true while it is 1, and each pass then flips it. A
     * value of 1 gives a pass of ones and leaves 0, so the next pass writes zeros and leaves 1
     * again.
     */
    private int lastEraseByte = 1;

    /**
     * Taken from the start broadcast's "times" extra; only startOverwite reads it, to decide
     * whether to pre-fill the temp file.
     */
    private int eraseTimes = 1;
    /**
     * Free bytes at the previous sample; the difference to the current sample is what one 2-second
     * interval consumed.
     */
    private long lastFreeSpace = 0;
    /**
     * Holds the polling subscription; a size of zero means polling has not started yet.
     */
    private CompositeDisposable cd = new CompositeDisposable();

    private JNIUtil jniUtil = null;
    /**
     * Reservation file inside the app's private data directory, created by native code in
     * setupFileFallocate.
     */
    public String FALLOCATE0 = null;

    private EraseReceiver receiver;

    /**
     * Gives bound clients direct access to the service's public methods.
     */
    public class MyBinder extends Binder {
        public OverwriteService getService() {
            return OverwriteService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters before cleanup so that no new action thread starts while the files are being
        // deleted and polling is disposed.
        unregisterReceiver(receiver);
        clearCacheFile();
        cd.dispose();
        stopSelf(-1);
    }


    /**
     * Registers the receiver first, so an init broadcast can still set up the erase later if
     * permission is missing at creation time.
     */
    private void init() {
        receiver = new EraseReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ERASE_INIT);
        filter.addAction(ACTION_FULL_SPACE);
        filter.addAction(ACTION_CONNECT_MODEL);
        filter.addAction(ACTION_CONNECT_STATUS);
        filter.addAction(ACTION_START_ERASE);
        filter.addAction(ACTION_STOP_ERASE);
        registerReceiver(receiver, filter);
        // Set before the permission check: clearCacheFile and stopOverwrite use it even when the
        // erase was never set up.
        FALLOCATE0 = "/data/data/" + getPackageName() + "/fallocate0";
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        boolean isAllow = PermissionUtil.hasPermission(this, permissions);
        if (isAllow) {
            initErase();
        }

    }

    /**
     * Creates JNIUtil lazily, deletes leftover files, writes a zeroed progress record, and starts
     * polling once.
     */
    public void initErase() {
        if (jniUtil == null) {
            jniUtil = new JNIUtil();
        }
        clearCacheFile();
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            StorageUtil.saveToLocal(OverwriteService.this, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Repeated init broadcasts therefore never stack a second 2-second poller.
        if (cd.size() == 0) {
            // 开始检测连接 并 计算 擦除 进度
            checkConnect();
        }
    }


    /**
     * Deletes the big, temp and reservation files. Unlike stopOverwrite, it leaves stopErase
     * alone.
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
     * 查看usb连接状态，并且查看擦除进度
     */
    public void checkConnect() {
        Log.i(TAG, "checkConnect: ----------created");
        // The first tick comes 2 seconds after subscription, and each later tick comes 2 seconds
        // after the previous one. getEraseProcess runs on a new thread per tick, and its time
        // estimate assumes this 2-second period.
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the Disposable makes cd.size() nonzero, which blocks a
                        // second poller, and lets onDestroy cancel it.
                        cd.add(d);
                    }

                    @Override
                    public void onNext(Long aLong) {
                        getEraseProcess();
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
     * Same stream fill as startOverwiteFallocate, but instead of a native reservation it pre-fills
     * the temp file whenever eraseTimes is not 1.
     */
    public void startOverwite(final boolean isByte) {
        if (!isWriteable()) {
            return;
        }
        if (eraseTimes != 1) {
            setupFile();
        }

        // Flips the pattern for the following pass; this pass's pattern comes from isByte.
        if (lastEraseByte == 1) {
            lastEraseByte = 0;
        } else {
            lastEraseByte = 1;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            StorageUtil.saveToLocal(OverwriteService.this, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "startOverwite: isByte:" + isByte);


        // Index 1 is used as free bytes throughout. Resetting the baseline here makes the first
        // sample measure only what this pass has written.
        lastFreeSpace = StorageUtil.readSDCard().get(1);

        String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE);
        // Opened without append, so an existing big file is truncated and each pass rewrites it
        // from the start.
        try (FileOutputStream fos = new FileOutputStream(bigfileName);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {

            // Buffers are 1 MiB. The modulo check below flushes after every 20 buffers, that is
            // every 20 MiB written.
            int bufferLen = 1024 * 1024;
            int position = 0;
            byte data[] = new byte[bufferLen];

            // Passes alternate between ones and zeros.
            for (int i = 0; i < data.length; i++) {
                // isByte true fills every byte with 0x01; false fills with 0x00.
                data[i] = isByte ? (byte) 1 : 0;
            }
            // Stop and connection are checked once per 1 MiB, so a stop takes effect within one
            // block. A full disk ends the loop only through the IOException below.
            while (!stopErase && isWriteable()) {
                bos.write(data);
                position += bufferLen;
                // 20M 刷新一次
                if (position % (bufferLen * 20) == 0) {
                    bos.flush();
                    Log.i(TAG, "startOverwite: flush: position:" + position);
                }
            }
            Log.i(TAG, "startOverwite: '------------->2', stopErase:" + stopErase + "   isWriteable:" + isWriteable());
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Any write failure halts the erase. Only a message containing ENOSPC is treated as
            // "storage full", which triggers deletion and a 100% report; other errors just stop.
            stopErase = true;
            if (ex.getMessage().contains("ENOSPC")) {
                Log.i(TAG, "startOverwite: ------->3");
                stopOverwrite();
                finishErase();

            }
        }
    }

    /**
     * The path used by the start broadcast. The reservation occupies all but about 1 GiB, so this
     * stream only needs to fill the remaining gigabyte before ENOSPC.
     */
    private void startOverwiteFallocate(final boolean isByte) {
        if (!isWriteable()) {
            return;
        }
        // Uses jniUtil, so initErase must have run first.
        setupFileFallocate();
        if (lastEraseByte == 1) {
            lastEraseByte = 0;
        } else {
            lastEraseByte = 1;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("percent", 0);
            object.put("leftTime", 0);
            object.put("type", "eraseProcess");
            StorageUtil.saveToLocal(OverwriteService.this, "eraseProcess", object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(TAG, "startOverwiteFallocate: isByte:" + isByte);

        lastFreeSpace = StorageUtil.readSDCard().get(1);

        String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE);
        File bigfile = new File(bigfileName);
        // Creates the big file up front if it is absent; the stream below still truncates it to
        // zero length.
        if (!bigfile.exists()) {
            try {
                bigfile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try (FileOutputStream fos = new FileOutputStream(bigfileName);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {


            int bufferLen = 1024 * 1024;
            int position = 0;
            byte data[] = new byte[bufferLen];

            // Passes alternate between ones and zeros.
            for (int i = 0; i < data.length; i++) {
                data[i] = isByte ? (byte) 1 : 0;
            }
            while (!stopErase && isWriteable()) {
                bos.write(data);
                position += bufferLen;
                // 20M 刷新一次
                if (position % (bufferLen * 20) == 0) {
                    bos.flush();
                }
            }
            Log.i(TAG, "startOverwiteFallocate: '------------->2', stopErase:" + stopErase + "   isWriteable:" + isWriteable());

            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            stopErase = true;
            if (ex.getMessage().contains("ENOSPC")) {

                Log.i(TAG, "startOverwiteFallocate: ------->3");
                stopOverwrite();

                finishErase();
            }
        }


    }

    /**
     * Deletes any previous reservation, then asks native code for a file of free minus 1 GiB. For
     * example, 10 GiB free gives a 9 GiB reservation. The boolean result is only logged; if
     * creation fails, the stream pass has to fill all the free space itself.
     */
    private void setupFileFallocate() {

        File fallocateFile = new File(FALLOCATE0);
        if (fallocateFile.exists()) {
            fallocateFile.delete();
        }
        Long fressSpace = StorageUtil.getSDFreeSpace();
        Long leftSpace = fressSpace - 1024 * 1024 * 1024;
        boolean result = jniUtil.creatFile(FALLOCATE0, leftSpace);
        Log.i(TAG, "setupFileFallocate: creatFile result:" + result);
    }

    /**
     * Pre-fills the temp file with ones to within about 2 GiB of the free space. The method
     * returns at once if the file already exists, so a temp file left over from an earlier pass is
     * kept.
     */
    private void setupFile() {


        String tempFileName = StorageUtil.getSdcardFilePath(TEMP_FILE);
        File tmpFile = new File(tempFileName);
        if (tmpFile.exists()) {
            return;
        }
        try (FileOutputStream fos = new FileOutputStream(tempFileName);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            Long fressSpace = StorageUtil.getSDFreeSpace();
            Long leftSpace = fressSpace - 1024 * 1024 * 1024;
            int bufferLen = 1024 * 1024;
            long position = 0;
            byte data[] = new byte[bufferLen];

            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) 1;
            }
            // The integer division by 1 GiB keeps the loop going while at least 1 GiB of leftSpace
            // remains beyond position. With 5 GiB free, leftSpace is 4 GiB: at position 3 GiB the
            // quotient is 1, so one more MiB is written, and at 3 GiB + 1 MiB the quotient is 0,
            // so the loop stops.
            while ((leftSpace - position) / (1024 * 1024 * 1024) > 0) {
                if (stopErase || !isWriteable()) {
                    Log.i(TAG, "setupFile: '------------->2', stopErase:" + stopErase + "   isWriteable:" + isWriteable());
                    break;
                }
                bos.write(data);
                position += bufferLen;
                if (position % (bufferLen * 20) == 0) {
                    bos.flush();
                    Log.i(TAG, "setupFile: flush: position:" + position);
                }
            }
            bos.close();

        } catch (IOException ex) {
            ex.printStackTrace();
            stopErase = true;
            if (ex.getMessage().contains("ENOSPC")) {
                Log.i(TAG, "setupFile: ------->3");
                stopOverwrite();
                finishErase();
            }
        }
    }

    /**
     * Same pre-fill as setupFile, but progress comes from the file's own length instead of a
     * counter, with a log line per MiB. The elapsed milliseconds are printed at the end.
     */
    private void setupFileRandom() {

        long beginTime = System.currentTimeMillis();
        RandomAccessFile rf = null;
        Log.i(TAG, "setupFileRandom: '------------->0'");

        String tempFileName = StorageUtil.getSdcardFilePath(TEMP_FILE);
        File tmpFile = new File(tempFileName);
        if (tmpFile.exists()) {
            return;
        }
        Log.i(TAG, "setupFileRandom: '------------->1', stopErase:" + stopErase + "   isWriteable:" + isWriteable());

        try {
            rf = new RandomAccessFile(tempFileName, "rw");
            Long fressSpace = StorageUtil.getSDFreeSpace();
            Long leftSpace = fressSpace - 1024 * 1024 * 1024;
            int bufferLen = 1024 * 1024;
            byte data[] = new byte[bufferLen];

            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) 1;
            }
            // rf.length() grows by exactly one buffer per write, so this bound behaves like
            // setupFile's position check.
            while ((leftSpace - rf.length()) / (1024 * 1024 * 1024) > 0) {
                if (stopErase || !isWriteable()) {
                    Log.i(TAG, "setupFileRandom: '------------->2', stopErase:" + stopErase + "   isWriteable:" + isWriteable());
                    break;
                }
                rf.write(data);

                Log.i(TAG,
                        "setupFileRandom.length:" + rf.length() + "  leftspance:" + (leftSpace - rf.length()) / (1024 * 1024 * 1024) + "  count:" + (rf.length() < leftSpace));
            }
            rf.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            stopErase = true;
            if (ex.getMessage().contains("ENOSPC")) {
                Log.i(TAG, "setupFileRandom: ------->3");
                stopOverwrite();
                finishErase();
            }
        } finally {
            if (rf != null) {
                try {
                    rf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        long endTime = System.currentTimeMillis();
        System.out.println(endTime - beginTime);
    }

    /**
     * Writes ones to the temp file until the written total is within one buffer of the free space
     * measured at the start. With 10.5 MiB free, the tenth write leaves 0.5 MiB, so 10 MiB is
     * written. The do-while always writes at least one buffer, stopErase is not consulted, and an
     * IOException is only printed.
     */
    private void setUpByBuffer() {
        long beginTime = System.currentTimeMillis();
        String tmpFileName = StorageUtil.getSdcardFilePath(TEMP_FILE);

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tmpFileName))) {
            Long fresSpace = StorageUtil.getSDFreeSpace();
            int bufferLen = 1024 * 1024;

            byte[] buffer = new byte[bufferLen];
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) 1;
            }
            //占用的总空间
            long writeSpance = 0;

            do {
                bos.write(buffer);
                writeSpance += bufferLen;
            } while ((fresSpace - writeSpance) > bufferLen);
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long endTime = System.currentTimeMillis();
        System.out.println(endTime - beginTime);
    }

    /**
     * Appends 1 KiB zero blocks to a separate "test" file, flushing every 10 blocks. It ends on
     * stopErase or on an IOException, where ENOSPC takes the same delete-and-finish path as the
     * other writers.
     */
    private void testOutMemory() {
        FileOutputStream fos = null;
        try {
            String bigfileName = StorageUtil.getSdcardFilePath(BIG_FILE) + "test";
            Log.i(TAG, "startOverwite: bigfileName:" + bigfileName);


            fos = new FileOutputStream(bigfileName, true);


            int one_size = 1024;
            byte data[] = new byte[one_size];

            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) 0;
            }

            int write_length = 0;
            int count = 0;
            int power = 2;

            // the comparison only fails once count overflows, so this runs until stopped
            while (count <= ++count + power && !stopErase) {
                fos.write(data);
                write_length++;
                if (write_length % 10 == 0) {
                    fos.flush();
                }
            }
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.i(TAG, "testOutMemory: message:" + ex.getMessage());
            stopErase = true;
            if (ex.getMessage().contains("ENOSPC")) {
                Log.i(TAG, "startOverwite: ------->0");
                stopOverwrite();
                finishErase();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopOverwrite() {
        // The flag is set before the guard, so even while another thread is deleting, the write
        // loops stop at their next 1 MiB check.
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
     * Publishes a final record with percent 100 and finish true. Any mode other than "WIFI",
     * including an unset mode, stores it locally; WIFI sends it through MessageClient. Unlike the
     * periodic report, it does not check the connection first.
     */
    public void finishErase() {
        if (!"WIFI".equals(FileService.connectModel)) {
            Log.i(TAG, "finishErase: ------->1");
            JSONObject object = new JSONObject();
            try {
                object.put("percent", 100);
                object.put("finish", true);
                object.put("leftTime", 0);
                object.put("type", "eraseProcess");
                StorageUtil.saveToLocal(OverwriteService.this, "eraseProcess", object.toString());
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
                MessageClient.getInstance().send(object);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    public void getEraseProcess() {
        // Returns before sampling, so lastFreeSpace keeps its old value while the erase is stopped
        // or disconnected.
        if (!isWriteable() || stopErase) {
            return;
        }
        JSONObject object = new JSONObject();

        List<Long> sdcardSizes = StorageUtil.readSDCard();
        float leftTime = 0f;
        // Free space divided by the bytes consumed in the last interval gives the number of
        // intervals left; times 2 seconds, over 60, gives minutes. For example, 6144 MiB free with
        // 100 MiB used in 2 seconds gives 61.44 × 2 / 60 ≈ 2.05. If free space did not drop, the
        // estimate stays 0.
        if (lastFreeSpace - sdcardSizes.get(1) > 0) {
            leftTime = (float) sdcardSizes.get(1) / (lastFreeSpace - sdcardSizes.get(1)) * 2 / 60f;
        }
        Log.i(TAG,
                "getEraseProcess: leftTime:" + leftTime + "  countSpace:" + (lastFreeSpace - sdcardSizes.get(1)) + "  lastFreeSpace:" + lastFreeSpace + "  freeSpace:" + sdcardSizes.get(1));
        // Moves the baseline so the next tick measures only its own interval.
        lastFreeSpace = sdcardSizes.get(1);
        try {
            File fallocateFile = new File(FALLOCATE0);
            Log.i(TAG,
                    "getEraseProcess: sdcardSizes.totalSize: " + sdcardSizes.get(0) + "  leftSpace:" + sdcardSizes.get(1) + "  fallocateFile:" + fallocateFile.length());
            // Percent counts all used space, not only bytes this service wrote. With a reservation
            // present, its size is removed from both the used and the total figures: total 64 GiB,
            // reservation 40 GiB and free 4 GiB give (64−40−4)×100/(64−40) = 83 after long
            // division.
            if (fallocateFile.exists()) {
                object.put("percent",
                        (sdcardSizes.get(0) - fallocateFile.length() - sdcardSizes.get(1)) * 100 / (sdcardSizes.get(0) - fallocateFile.length()));
            } else {
                object.put("percent",
                        (sdcardSizes.get(0) - sdcardSizes.get(1)) * 100 / sdcardSizes.get(0));
            }
            // Formats the estimate as a string with two decimals, for example "2.05".
            DecimalFormat df = new DecimalFormat("0.00");
            object.put("leftTime", df.format(leftTime));
            object.put("type", "eraseProcess");

            if (!"WIFI".equals(FileService.connectModel)) {
                // Rechecked because other threads may have stopped the erase or dropped the link
                // while the numbers were computed.
                if (isWriteable() && !stopErase) {
                    StorageUtil.saveToLocal(this, "eraseProcess", object.toString());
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

    /**
     * True only in USB mode with FileService reporting a USB connection, or in WIFI mode with
     * MessageClient reporting Wi-Fi connected; any other mode value yields false.
     */
    private boolean isWriteable() {
        return ("USB".equals(FileService.connectModel) && FileService.isUsbConnected)
                || ("WIFI".equals(FileService.connectModel) && MessageClient.getInstance().isWifiConnected);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind............");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopSelf();
        return super.onUnbind(intent);
    }

    /**
     * onReceive itself only reads the action and extras. The work runs on a new thread per
     * broadcast, so a stop broadcast can clear stopErase while a start thread is still inside its
     * write loop.
     */
    private class EraseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {

            final String action = intent.getAction();
            final Bundle bundle = intent.getExtras();
            Log.i(TAG, "onReceive: action:" + action);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (ACTION_ERASE_INIT.equals(action)) {
                        initErase();
                    } else if (ACTION_FULL_SPACE.equals(action)) {
                        //------------擦除的文件已满----------
                        stopOverwrite();
                        finishErase();
                    } else if (ACTION_START_ERASE.equals(action)) {
                        // Cleared before the extras check, so polling resumes reporting even when
                        // the broadcast has no extras and no pass starts.
                        stopErase = false;
                        if (bundle != null) {
                            // Bundle.getInt returns 0 when "times" is absent. This branch calls
                            // startOverwiteFallocate, which never reads eraseTimes.
                            eraseTimes = bundle.getInt("times");

                            if (lastEraseByte == 1) {
                                startOverwiteFallocate(true);
                            } else {
                                startOverwiteFallocate(false);
                            }
                        }

                    } else if (ACTION_STOP_ERASE.equals(action)) {
                        // Stops the loops and deletes the files without publishing a final
                        // progress record.
                        stopErase = true;
                        clearCacheFile();
                    }
                }
            }).start();
        }
    }

}
