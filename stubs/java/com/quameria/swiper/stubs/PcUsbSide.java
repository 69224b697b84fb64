// Stands in for the PC program's USB side: what the PC does to the phone through adb
// (broadcasts, and reading/deleting files in external storage's swiper/ folder).
package com.quameria.swiper.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adb side of the PC.
 *
 * <pre>
 * PcUsbSide usb = new PcUsbSide(System.out::println);   // or null for no printing
 * usb.usbState(ctx, true);
 * usb.command(ctx, new JSONObject().put("action", "action.video.simple"));
 * String result = usb.awaitAndRelease("action.video.simple", 10_000);
 * </pre>
 *
 * Waits poll in real time and run {@link #pump} between polls; by default that idles the main
 * looper when called on its thread under Robolectric, so the broadcasts get delivered.
 */
public class PcUsbSide {

    public static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    private final Consumer<String> log;
    public volatile Runnable pump = PcStandIn::idleMainLooperIfOnMainThread;
    /**
     * Real time between reading the result (or the finished eraseProcess) and deleting the
     * _start marker, as adb's round trips take. The app starts watching the marker only after
     * writing it (and, for erase tasks, after starting the erase), so a PC quicker than that
     * deletes it unseen and the task never ends. 0 deletes at once.
     */
    public volatile long releaseDelayMs = 200;

    public PcUsbSide() {
        this(null);
    }

    public PcUsbSide(Consumer<String> log) {
        this.log = log;
    }

    /** adb: the USB state broadcast with the boolean extra "connected". */
    public void usbState(Context context, boolean connected) {
        Intent intent = new Intent(ACTION_USB_STATE);
        intent.putExtra("connected", connected);
        print("PC (adb) -> broadcast " + ACTION_USB_STATE + " connected=" + connected);
        context.sendBroadcast(intent);
    }

    /** adb: a command as a broadcast: action = command's "action", extras model=USB, data=JSON. */
    public void command(Context context, JSONObject command) {
        String action;
        try {
            action = command.getString("action");
        } catch (JSONException e) {
            throw new IllegalArgumentException("command without \"action\": " + command, e);
        }
        Intent intent = new Intent(action);
        intent.putExtra("model", "USB");
        intent.putExtra("data", command.toString());
        print("PC (adb) -> broadcast " + action + " data=" + command);
        context.sendBroadcast(intent);
    }

    /** Environment.getExternalStorageDirectory()/swiper/&lt;name&gt;. */
    public static File file(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "swiper"), name);
    }

    /** adb pull of swiper/&lt;name&gt;; null when it does not exist. */
    public byte[] pull(String name) {
        File f = file(name);
        if (!f.isFile()) return null;
        try {
            byte[] content = Files.readAllBytes(f.toPath());
            print("PC (adb) <- pulled swiper/" + name + " " + PcStandIn.describe(content));
            return content;
        } catch (IOException e) {
            print("PC (adb) pull swiper/" + name + " failed: " + e);
            return null;
        }
    }

    public String pullText(String name) {
        byte[] content = pull(name);
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /** adb shell rm of swiper/&lt;name&gt;. */
    public boolean delete(String name) {
        boolean deleted = file(name).delete();
        print("PC (adb) rm swiper/" + name + (deleted ? "" : " (nothing deleted)"));
        return deleted;
    }

    /**
     * Waits for swiper/&lt;taskName&gt;_start, then for whichever comes first: the result file
     * swiper/&lt;taskName&gt; (a result task: its text is pulled and returned) or an eraseProcess
     * saying "finish": true (an erase task: that text is returned). Then deletes the _start
     * marker, which ends the task. Null on timeout (the marker is then left alone).
     * Erase tasks write eraseProcess before the marker, so an older eraseProcess cannot count;
     * a stale swiper/&lt;taskName&gt; left by a test would, so use the explicit variants then.
     */
    public String awaitAndRelease(String taskName, long timeoutMs) {
        return release(taskName, null, timeoutMs);
    }

    /** As awaitAndRelease, for a task that saves its result as swiper/&lt;taskName&gt;. */
    public String awaitResultAndRelease(String taskName, long timeoutMs) {
        return release(taskName, Boolean.FALSE, timeoutMs);
    }

    /** As awaitAndRelease, for an erase task: returns the finished eraseProcess text. */
    public String awaitEraseAndRelease(String taskName, long timeoutMs) {
        return release(taskName, Boolean.TRUE, timeoutMs);
    }

    private String release(String taskName, Boolean erase, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String marker = taskName + "_start";
        String startText = PcStandIn.await(pump, () -> file(marker).isFile() ? pullText(marker) : null,
                timeoutMs);
        if (startText == null) {
            print("PC (adb): no swiper/" + marker + " within " + timeoutMs + " ms");
            return null;
        }
        String outcome = PcStandIn.await(pump, () -> {
            if (!Boolean.TRUE.equals(erase) && file(taskName).isFile()) return "result";
            if (!Boolean.FALSE.equals(erase) && eraseFinished()) return "erase";
            return null;
        }, Math.max(0, deadline - System.currentTimeMillis()));
        if (outcome == null) {
            print("PC (adb): task " + taskName + " gave no " + (erase == null ? "result or finished erase"
                    : erase ? "finished erase" : "result") + " within " + timeoutMs + " ms");
            return null;
        }
        String text = pullText("result".equals(outcome) ? taskName : "eraseProcess");
        long releaseAt = System.currentTimeMillis() + releaseDelayMs;
        PcStandIn.await(pump, () -> System.currentTimeMillis() >= releaseAt ? Boolean.TRUE : null,
                releaseDelayMs);
        delete(marker);
        return text;
    }

    private boolean eraseFinished() {
        File f = file("eraseProcess");
        if (!f.isFile()) return false;
        try {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            return new JSONObject(text).optBoolean("finish", false);
        } catch (IOException | JSONException partlyWritten) {
            return false;
        }
    }

    private void print(String line) {
        Consumer<String> l = log;
        if (l != null) l.accept(line);
    }
}
