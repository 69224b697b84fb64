package com.quameria.swiper.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.text.TextUtils;

import com.quameria.swiper.bean.MessageClient;
import com.quameria.swiper.service.FileService;
import com.quameria.swiper.service.PcLink;
import com.quameria.swiper.stubs.PcStandIn;
import com.quameria.swiper.stubs.PcUsbSide;
import com.quameria.swiper.stubs.PhoneProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class EraseTasksTest {
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final byte[] CONTENT = new byte[8192];

    /** The phone's providers, keeping the order of the writes the app makes. */
    public static class RecordingPhone extends PhoneProvider {
        final List<String> calls = new CopyOnWriteArrayList<>();
        /** swiper/eraseProcess at the app's first delete: an erase task's last progress report. */
        volatile String progressAtFirstDelete;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            calls.add("update " + uri + " " + Arrays.toString(args));
            return super.update(uri, values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            calls.add("delete " + uri);
            if (progressAtFirstDelete == null) progressAtFirstDelete = new PcUsbSide().pullText("eraseProcess");
            return super.delete(uri, selection, args);
        }
    }

    private Application app;
    private RecordingPhone phone;
    private ServiceController<FileService> service;
    private final PcUsbSide usb = new PcUsbSide();
    private File ext;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PhoneProvider.register(app);
        phone = new RecordingPhone();
        ProviderInfo info = new ProviderInfo();
        info.authority = TextUtils.join(";", PhoneProvider.AUTHORITIES);
        info.applicationInfo = app.getApplicationInfo();
        phone.attachInfo(app, info);
        for (String authority : PhoneProvider.AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, phone);
        }
        ext = Environment.getExternalStorageDirectory();
        service = Robolectric.buildService(FileService.class).create();
        usb.usbState(app, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        service.destroy();
        MessageClient.getInstance().isWifiConnected = false;
        FileService.connectModel = "USB";
        FileService.isUsbConnected = false;
    }

    private long media(Uri collection, String name, boolean withFile) throws IOException {
        String dir = collection == IMAGES ? "Pictures" : collection == VIDEO ? "Movies" : "Music";
        File file = new File(ext, dir + "/" + name);
        if (withFile) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), CONTENT);
            File link = new File(ext, "keep/" + name);
            link.getParentFile().mkdirs();
            Files.createLink(link.toPath(), file.toPath());
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        return ContentUris.parseId(app.getContentResolver().insert(collection, v));
    }

    /** Whether the file's content changed in place (read through a hard link kept aside). */
    private boolean overwritten(String name) throws IOException {
        byte[] now = Files.readAllBytes(new File(ext, "keep/" + name).toPath());
        return now.length == CONTENT.length && !Arrays.equals(CONTENT, now);
    }

    private List<Object> column(String table, String column) {
        List<Object> values = new ArrayList<>();
        phone.rows(table).forEach(row -> values.add(row.get(column)));
        return values;
    }

    private long sms(String address, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        return ContentUris.parseId(app.getContentResolver().insert(Telephony.Sms.CONTENT_URI, v));
    }

    private String thread(long smsId) {
        return String.valueOf(phone.rows("sms").stream().filter(r -> r.get("_id").equals(smsId))
                .findFirst().get().get("thread_id"));
    }

    /** An MMS with a SMIL part first, then its text part, as phones store them. */
    private long mms(String threadId, String sub, String text) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadId);
        v.put("sub", sub);
        long id = ContentUris.parseId(app.getContentResolver().insert(Telephony.Mms.CONTENT_URI, v));
        Uri parts = Uri.parse("content://mms/" + id + "/part");
        ContentValues smil = new ContentValues();
        smil.put("ct", "application/smil");
        smil.put("text", "<smil/>");
        app.getContentResolver().insert(parts, smil);
        ContentValues textPart = new ContentValues();
        textPart.put("ct", "text/plain");
        textPart.put("text", text);
        app.getContentResolver().insert(parts, textPart);
        return id;
    }

    private long insert(Uri uri, String column, String value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        return ContentUris.parseId(app.getContentResolver().insert(uri, v));
    }

    private static JSONObject selection(String module, String ids, boolean selectAll) throws Exception {
        return new JSONObject().put("times", 1).put("swiperModule", module).put("ids", ids)
                .put("isSelectAll", selectAll);
    }

    /** Sends the PC's command over USB, plays the PC until the erase finishes, waits for the task to end. */
    private void erase(String action, JSONObject data, String taskName) throws Exception {
        usb.command(app, data.put("action", action));
        assertNotNull(taskName + " finished", usb.awaitEraseAndRelease(taskName, 10_000));
        awaitTasksEnd();
    }

    private static void awaitTasksEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (!TaskManager.getInstance().getRunningTask().isEmpty() && System.currentTimeMillis() < end) {
            PcStandIn.idleMainLooperIfOnMainThread();
            Thread.sleep(20);
        }
    }

    /** Each SMS and MMS is written over before the conversation is deleted. */
    private void assertOverwrittenBeforeDelete(long[] smsIds, long mmsId) {
        int firstDelete = phone.calls.size();
        for (int i = 0; i < phone.calls.size(); i++) {
            if (phone.calls.get(i).startsWith("delete content://mms-sms")) {
                firstDelete = i;
                break;
            }
        }
        List<String> before = phone.calls.subList(0, firstDelete);
        for (long id : smsIds) assertTrue(before.toString(), before.contains("update content://sms [" + id + "]"));
        assertTrue(before.toString(), before.contains("update content://mms/" + mmsId + " null"));
    }

    @Test
    public void swiperErasesSelectedPhotos() throws Exception {
        long a = media(IMAGES, "a.jpg", true);
        long b = media(IMAGES, "b.jpg", true);
        long c = media(IMAGES, "c.jpg", true);

        erase("swiper", selection("photo", a + ":" + c, false), "swiper");

        assertEquals(Arrays.asList(b), column("images", "_id"));
        assertTrue(overwritten("a.jpg") && overwritten("c.jpg"));
        assertFalse(overwritten("b.jpg"));
        assertFalse(new File(ext, "Pictures/a.jpg").exists());
        assertTrue(new File(ext, "Pictures/b.jpg").exists());
    }

    @Test
    public void swiperMatchesModuleAndSelection() throws Exception {
        media(IMAGES, "p.jpg", true);
        media(VIDEO, "v.mp4", true);
        long song = media(AUDIO, "s1.mp3", true);
        media(AUDIO, "s2.mp3", true);

        erase("swiper", selection("video", "", false), "swiper");
        assertEquals(1, phone.rows("video").size());
        assertFalse(overwritten("v.mp4"));

        erase("swiper", selection("Music", String.valueOf(song), true), "swiper");
        assertTrue(phone.rows("audio").isEmpty());
        assertTrue(overwritten("s2.mp3"));
        assertEquals(1, phone.rows("images").size());
        assertEquals(1, phone.rows("video").size());

        erase("swiper", selection("ALL", "", false), "swiper");
        assertTrue(phone.rows("images").isEmpty() && phone.rows("video").isEmpty());
        assertTrue(overwritten("p.jpg") && overwritten("v.mp4"));
    }

    @Test
    public void swiperProgressOverWifiCountsEveryFile() throws Exception {
        long a = media(IMAGES, "a.jpg", true);
        long missing = media(IMAGES, "missing.jpg", false);
        long c = media(IMAGES, "c.jpg", true);
        try (PcStandIn pc = new PcStandIn()) {
            pc.start();
            usb.command(app, new JSONObject().put("action", "action.connect").put("ip", pc.host())
                    .put("port", pc.webSocketPort()).put("ports", new JSONArray().put(String.valueOf(pc.filePort()))));
            assertNotNull(pc.awaitMessage(m -> "ready".equals(m.optString("type")), 10_000));
            long end = System.currentTimeMillis() + 5_000;
            while (!"WIFI".equals(FileService.connectModel) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            pc.send(selection("photo", a + ":" + missing + ":" + c, false).put("action", "swiper"));
            assertEquals(Arrays.asList(0, 33, 66, 100), percents(pc, 0));
            assertTrue(phone.rows("images").isEmpty());

            // SwiperOneTask counts one step per chosen conversation.
            awaitTasksEnd();
            int from = pc.messageCount();
            pc.send(selection("sms", thread(sms("111", "a")) + ":" + thread(sms("222", "b")), false).put("action", "swiper"));
            assertEquals(Arrays.asList(0, 50, 100), percents(pc, from));
            MessageClient.getInstance().close();
        }
    }

    /** The percents of the progress reports from message index from until the finish. */
    private static List<Integer> percents(PcStandIn pc, int from) throws Exception {
        assertNotNull(pc.awaitMessage(from, m -> m.optBoolean("finish"), 10_000));
        List<Integer> percents = new ArrayList<>();
        List<JSONObject> messages = pc.messages();
        for (JSONObject m : messages.subList(from, messages.size())) {
            if ("eraseProcess".equals(m.optString("type")) && !m.has("finish")) percents.add(m.getInt("percent"));
        }
        return percents;
    }

    @Test
    public void swiperTaskErasesPrivateData() throws Exception {
        media(IMAGES, "p.jpg", true);
        media(VIDEO, "v.mp4", true);
        media(AUDIO, "s.mp3", true);
        long a = sms("111", "alpha");
        long b = sms("222", "bravo");
        long m = mms(thread(a), "subject", "mms text");
        insert(ContactsContract.RawContacts.CONTENT_URI, "display_name", "Ann");
        insert(CallLog.Calls.CONTENT_URI, "number", "111");

        erase("action.swiper", selection("PRIVATE", "", false), "action.swiper");

        for (String table : new String[]{"images", "video", "audio", "sms", "pdu", "part", "contacts",
                "raw_contacts", "calls"}) {
            assertTrue(table, phone.rows(table).isEmpty());
        }
        assertTrue(overwritten("p.jpg") && overwritten("v.mp4") && overwritten("s.mp3"));
        assertOverwrittenBeforeDelete(new long[]{a, b}, m);
    }

    @Test
    public void swiperTaskMatchesModuleAndSelection() throws Exception {
        long ann = insert(ContactsContract.RawContacts.CONTENT_URI, "display_name", "Ann");
        insert(ContactsContract.RawContacts.CONTENT_URI, "display_name", "Bob");
        insert(CallLog.Calls.CONTENT_URI, "number", "111");
        insert(CallLog.Calls.CONTENT_URI, "number", "222");
        sms("111", "alpha");

        erase("action.swiper", selection("Contacts", "2", false), "action.swiper");
        assertEquals(Arrays.asList(ann), column("contacts", "_id"));
        assertEquals(2, phone.rows("calls").size());

        erase("action.swiper", selection("calllog", "", true), "action.swiper");
        assertTrue(phone.rows("calls").isEmpty());
        assertEquals(1, phone.rows("contacts").size());

        erase("action.swiper", selection("sms", "", false), "action.swiper");
        assertEquals(Arrays.asList("alpha"), column("sms", "body"));
    }

    @Test
    public void swiperSmsErasesChosenConversations() throws Exception {
        long a1 = sms("111", "alpha one");
        long a2 = sms("111", "alpha two");
        sms("222", "bravo");
        long c = sms("333", "charlie");
        long m = mms(thread(a1), "alpha subject", "alpha mms");

        erase("swiper", selection("sms", thread(a1) + ":" + thread(c), false), "swiper");

        assertEquals(Arrays.asList("bravo"), column("sms", "body"));
        assertTrue(phone.rows("pdu").isEmpty() && phone.rows("part").isEmpty());
        assertOverwrittenBeforeDelete(new long[]{a1, a2, c}, m);

        erase("swiper", selection("sms", "", false), "swiper");
        assertEquals(Arrays.asList("bravo"), column("sms", "body"));
    }

    @Test
    public void moduleTasksEraseAllOfTheirKind() throws Exception {
        media(IMAGES, "p.jpg", true);
        media(IMAGES, "missing.jpg", false);
        media(VIDEO, "v.mp4", true);
        media(AUDIO, "s.mp3", true);
        JSONObject data = new JSONObject().put("times", 2);

        erase("action.swiper.module", data.put("module", "photo"), "action.swiper.module_photo");
        assertTrue(phone.rows("images").isEmpty());
        assertEquals(0, new JSONObject(phone.progressAtFirstDelete).getInt("leftTime"));
        assertTrue(overwritten("p.jpg"));
        assertEquals(1, phone.rows("video").size());

        erase("action.swiper.module", data.put("module", "video"), "action.swiper.module_video");
        assertTrue(phone.rows("video").isEmpty());
        assertTrue(overwritten("v.mp4"));
        assertEquals(1, phone.rows("audio").size());

        erase("action.swiper.module", data.put("module", "music"), "action.swiper.module_music");
        assertTrue(phone.rows("audio").isEmpty());
        assertTrue(overwritten("s.mp3"));
    }

    @Test
    public void smsModuleErasesOneConversation() throws Exception {
        long a = sms("111", "alpha one");
        sms("111", "alpha two");
        sms("222", "bravo");
        mms(thread(a), "alpha subject", "alpha mms");
        String threadId = thread(a);

        erase("action.swiper.module", new JSONObject().put("module", "sms").put("times", 1)
                .put("threadId", threadId), "action.swiper.module_sms_" + threadId);

        List<Object> bodies = column("sms", "body");
        assertFalse(bodies.contains("alpha one") || bodies.contains("alpha two"));
        assertTrue(bodies.contains("bravo"));
        assertFalse(column("pdu", "sub").contains("alpha subject"));
        assertFalse(column("part", "text").contains("alpha mms"));
    }

    @Test
    public void aStopCancelsThePhotoModuleErase() throws Exception {
        media(IMAGES, "p.jpg", true);
        String name = "action.swiper.module_photo";
        // So many passes that the erase is still running when the stop comes.
        usb.command(app, new JSONObject().put("action", "action.swiper.module").put("module", "photo").put("times", 100_000));
        assertTrue(PcLink.await(() -> PcUsbSide.file(name + "_start").isFile()));
        app.sendBroadcast(new Intent("action.stop.erase").putExtra("taskId", name));
        awaitTasksEnd();
        Thread.sleep(500);

        assertEquals(1, phone.rows("images").size());
        assertFalse(new JSONObject(usb.pullText("eraseProcess")).optBoolean("finish"));
    }

    /** Fails until SwiperSmsModuleTask's taskName is per task, not static (see the report). */
    @Test
    public void smsModuleErasesQueuedConversationsEachUnderItsOwnName() throws Exception {
        String a = thread(sms("111", "alpha"));
        String b = thread(sms("222", "bravo"));

        for (String t : new String[]{a, b}) {
            usb.command(app, new JSONObject().put("action", "action.swiper.module").put("module", "sms")
                    .put("times", 1).put("threadId", t));
        }

        assertNotNull(usb.awaitEraseAndRelease("action.swiper.module_sms_" + a, 10_000));
        assertNotNull(usb.awaitEraseAndRelease("action.swiper.module_sms_" + b, 10_000));
        assertFalse(column("sms", "body").contains("alpha") || column("sms", "body").contains("bravo"));
    }

    /** Fails until SwiperDataTask reports finish after a run of several passes (see the report). */
    @Test
    public void swiperFinishesAfterAllPasses() throws Exception {
        long a = media(IMAGES, "a.jpg", true);

        erase("swiper", selection("photo", String.valueOf(a), false).put("times", 3), "swiper");

        assertTrue(phone.rows("images").isEmpty());
        assertTrue(overwritten("a.jpg"));
    }
}
