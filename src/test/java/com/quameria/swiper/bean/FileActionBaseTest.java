package com.quameria.swiper.bean;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileActionBaseTest {
    @Test
    public void headerTypeIsTheTextAfterTheLastDotOrJson() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v1.2");
        dir.mkdirs();
        String[][] cases = {{"a.tar.gz", "gz"}, {"notes.", ""}, {"README", "json"}, {".nomedia", "nomedia"}};
        for (String[] c : cases) {
            File file = new File(dir, c[0]);
            Files.write(file.toPath(), new byte[7]);
            JSONObject header = new JSONObject(new String(new SendFileBean().getFileInfoHeader(file), "UTF-8"));
            assertEquals(c[0], header.getString("name"));
            assertEquals(c[0], c[1], header.getString("type"));
            assertEquals("7", header.getString("size"));
        }
    }
}
