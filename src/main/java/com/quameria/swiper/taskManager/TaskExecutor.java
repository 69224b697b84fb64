package com.quameria.swiper.taskManager;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

/**
 * @category 任务执行器
 */
public class TaskExecutor extends Thread {

    /**
     * Worker thread that takes tasks from one queue and runs them one at a time. Several executors
     * may share a queue.
     */
    private static String TAG = TaskExecutor.class.getSimpleName();
    private ITask currentTask;
    private BlockingQueue<ITask> taskQueue = null;

    /**
     * 是否继续运行执行器
     */
    private boolean isRunning = true;

    public TaskExecutor(BlockingQueue<ITask> taskQueue) {
        this.taskQueue = taskQueue;
        Log.i(TAG, "-----start---->TaskExecutor: ");
    }

    public ITask getCurrentTask() {
        return currentTask;
    }

    /**
     * @category 停止工作
     */
    public void quit() {
        Log.i(TAG, "-----quit---->TaskExecutor: ");
        // The flag is set before the interrupt so the catch sees isRunning false and exits. The
        // interrupt only wakes take(), and a task already running keeps going.
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        while (isRunning) {
            Log.i(TAG, "------0--->run: taskQueue.size()：" + taskQueue.size());
            try {
                ITask task = taskQueue.take();
                currentTask = task;
                if (null == task) {
                    continue;
                }
                task.run();
                currentTask = null;
            } catch (InterruptedException e) {
                // An interrupt while still running is ignored, and the loop takes the next task.
                if (isRunning) {
                    continue;
                }
                interrupt();
                return;
            }
        }
    }
}
