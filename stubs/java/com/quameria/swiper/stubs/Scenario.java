// The README's start command: starts the app in its host (Robolectric) with the stand-ins of this
// folder and plays a scenario file of PC commands against it. Not part of the test run: run it
// with -Dtest=Scenario (see README).
package com.quameria.swiper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.quameria.swiper.service.FileService;
import com.quameria.swiper.service.OverwriteService;
import com.quameria.swiper.taskManager.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/**
 * Scenario file (JSON): mode ("WIFI" or "USB", or -Dmode=...), storage {total, free} in bytes,
 * permissions [names], files [{path under external storage, size or text, date in ms}], rows
 * {images, video, audio, sms, mms, contacts, calls: [column values]}, offer
 * [{taskName, text}] (files the PC offers for import), commands [the PC's command objects, in
 * order]. "{ext}" anywhere stands for the external storage path.
 */
@RunWith(RobolectricTestRunner.class)
public class Scenario {
    private static final long TIMEOUT_MS = 60_000;
    private static final Map<String, Uri> ROW_URIS = Map.of(
            "images", MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            "audio", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            "sms", Telephony.Sms.CONTENT_URI,
            "mms", Telephony.Mms.CONTENT_URI,
            "contacts", ContactsContract.RawContacts.CONTENT_URI,
            "calls", CallLog.Calls.CONTENT_URI);

    private final Application app = RuntimeEnvironment.getApplication();
    private final File ext = Environment.getExternalStorageDirectory();

    @Test
    public void run() throws Exception {
        String path = System.getProperty("scenario", "stubs/example-scenario.json");
        JSONObject scenario = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                StandardCharsets.UTF_8).replace("{ext}", ext.getPath()));
        String mode = System.getProperty("mode", scenario.optString("mode", "USB"));
        print("== scenario " + path + " in " + mode);

        JSONObject storage = scenario.optJSONObject("storage");
        if (storage != null) {
            ShadowStatFs.registerStats(ext, (int) (storage.getLong("total") / 4096),
                    (int) (storage.getLong("free") / 4096), (int) (storage.getLong("free") / 4096));
        }
        JSONArray permissions = scenario.optJSONArray("permissions");
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            shadowOf(app).grantPermissions(permissions.getString(i));
        }
        JSONArray files = scenario.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            createFile(files.getJSONObject(i));
        }
        PhoneProvider phone = PhoneProvider.register(app);
        JSONObject rows = scenario.optJSONObject("rows");
        for (Iterator<String> it = rows == null ? null : rows.keys(); it != null && it.hasNext(); ) {
            String table = it.next();
            JSONArray list = rows.getJSONArray(table);
            for (int i = 0; i < list.length(); i++) {
                app.getContentResolver().insert(ROW_URIS.get(table), values(list.getJSONObject(i)));
            }
        }
        announceImports();

        startService(FileService.class);
        startService(OverwriteService.class);
        PcUsbSide usb = new PcUsbSide(Scenario::print);
        PcStandIn pc = null;
        usb.usbState(app, true);
        if ("WIFI".equals(mode)) {
            pc = new PcStandIn(Scenario::print).start();
            JSONArray offer = scenario.optJSONArray("offer");
            for (int i = 0; offer != null && i < offer.length(); i++) {
                pc.offerFile(offer.getJSONObject(i).getString("taskName"),
                        offer.getJSONObject(i).getString("text").getBytes(StandardCharsets.UTF_8));
            }
            // Over adb the PC tells the phone where to reach it.
            usb.command(app, new JSONObject().put("action", FileService.ACTION_CONNECT)
                    .put("ip", pc.host()).put("port", pc.webSocketPort())
                    .put("ports", new JSONArray().put(String.valueOf(pc.filePort()))));
            pc.awaitConnected(TIMEOUT_MS);
            PcStandIn.idleMainLooperIfOnMainThread();
        }

        JSONArray commands = scenario.getJSONArray("commands");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            String action = command.getString("action");
            boolean transfer = FileService.ACTION_IMPORT.equals(action) || FileService.ACTION_EXPORT.equals(action);
            if (pc == null && transfer) {
                print("-- skipped over USB (a Wi-Fi transfer): " + command);
                continue;
            }
            print("-- PC command: " + command);
            if (pc != null) {
                int files0 = pc.fileCount();
                pc.send(command);
                if (FileService.ACTION_IMPORT.equals(action)) {
                    File dest = new File(command.getString("destFileDir"), command.getString("destFileName"));
                    PcStandIn.await(pc.pump, () -> dest.isFile() ? dest : null, TIMEOUT_MS);
                } else if (FileService.ACTION_EXPORT.equals(action)) {
                    pc.awaitFile(files0, f -> "export".equals(f.kind), TIMEOUT_MS);
                }
            } else {
                usb.command(app, command);
            }
            awaitTasks(usb, pc == null);
        }

        print("== files left under external storage");
        listFiles(ext);
        print("== rows left in the providers");
        print(phone.dumpText());
        if (pc != null) pc.close();
    }

    /** Plays the PC until TaskManager has had no task queued or running for a while. */
    private void awaitTasks(PcUsbSide usb, boolean overUsb) {
        long[] idleSince = {0};
        PcStandIn.await(PcStandIn::idleMainLooperIfOnMainThread, () -> {
            if (overUsb) {
                File[] markers = new File(ext, "swiper").listFiles((d, n) -> n.endsWith("_start"));
                for (File marker : markers == null ? new File[0] : markers) {
                    usb.awaitAndRelease(marker.getName().replaceAll("_start$", ""), TIMEOUT_MS);
                }
            }
            TaskManager tasks = TaskManager.getInstance();
            if (tasks.size() > 0 || !tasks.getRunningTask().isEmpty()) {
                idleSince[0] = 0;
            } else if (idleSince[0] == 0) {
                idleSince[0] = System.currentTimeMillis();
            }
            // An executor takes a task before it marks it running.
            return idleSince[0] > 0 && System.currentTimeMillis() - idleSince[0] > 500 ? Boolean.TRUE : null;
        }, TIMEOUT_MS);
    }

    private <T extends Service> void startService(Class<T> service) {
        Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
    }

    private void announceImports() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"phone.media.update", "phone.sms.import", "phone.contacts.import", "phone.sms.del"}) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("app broadcast " + intent.getAction() + " path=" + intent.getStringExtra("path")
                        + " type=" + intent.getStringExtra("type"));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    private void createFile(JSONObject spec) throws Exception {
        File file = new File(ext, spec.getString("path"));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(spec.has("text") ? spec.getString("text").getBytes(StandardCharsets.UTF_8)
                    : new byte[spec.optInt("size", 0)]);
        }
        if (spec.has("date")) file.setLastModified(spec.getLong("date"));
        // Video frames: Robolectric's MediaMetadataRetriever gives frames only for registered sources.
        if (file.getName().endsWith(".mp4")) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(file.getPath()), 0, frame);
        }
    }

    private ContentValues values(JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = row.get(key);
            if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            }
        }
        return values;
    }

    private void listFiles(File dir) throws Exception {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                listFiles(child);
            } else {
                String content = new String(Files.readAllBytes(child.toPath()), StandardCharsets.UTF_8);
                print(child.getPath().substring(ext.getPath().length() + 1) + " (" + child.length() + " bytes) "
                        + (content.length() > 120 ? content.substring(0, 120) + "..." : content));
            }
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
