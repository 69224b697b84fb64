package com.quameria.swiper.taskManager;

/**
 * A virtual task's priority; TaskManager only stores it.
 */
public enum Priority {
}
