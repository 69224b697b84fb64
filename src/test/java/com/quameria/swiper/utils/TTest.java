package com.quameria.swiper.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TTest {
    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(T.class, "toast", null);
    }

    @Test
    public void oneToastIsReusedWithItsFirstDuration() {
        Application app = RuntimeEnvironment.getApplication();
        T.showShort(app, "first");
        Toast toast = ShadowToast.getLatestToast();
        T.showLong(app, "second");
        T.show(app, "third", Toast.LENGTH_LONG);
        assertSame(toast, ShadowToast.getLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("third", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        T.hideToast();
        assertTrue(shadowOf(toast).isCancelled());
    }
}
