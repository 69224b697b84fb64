package com.quameria.swiper.utils;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

public class SerialExecutor {
	final Queue<Thread> tasks = new LinkedBlockingQueue<Thread>();
    final Executor executor;
    Thread active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Only queues the thread; nothing starts until scheduleNext is called.
     */
    public void addrun(final Thread r) {
    	tasks.add(r);
    }
    
    public void execute(final Thread r) {
    	try {
			r.start();
		} finally {
			scheduleNext();
		}
    }

    /**
     * Starts each queued thread and moves on without waiting for it, so all queued threads end up
     * running at once.
     */
    public void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            execute(active);
        }
    }
}
