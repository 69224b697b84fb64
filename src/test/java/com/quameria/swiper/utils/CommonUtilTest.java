package com.quameria.swiper.utils;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    @Test
    public void joinPutsTheSeparatorOnlyBetweenElements() {
        assertEquals("a, null, c", CommonUtil.join(Arrays.asList("a", null, "c"), ", "));
        assertEquals("a|b", CommonUtil.join(new String[]{"a", "b"}, "|"));
        assertEquals("x", CommonUtil.join(List.of("x"), ","));
        assertEquals("", CommonUtil.join(new String[0], ","));
    }

    @Test
    public void serialExecutorStartsQueuedThreadsOnlyWhenScheduledAndAllAtOnce() throws Exception {
        CountDownLatch secondStarted = new CountDownLatch(1);
        CountDownLatch firstDone = new CountDownLatch(1);
        Thread first = new Thread(() -> {
            try {
                if (secondStarted.await(10, TimeUnit.SECONDS)) firstDone.countDown();
            } catch (InterruptedException ignored) {
            }
        });
        Thread second = new Thread(secondStarted::countDown);
        SerialExecutor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
        executor.addrun(first);
        executor.addrun(second);
        assertEquals(Thread.State.NEW, first.getState());

        executor.scheduleNext();
        assertTrue(firstDone.await(10, TimeUnit.SECONDS));
        Thread third = new Thread(() -> { });
        executor.execute(third);
        third.join(10_000);
        assertEquals(Thread.State.TERMINATED, third.getState());
    }
}
