package com.quameria.swiper.taskManager;

/**
 * The erase loops' callback; the same two methods as SwiperDataTask.WriteCallback.
 */
public interface IWriteCallback extends SwiperDataTask.WriteCallback {
}
