package com.quameria.swiper.taskManager;

import static com.quameria.swiper.service.PcLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {
    private final TaskManager tasks = TaskManager.getInstance();
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostAtOnce = new AtomicInteger();

    @Before
    public void quitEarlierExecutors() throws InterruptedException {
        // An executor that quits while a task is being added can still take that task.
        tasks.stop();
        Thread.sleep(200);
    }

    @After
    public void tearDown() {
        tasks.stop();
    }

    @Test
    public void aNameQueuedOrRunningIsDroppedUntilItsTaskEnds() {
        tasks.start(false, "USB");
        Job a = new Job("a", TaskManager.TaskType.NEED_RESPONSE, 1);
        tasks.add(a);
        assertTrue(await(() -> ran.contains("a")));
        tasks.add(new Job("b", TaskManager.TaskType.NEED_RESPONSE, 0));
        assertEquals(1, tasks.add(new Job("a", TaskManager.TaskType.NEED_RESPONSE, 0)));
        assertEquals(1, tasks.add(new Job("b", TaskManager.TaskType.UNNEED_RESPONSE, 0)));
        a.release.countDown();
        assertTrue(await(() -> tasks.getRunningTask().isEmpty() && tasks.size() == 0));
        tasks.add(new Job("a", TaskManager.TaskType.NEED_RESPONSE, 0));
        assertTrue(await(() -> ran.size() == 3));
        assertEquals("[a, b, a]", ran.toString());
    }

    @Test
    public void singleTaskModeRunsOneAtATimeAnsweredTasksFirst() {
        tasks.start(true, "USB");
        Job first = new Job("first", TaskManager.TaskType.UNNEED_RESPONSE, 1);
        tasks.add(first);
        assertTrue(await(() -> ran.contains("first")));
        tasks.add(new Job("later", TaskManager.TaskType.UNNEED_RESPONSE, 0));
        tasks.add(new Job("answered", TaskManager.TaskType.NEED_RESPONSE, 0));
        assertEquals(2, tasks.add(new Job("first", TaskManager.TaskType.NEED_RESPONSE, 0)));
        first.release.countDown();
        assertTrue(await(() -> ran.size() == 3));
        assertEquals("[first, answered, later]", ran.toString());
        assertEquals(1, mostAtOnce.get());
    }

    private class Job implements ITask {
        final String name;
        final TaskManager.TaskType type;
        final CountDownLatch release;

        Job(String name, TaskManager.TaskType type, int holds) {
            this.name = name;
            this.type = type;
            release = new CountDownLatch(holds);
        }

        @Override
        public void run() {
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            ran.add(name);
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
        }

        @Override
        public void destory() {
            release.countDown();
        }

        @Override
        public String getTaskName() {
            return name;
        }

        @Override
        public TaskManager.TaskType getTaskType() {
            return type;
        }

        @Override
        public void setSequence(int sequence) {
        }

        @Override
        public void setTaskFinishListener(TaskFinishListener listener) {
        }
    }
}
