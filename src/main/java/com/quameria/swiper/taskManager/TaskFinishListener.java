package com.quameria.swiper.taskManager;

/**
 * Receives a task's result after it has run.
 */
public interface TaskFinishListener<T> {
    void callback(T t);
}
