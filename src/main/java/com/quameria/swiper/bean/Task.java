/*
 * Runs file tasks one after another through a single RxJava subject held by a process-wide
 * singleton. add and restart push a TaskContent onto the subject, and its one observer, on a
 * new-thread scheduler, runs each task's start in order and records it as the current task. Each
 * task either receives a file and broadcasts an action chosen by the JSON "type", or exports a
 * file, or only resolves a local file by name. stop completes the subject, after which pushed
 * tasks are no longer delivered. initContext must be called before import tasks run, since their
 * broadcasts use this context.
 */
package com.quameria.swiper.bean;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quameria.swiper.utils.StorageUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {
    private static final String TAG = Task.class.getSimpleName();

    private static Task instance = new Task();
    /**
     * volatile because the observer thread writes it and restart or clear may run on other
     * threads.
     */
    private volatile TaskContent currentTask;
    private PublishSubject<TaskContent> subject;
    private Context context;

    private Task() {
        // The subject delivers only to current subscribers, so the single observer is attached
        // here, once.
        subject = PublishSubject.create();
        initListener();
    }

    public static Task getInstance() {
        return instance;
    }

    public void initContext(Context context) {
        this.context = context;
    }

    private void initListener() {
        Log.i(TAG, "initListener: ----->000");
        subject.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Observer<TaskContent>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(TaskContent content) {
                        // observeOn delivers on one worker thread, so each start finishes before
                        // the next task begins.
                        currentTask = content;
                        Log.i(TAG, "onNext: taskName:" + currentTask.taskName);
                        currentTask.start();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "onError: ");
                    }

                    @Override
                    public void onComplete() {
                        Log.i(TAG, "onComplete: ");
                    }
                });
    }

    public void add(String source, TaskContent content) {
        Log.i(TAG, "add: --------->11.tag:" + source);
        subject.onNext(content);
    }

    /**
     * Pushes the last started task again; does nothing after clear or before any task has started.
     */
    public void restart() {
        if (currentTask!=null){
            subject.onNext(currentTask);
        }
    }

    /**
     * Terminal for the subject: later add or restart calls are ignored.
     */
    public void stop() {
        subject.onComplete();
    }

    public void clear() {
        currentTask = null;
    }

    public static class TaskContent {
        public String taskName;
        public boolean isExport;
        public boolean isImport;
        public JSONObject object;
        public File file;

        /**
         * isImport is checked first, so a task with both flags set runs as an import.
         */
        public void start() {
            try {
                if (isImport) {
                    Log.i(TAG, "start: object:" + object.toString());
                    // The broadcast is sent only after receiveFile returns.
                    FileClient.getInstance().receiveFile(object, file);
                    Intent intent = new Intent();
                    intent.putExtra("path", file.getPath());
                    intent.putExtra("type", object.getString("type"));
                    intent.putExtra("connectModel", "WIFI");
                    // Media types share one action; any other type leaves the intent with no
                    // action.
                    switch (object.getString("type")) {
                        case "video":
                        case "photo":
                        case "music":
                            intent.setAction("phone.media.update");
                            break;
                        case "smsImport":
                            intent.setAction("phone.sms.import");
                            break;
                        case "contactImport":
                            intent.setAction("phone.contacts.import");
                            break;
                        case "smsDelete":
                            intent.setAction("phone.sms.del");
                            break;
                    }
                    Task.getInstance().context.sendBroadcast(intent);
                } else if (isExport) {
                    FileClient.getInstance().export(object, file);
                } else {
                    // With neither flag set, the file is only looked up by its "name" and logged.
                    if (file == null) {
                        file = StorageUtil.getLocalFile(object.getString("name"));
                    }
                    Log.i(TAG, "start: fileName:" + file.getName());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
