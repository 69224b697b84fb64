// Stands in for the phone's SystemClock.sleep: Robolectric's clock shadow only moves its fake clock
// forward, so the app's sleep loops (waits for the PC, and their timeouts) would spin and time
// out at once. This one sleeps for real as well. Registered in robolectric.properties.
package com.quameria.swiper.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}
