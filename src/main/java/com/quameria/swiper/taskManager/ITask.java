package com.quameria.swiper.taskManager;

/**
 * A unit of work that TaskManager queues by type and an executor runs.
 */
public interface ITask {
    void run();

    /**
     * Asks the task to end; a running task checks for it between steps.
     */
    void destory();

    String getTaskName();

    TaskManager.TaskType getTaskType();

    void setSequence(int sequence);

    void setTaskFinishListener(TaskFinishListener listener);
}
