package com.quameria.swiper.taskManager;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.quameria.swiper.bean.FileClient;
import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass of every task: its name, its place in the response queue, and sendFile, which hands
 * the task's result file to the PC over the link the task was made for.
 */
public abstract class BaseTask implements ITask {
    private static final String TAG = BaseTask.class.getSimpleName();
    /**
     * Held by this app alone (signature level, in the manifest): below Android 13 a receiver that
     * asks for it takes only this app's broadcasts, as RECEIVER_NOT_EXPORTED does from 13 on.
     */
    protected static final String RECEIVER_PERMISSION = "com.quameria.swiper.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    private Context baseContext;
    private String baseConnectModel;
    private String name;
    private int sequence;
    private volatile boolean isDestroyed = false;
    private File sendingFile;

    public BaseTask(Context context, String connectModel) {
        this.baseContext = context.getApplicationContext();
        this.baseConnectModel = connectModel;
    }

    public void setTaskName(String taskName) {
        this.name = taskName;
    }

    @Override
    public String getTaskName() {
        return name;
    }

    @Override
    public TaskManager.TaskType getTaskType() {
        return TaskManager.TaskType.NEED_RESPONSE;
    }

    @Override
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Ends a transfer or a wait for the PC that sendFile started.
     */
    @Override
    public void destory() {
        isDestroyed = true;
        if (sendingFile != null) {
            FileClient.getInstance().stop(sendingFile.getName());
        }
    }

    /**
     * Sends the start message for the file saved under the task's name, then the file: over WIFI
     * it is uploaded; over USB a "_start" marker is saved and this blocks until the PC deletes it.
     */
    protected void sendFile() {
        if (isDestroyed) return;
        File taskFile = StorageUtil.getLocalFile(name);
        try {
            String androidId = Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            String clientId = androidId + Build.SERIAL;

            JSONObject startObj = new JSONObject();
            startObj.put("taskName", name);
            startObj.put("fileName", name);
            startObj.put("fileSize", taskFile.length());
            startObj.put("path", taskFile.getPath());
            startObj.put("clientId", clientId);
            startObj.put("type", "start");

            if ("WIFI".equals(baseConnectModel)) {
                MessageClient.getInstance().send(startObj);
                sendingFile = taskFile;
                FileClient.getInstance().sendFile(startObj, taskFile);
                sendingFile = null;
            } else {
                Log.i(TAG, "sendFile: " + name);
                StorageUtil.saveToLocal(baseContext, name + "_start", startObj.toString());
                String tagPath = StorageUtil.getSdcardFilePath("swiper/" + name + "_start");
                boolean[] taskFinished = {false};
                FileObserver observer = new FileObserver(tagPath, FileObserver.DELETE_SELF) {
                    @Override
                    public void onEvent(int i, String s) {
                        taskFinished[0] = true;
                    }
                };
                observer.startWatching();
                while (!isDestroyed && !taskFinished[0]) SystemClock.sleep(50);
                observer.stopWatching();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
