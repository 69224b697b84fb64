package com.quameria.swiper.bean;

import static com.quameria.swiper.service.PcLink.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.quameria.swiper.service.PcLink;
import com.quameria.swiper.stubs.PcStandIn;
import com.quameria.swiper.stubs.PcUsbSide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private static final String[][] ANNOUNCED = {{"photo", "phone.media.update"}, {"smsImport", "phone.sms.import"},
            {"contactImport", "phone.contacts.import"}, {"smsDelete", "phone.sms.del"}};
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Imported");
    private final List<Intent> announced = new CopyOnWriteArrayList<>();
    private PcStandIn pc;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String[] type : ANNOUNCED) filter.addAction(type[1]);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        pc = PcLink.overWifi(app);
    }

    @After
    public void tearDown() throws Exception {
        PcLink.unlink(pc);
    }

    @Test
    public void importsThePcsFileAndAnnouncesItByType() throws Exception {
        for (String[] type : ANNOUNCED) {
            pc.offerFile("imp-" + type[0], type[0].getBytes(StandardCharsets.UTF_8));
            pc.send(importing("imp-" + type[0], type[0]));
        }
        assertTrue(await(() -> announced.size() == ANNOUNCED.length));
        for (int i = 0; i < ANNOUNCED.length; i++) {
            File file = new File(dir, ANNOUNCED[i][0] + ".bin");
            assertEquals(ANNOUNCED[i][0], new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            assertEquals(ANNOUNCED[i][1], announced.get(i).getAction());
            assertEquals(file.getPath(), announced.get(i).getStringExtra("path"));
            assertEquals(ANNOUNCED[i][0], announced.get(i).getStringExtra("type"));
        }
    }

    @Test
    public void exportsASwiperFileOverThePcsSocket() throws Exception {
        byte[] content = "exported text".getBytes(StandardCharsets.UTF_8);
        PcUsbSide.file("notes.txt").getParentFile().mkdirs();
        Files.write(PcUsbSide.file("notes.txt").toPath(), content);
        pc.send(new JSONObject().put("action", "action.export").put("taskName", "exp").put("name", "notes.txt"));
        PcStandIn.ReceivedFile exported = pc.awaitFile("notes.txt", 10_000);
        assertNotNull(exported);
        assertEquals("export", exported.kind);
        assertArrayEquals(content, exported.bytes());
    }

    private JSONObject importing(String taskName, String type) throws Exception {
        return new JSONObject().put("action", "action.import").put("taskName", taskName).put("type", type)
                .put("destFileDir", dir.getPath()).put("destFileName", type + ".bin");
    }
}
