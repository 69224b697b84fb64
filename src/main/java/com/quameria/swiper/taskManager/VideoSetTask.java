package com.quameria.swiper.taskManager;

import android.content.Context;
import android.util.Log;

import com.quameria.swiper.media.Video;
import com.quameria.swiper.utils.StorageUtil;

import org.json.JSONArray;

/**
 * Loads videos grouped by month and day, saves them under "videoSet", sends the file, then passes
 * the array to the listener.
 */
public class VideoSetTask extends BaseTask {
    private static final String TAG = VideoSetTask.class.getSimpleName();
    private String connectModel = "WIFI";
    private Video video = null;
    /**
     * This name is static and shared, so TaskManager keeps at most one of these queued or running.
     */
    private static String taskName = "videoSet";
    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private Context context;

    public VideoSetTask(Context mContext, String connectModel) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.video = new Video(context.getApplicationContext());
        this.connectModel = connectModel;
        setTaskName(taskName);
    }

    @Override
    public void run() {
        Log.i(TAG, "----0-->VideoSetTask.run: connectModel: " + connectModel);
        JSONArray videos = video.getVideosMonthDaySet();
        StorageUtil.saveToLocal(context, taskName, videos.toString());
        sendFile();
        if (taskFinishListener != null) {
            taskFinishListener.callback(videos);
        }
    }

    @Override
    public void setTaskFinishListener(TaskFinishListener listener) {
        this.taskFinishListener = listener;
    }
}
