package com.quameria.swiper.taskManager;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @category 单任务执行器：一个线程轮流取两个队列的任务，一次只运行一个
 */
public class SingleTaskExecutor extends Thread {

    private static String TAG = SingleTaskExecutor.class.getSimpleName();
    private static final long POLL_MS = 50;
    private ITask currentTask;
    private BlockingQueue<ITask> unResponseTaskQueue;
    private BlockingQueue<ITask> responseTaskQueue;

    /**
     * 是否继续运行执行器
     */
    private boolean isRunning = true;

    public SingleTaskExecutor(BlockingQueue<ITask> unResponseTaskQueue, BlockingQueue<ITask> responseTaskQueue) {
        this.unResponseTaskQueue = unResponseTaskQueue;
        this.responseTaskQueue = responseTaskQueue;
        Log.i(TAG, "-----start---->SingleTaskExecutor: ");
    }

    public ITask getCurrentTask() {
        return currentTask;
    }

    /**
     * @category 停止工作
     */
    public void quit() {
        Log.i(TAG, "-----quit---->SingleTaskExecutor: ");
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        while (isRunning) {
            try {
                ITask task = responseTaskQueue.poll();
                if (task == null) {
                    task = unResponseTaskQueue.poll(POLL_MS, TimeUnit.MILLISECONDS);
                }
                if (task == null) {
                    continue;
                }
                currentTask = task;
                task.run();
                currentTask = null;
            } catch (InterruptedException e) {
                if (isRunning) {
                    continue;
                }
                interrupt();
                return;
            }
        }
    }
}
