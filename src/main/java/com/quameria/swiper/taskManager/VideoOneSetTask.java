package com.quameria.swiper.taskManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.quameria.swiper.GlideApp;
import com.quameria.swiper.R;
import com.quameria.swiper.utils.ImgUtil;
import com.quameria.swiper.utils.StorageUtil;

import java.io.File;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For one day's images, each entry gets a "data" field holding a 100x100 image as a base64 data
 * URI. The result is saved, sent and passed to the listener.
 */
public class VideoOneSetTask extends BaseTask {

    private static final String TAG = VideoOneSetTask.class.getSimpleName();

    private JSONObject oneDay;
    private String taskName = "videoSetOne";
    private String connectModel = "WIFI";

    private TaskFinishListener<JSONArray> taskFinishListener = null;
    private Context context;

    public VideoOneSetTask(Context mContext, String connectModel) {
        super(mContext, connectModel);
        this.context = mContext.getApplicationContext();
        this.connectModel = connectModel;
        setTaskName(taskName);
    }

    /**
     * Must be called before run(). It sets oneDay and the name "videoSetOne_<time>", which
     * TaskManager uses to drop duplicates. If "time" is missing, the name stays "videoSetOne".
     */
    public void initTask(JSONObject day) {
        this.oneDay = day;
        try {
            taskName = "videoSetOne_" + oneDay.getString("time");
            setTaskName(taskName);
            Log.i(TAG, "initTask: day:" + day.toString() + "  taskName:" + taskName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        RequestOptions options = new RequestOptions()
                .error(R.drawable.ic_launcher)
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        JSONArray videos = new JSONArray();
        try {
            JSONArray images = oneDay.getJSONArray("images");
            Log.i(TAG, "run: length:" + images.length() + " taskName:" + taskName);
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = (JSONObject) images.get(i);
                File path = new File(image.getString("path"));
                Log.i(TAG, "run: exists:" + path.exists() + "  path：" + path.getPath());
                if (path.exists()) {
                    FutureTarget<Bitmap> bitmap = GlideApp.with(context)
                            .asBitmap()
                            .load(path)
                            .apply(options)
                            .submit(100, 100);
                    // get() blocks until Glide finishes decoding, so this must run off the main
                    // thread.
                    String base64 = ImgUtil.bitmapToBase64(bitmap.get());
                    image.put("data", "data:image/png;base64," + base64);
                } else {
                    // Putting null removes the key, so an entry for a missing file has no "data"
                    // field at all.
                    image.put("data", null);
                }
                videos.put(image);
            }
        } catch (JSONException | InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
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
