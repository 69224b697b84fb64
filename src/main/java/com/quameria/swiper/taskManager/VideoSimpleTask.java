package com.quameria.swiper.taskManager;

import android.content.Context;
import android.util.Log;

import com.quameria.swiper.media.Video;
import com.quameria.swiper.utils.StorageUtil;

import org.json.JSONArray;

/**
 * Saves the list from Video.getAllSimpleFiles under "action.video.simple" and sends that file.
 */
public class VideoSimpleTask extends BaseTask {
    private static final String TAG = VideoSimpleTask.class.getSimpleName();
    private String connectModel = "WIFI";
    /**
     * Every instance shares this name, so TaskManager drops a second one while the first is queued
     * or running.
     */
    private static String taskName = "action.video.simple";

    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private Context context;

    public VideoSimpleTask(Context mContext, String connectModel) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        setTaskName(taskName);
    }

    @Override
    public void run() {
        Log.i(TAG, "----0-->VideoSimpleTask.run: connectModel: " + connectModel);
        JSONArray videos = Video.getAllSimpleFiles(context);
        StorageUtil.saveToLocal(context, taskName, videos.toString());
        sendFile();
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }
}
