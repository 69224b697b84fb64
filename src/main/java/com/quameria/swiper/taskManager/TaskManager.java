package com.quameria.swiper.taskManager;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Singleton that queues tasks by type and runs them. UNNEED_RESPONSE tasks go to two executors and
 * NEED_RESPONSE tasks to one; in single-task mode, one executor serves both queues.
 */
public class TaskManager {
    private static String TAG = TaskManager.class.getSimpleName();

    //任务类型
    public enum TaskType {
        NEED_RESPONSE, UNNEED_RESPONSE
    }

    public static class VirtualTask {
        public String getTaskName() {
            return taskName;
        }

        public JSONObject taskParams;
        public Priority priority;
        public String taskName;
        public String taskId;
    }

    /**
     * These entries are only stored and looked up by name, never run here.
     */
    private BlockingQueue<VirtualTask> virtualTasks = new LinkedBlockingQueue<>();
    private boolean singleTaskModel = false;

    /**
     * Returns the queue size after adding. Duplicates are allowed.
     */
    public int addVirtualTask(VirtualTask task) {
        virtualTasks.add(task);
        return virtualTasks.size();
    }

    public boolean isTaskExist(String taskName) {
        boolean exist = false;
        for (VirtualTask x : virtualTasks) {
            // Every stored task must have a non-null name.
            if (x.getTaskName().equals(taskName)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    //原子操作，序列号保持自增
    private AtomicInteger mAtomicInteger = new AtomicInteger();
    //不需要回包的任务队列执行器，两个线程组成
    private TaskExecutor[] mUnResponseTaskExecutors = new TaskExecutor[2];
    //简单任务的执行器，单线程
    private TaskExecutor mResponseTaskExecutor;

    private SingleTaskExecutor mSingleTaskExecutor;

    //不需要回包的任务队列
    private BlockingQueue<ITask> mUnResponseTaskQueue = new LinkedBlockingQueue<>();
    //简单任务队列，避免阻塞
    private BlockingQueue<ITask> mResponseTaskQueue = new LinkedBlockingQueue<>();

    private static TaskManager mTaskIntance = null;

    public static TaskManager getInstance() {
        if (mTaskIntance == null) {
            synchronized (TaskManager.class) {
                if (mTaskIntance == null) {
                    mTaskIntance = new TaskManager();
                }
            }
        }
        return mTaskIntance;
    }

    /**
     * This counts pending tasks only; running ones are not included.
     */
    public int size() {
        return mUnResponseTaskQueue.size() + mResponseTaskQueue.size();
    }

    /**
     * @category 启动任务执行器，单任务模式时只使用一个执行器
     */
    public void start(boolean singleTaskModel, String connectModel) {
        this.singleTaskModel = singleTaskModel;
        Log.d(TAG, "start: singleTaskModel：" + this.singleTaskModel);
        // stop() runs first so that restarting leaves no old executors on the same queues. It also
        // destroys running tasks and empties both queues, so any pending work is discarded.
        stop();
        if (!singleTaskModel) {
            for (int i = 0; i < mUnResponseTaskExecutors.length; i++) {
                mUnResponseTaskExecutors[i] = new TaskExecutor(mUnResponseTaskQueue);
                mUnResponseTaskExecutors[i].start();
            }
            mResponseTaskExecutor = new TaskExecutor(mResponseTaskQueue);
            mResponseTaskExecutor.start();
        } else {
            mSingleTaskExecutor = new SingleTaskExecutor(mUnResponseTaskQueue, mResponseTaskQueue);
            mSingleTaskExecutor.start();
        }
    }

    /**
     * @category 任务停止方式
     */
    public void stop() {
        // quit() only interrupts take(). Running tasks are asked to end through destory() below.
        for (TaskExecutor taskExecutor : mUnResponseTaskExecutors) {
            if (taskExecutor != null) {
                taskExecutor.quit();
            }
        }
        if (mResponseTaskExecutor != null) {
            mResponseTaskExecutor.quit();
        }
        if (mSingleTaskExecutor != null) {
            mSingleTaskExecutor.quit();
        }
        List<ITask> taskList = getRunningTask();
        for (ITask x : taskList) {
            if (x != null) {
                x.destory();
            }
        }
        clear();
    }

    /**
     * @category 清空所有在队列中的任务
     */
    public void clear() {
        mUnResponseTaskQueue.clear();
        mResponseTaskQueue.clear();
    }

    /**
     * @param iTask 移除任务
     */
    public void remove(ITask iTask) {
        // In single-task mode, only the response queue is searched.
        if (singleTaskModel) {
            mResponseTaskQueue.remove(iTask);
        } else {
            if (iTask.getTaskType() == TaskType.NEED_RESPONSE) {
                mResponseTaskQueue.remove(iTask);
            } else {
                mUnResponseTaskQueue.remove(iTask);
            }
        }
    }

    public List<ITask> getAllTask() {
        List<ITask> taskList = new ArrayList<>();
        if (singleTaskModel) {
            Object[] mtaskArr = mResponseTaskQueue.toArray();
            for (Object o : mtaskArr) {
                ITask iTask = (ITask) o;
                taskList.add(iTask);
            }
        } else {
            Object[] mtaskArr = mUnResponseTaskQueue.toArray();
            for (Object o : mtaskArr) {
                ITask iTask = (ITask) o;
                taskList.add(iTask);
            }

            mtaskArr = mResponseTaskQueue.toArray();
            for (Object o : mtaskArr) {
                ITask iTask = (ITask) o;
                taskList.add(iTask);
            }
        }
        return taskList;
    }

    /**
     * @category 获取正在运行的任务，正在运行的任务没有办法通知取消，因为每个任务都不一样，只能通过任务的方式来控制
     */
    public List<ITask> getRunningTask() {
        List<ITask> taskList = new ArrayList<>();
        if (singleTaskModel) {
            if (mSingleTaskExecutor != null) {
                ITask task = mSingleTaskExecutor.getCurrentTask();
                if (task != null) {
                    taskList.add(task);
                }
            }
        } else {
            for (TaskExecutor x : mUnResponseTaskExecutors) {
                if (x != null) {
                    ITask task = x.getCurrentTask();
                    if (task != null) {
                        taskList.add(task);
                    }
                }
            }
            if (mResponseTaskExecutor != null) {
                ITask task = mResponseTaskExecutor.getCurrentTask();
                if (task != null) {
                    taskList.add(task);
                }
            }
        }
        return taskList;
    }

    /**
     * Tasks match by name, not by identity: running tasks first, then both queues. Queued tasks
     * must have non-null names.
     */
    public <T extends ITask> boolean contains(final T task) {
        boolean exist = false;
        if (singleTaskModel) {
            ITask x = mSingleTaskExecutor == null ? null : mSingleTaskExecutor.getCurrentTask();
            if (x != null && !TextUtils.isEmpty(x.getTaskName()) && x.getTaskName().equals(task.getTaskName())) {
                exist = true;
            }
        } else {
            if (!exist) {
                for (TaskExecutor taskExecutor : mUnResponseTaskExecutors) {
                    ITask x = taskExecutor == null ? null : taskExecutor.getCurrentTask();
                    if (x != null && !TextUtils.isEmpty(x.getTaskName()) && x.getTaskName().equals(task.getTaskName())) {
                        exist = true;
                        break;
                    }
                }
            }
            if (!exist) {
                ITask x = mResponseTaskExecutor == null ? null : mResponseTaskExecutor.getCurrentTask();
                if (x != null && !TextUtils.isEmpty(x.getTaskName()) && x.getTaskName().equals(task.getTaskName())) {
                    exist = true;
                }
            }
        }
        if (!exist) {
            for (ITask x : mUnResponseTaskQueue) {
                if (x.getTaskName().equals(task.getTaskName())) {
                    exist = true;
                    break;
                }
            }
        }
        if (!exist) {
            for (ITask x : mResponseTaskQueue) {
                if (x.getTaskName().equals(task.getTaskName())) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * @param task 添加任务
     * @category 添加任务的时候需要添加序列号
     */
    public <T extends ITask> int add(T task) {
        // A task whose name is already running or queued is dropped without notice. A task of any
        // other type is dropped too, without a sequence number. The pending size is returned
        // either way.
        if (!contains(task)) {
            if (task.getTaskType() == TaskType.NEED_RESPONSE) {
                // One counter serves both queues, so sequence numbers start at 1 and increase
                // across both task types.
                task.setSequence(mAtomicInteger.incrementAndGet());
                mResponseTaskQueue.add(task);
            } else if (task.getTaskType() == TaskType.UNNEED_RESPONSE) {
                task.setSequence(mAtomicInteger.incrementAndGet());
                mUnResponseTaskQueue.add(task);
            }
        }
        return size();
    }
}
