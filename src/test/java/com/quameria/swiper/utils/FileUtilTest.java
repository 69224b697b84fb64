package com.quameria.swiper.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import com.quameria.swiper.media.MediaScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private Application app;
    private File root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        root = new File(Environment.getExternalStorageDirectory(), "swiper/tree");
        new File(root, "sub/deeper").mkdirs();
        Files.write(new File(root, "a.txt").toPath(), new byte[3]);
        Files.write(new File(root, "sub/b.mp3").toPath(), new byte[5]);
    }

    private static JSONObject child(JSONObject dir, String label) throws Exception {
        JSONArray children = dir.getJSONArray("children");
        for (int i = 0; i < children.length(); i++) {
            if (label.equals(children.getJSONObject(i).getString("label"))) return children.getJSONObject(i);
        }
        throw new AssertionError(label + " not in " + dir);
    }

    @Test
    public void treeThenDeleteRescansEachRemovedFile() throws Exception {
        JSONObject tree = new JSONObject();
        new FileUtil(app).tree(tree, root, 0);
        assertEquals(root.getPath(), tree.getString("path"));
        assertEquals(2, tree.getJSONArray("children").length());
        assertEquals(3, child(tree, "a.txt").getLong("size"));
        assertEquals(5, child(child(tree, "sub"), "b.mp3").getLong("size"));

        assertTrue(FileUtil.delete(new MediaScanner(app), root.getPath()));
        assertFalse(root.exists());
        assertEquals(List.of(new File(root, "a.txt").getPath(), new File(root, "sub/b.mp3").getPath()),
                sorted(ShadowMediaScannerConnection.getSavedPaths()));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("audio/mpeg"));
        assertFalse(FileUtil.delete(new MediaScanner(app), root.getPath()));
    }

    private static List<String> sorted(Iterable<String> paths) {
        List<String> list = new ArrayList<>();
        paths.forEach(list::add);
        list.sort(null);
        return list;
    }

    @Test
    public void treeLevelsLeavesAndNonDirectories() throws Exception {
        JSONObject tree = new JSONObject();
        FileUtil util = new FileUtil(app);
        util.tree(tree, root, 0);
        assertEquals(0, tree.getInt("level"));
        assertFalse(tree.getBoolean("leaf"));
        JSONObject file = child(tree, "a.txt");
        assertEquals(0, file.getInt("level"));
        assertTrue(file.getBoolean("leaf"));
        assertFalse(file.has("isDirectory"));
        JSONObject sub = child(tree, "sub");
        assertEquals(1, sub.getInt("level"));
        assertTrue(sub.getBoolean("isDirectory"));
        assertFalse(sub.getBoolean("leaf"));
        assertEquals(1, child(sub, "b.mp3").getInt("level"));
        JSONObject deeper = child(sub, "deeper");
        assertEquals(2, deeper.getInt("level"));
        assertTrue(deeper.getBoolean("leaf"));
        assertEquals(0, deeper.getJSONArray("children").length());

        JSONObject notADir = new JSONObject();
        util.tree(notADir, new File(root, "a.txt"), 0);
        util.tree(notADir, new File(root, "missing"), 0);
        assertEquals(0, notADir.length());
    }

    @Test
    public void deleteStopsAtTheFirstFailureAndKeepsTheDirectory() throws Exception {
        File sub = new File(root, "sub");
        new File(sub, "c.txt").createNewFile();
        File stuck = new File(sub, "stuck");
        stuck.mkdir();
        Files.createSymbolicLink(new File(stuck, "dangling").toPath(), new File(root, "none").toPath());
        new File(sub, "d.txt").createNewFile();
        List<File> entries = List.of(sub.listFiles());
        int failing = entries.indexOf(stuck);

        assertFalse(FileUtil.delete(new MediaScanner(app), sub.getPath()));
        List<String> removed = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            assertEquals(entries.get(i).getName(), i >= failing, entries.get(i).exists());
            if (i < failing && entries.get(i).getName().contains(".")) removed.add(entries.get(i).getPath());
        }
        assertEquals(sorted(removed), sorted(ShadowMediaScannerConnection.getSavedPaths()));
    }
}
