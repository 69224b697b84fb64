// Stands in for the kernel's inotify DELETE_SELF event behind android.os.FileObserver, which
// Robolectric 4.18.1's ShadowFileObserver never reports (it only maps CREATE, DELETE and MODIFY
// of a directory's entries). Registered in src/test/resources/robolectric.properties. Test code only.
package com.quameria.swiper.stubs;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowFileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps everything ShadowFileObserver does and adds DELETE_SELF: when the mask has it,
 * startWatching() starts a daemon thread that checks every 20 ms whether each watched path (that
 * existed when watching started) is still there, and calls onEvent(DELETE_SELF, null) on the
 * observer once for each one that disappears. stopWatching() stops the thread; no event is
 * delivered after it returns.
 */
@Implements(FileObserver.class)
public class ShadowDeletingFileObserver extends ShadowFileObserver {
    static final long POLL_MS = 20;

    @RealObject
    private FileObserver realObject;

    // a set: Robolectric runs both the (String, int) and the (List, int) constructor of one object
    private final Set<File> files = new LinkedHashSet<>();
    private int mask;
    private Poller poller;

    @Override
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(path, mask);
        remember(Collections.singletonList(new File(path)), mask);
    }

    @Override
    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        super.__constructor__(files, mask);
        remember(files, mask);
    }

    private void remember(List<File> watched, int mask) {
        this.files.addAll(watched);
        this.mask = mask;
    }

    @Override
    @Implementation
    protected synchronized void startWatching() {
        try {
            super.startWatching();   // the directory-entry events of ShadowFileObserver
        } catch (IOException e) {
            e.printStackTrace();     // like inotify_add_watch failing: only DELETE_SELF then
        }
        if ((mask & FileObserver.DELETE_SELF) == 0 || poller != null) return;
        List<File> existing = new ArrayList<>();
        for (File f : files) {
            if (f.exists()) existing.add(f);   // inotify cannot watch a missing path either
        }
        if (existing.isEmpty()) return;
        poller = new Poller(existing);
        poller.start();
    }

    @Override
    @Implementation
    protected void stopWatching() {
        synchronized (this) {
            if (poller != null) {
                poller.active = false;
                poller.interrupt();
                poller = null;
            }
        }
        super.stopWatching();
    }

    private final class Poller extends Thread {
        private final List<File> watched;
        volatile boolean active = true;

        Poller(List<File> watched) {
            super("ShadowDeletingFileObserver");
            this.watched = new ArrayList<>(watched);
            setDaemon(true);
        }

        @Override
        public void run() {
            while (active && !watched.isEmpty()) {
                for (int i = watched.size() - 1; i >= 0; i--) {
                    if (!watched.get(i).exists()) {
                        watched.remove(i);
                        synchronized (ShadowDeletingFileObserver.this) {
                            if (!active) return;
                            realObject.onEvent(FileObserver.DELETE_SELF, null);
                        }
                    }
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
