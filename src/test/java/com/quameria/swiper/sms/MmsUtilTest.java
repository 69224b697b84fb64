package com.quameria.swiper.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.quameria.swiper.stubs.PhoneProvider;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneProvider phone;

    @Before
    public void setUp() {
        phone = PhoneProvider.register(app);
    }

    private Uri insert(String to, String body, int read, boolean image) {
        Map<Integer, Boolean> attach = new HashMap<>();
        attach.put(MmsUtil.ATTACH_TYPE_JPG, image);
        attach.put(MmsUtil.ATTACH_TYPE_AUDIO, image);
        attach.put(MmsUtil.ATTACH_TYPE_VEDIO, false);
        attach.put(3, image);
        Uri uri = MmsUtil.insert(app, 1, new String[]{to}, body, read, attach);
        assertNotNull(uri);
        return uri;
    }

    @Test
    public void insertedMessagesReadBack() throws Exception {
        Uri first = insert("555-0100", "hello", 1, true);
        String id = first.getLastPathSegment();
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        Uri filePart = app.getContentResolver().insert(Uri.parse("content://mms/" + id + "/part"), part);
        try (OutputStream out = app.getContentResolver().openOutputStream(filePart)) {
            out.write(" world".getBytes(StandardCharsets.UTF_8));
        }
        Uri second = insert("+15550199", "again", 1, false);

        assertEquals("hello world", MmsUtil.getMMSDetail(app, id).getString("body"));
        JSONArray all = MmsUtil.getAllMMS(app);
        assertEquals(2, all.length());
        JSONObject one = all.getJSONObject(0).getString("id").equals(id) ? all.getJSONObject(0) : all.getJSONObject(1);
        assertEquals("hello world", one.getString("body"));
        assertEquals("555-0100", one.getString("address"));
        assertEquals("this my subject", one.getString("sub"));
        Map<String, Object> jpeg = phone.rows("part").stream().filter(p -> "image/jpeg".equals(p.get("ct"))).findFirst().get();
        byte[] head = Arrays.copyOf(Files.readAllBytes(Paths.get((String) jpeg.get("_data"))), 2);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
        assertTrue(phone.rows("part").stream().anyMatch(p -> "audio/amr".equals(p.get("ct"))));
        assertEquals(String.valueOf(phone.rows("pdu").get(0).get("thread_id")), one.getString("threadId"));
        List<Map<String, Object>> addr = phone.rows("addr");
        assertEquals(2, addr.size());
        assertEquals(151L, addr.get(0).get("type"));

        MmsUtil.setUnread(app, second);
        assertEquals(1L, phone.rows("pdu").get(0).get("read"));
        assertEquals(0L, phone.rows("pdu").get(1).get("read"));
    }

    /** Fails until MmsUtil.updateMessage updates the message's own text part (see the report). */
    @Test
    public void updateMessageRewritesOnlyThatMessage() throws Exception {
        String first = insert("555-0100", "first", 1, true).getLastPathSegment();
        String second = insert("555-0100", "second", 1, false).getLastPathSegment();

        MmsUtil.updateMessage(app, second, "erased");

        assertEquals("erased", MmsUtil.getMMSDetail(app, second).getString("body"));
        assertEquals("erased", phone.rows("pdu").get(1).get("sub"));
        assertEquals("first", MmsUtil.getMMSDetail(app, first).getString("body"));
    }
}
