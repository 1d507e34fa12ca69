/*
 * Exercises the FILE module through the bridge against the app's files directory. It covers read,
 * write and stat replies, the Sync calls that reshape the directory tree, copying a page asset
 * into the cache directory, and error replies for a missing file and for a path outside the app's
 * directories. Sync calls are sent without waiting, and their effects are checked on disk as soon
 * as send returns.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileTest extends BridgeTestBase {

    @Test
    public void writeThenReadTextBinaryLineAndStat() throws Exception {
        // A successful write answers an empty object, leaving a 12-byte file.
        assertEquals("{}", call("FILE", "write", "{\"file\":\"a.txt\",\"data\":\"line1\\nline2\\n\"}"));
        assertEquals("line1\nline2\n", callJson("FILE", "read", "{\"file\":\"a.txt\"}").getString("data"));
        // Three bytes from offset 1 are ine, answered as upper-case hex 69 6E 65.
        assertEquals("696E65", callJson("FILE", "read",
                "{\"file\":\"a.txt\",\"encoding\":\"binary\",\"offset\":1,\"bytes\":3}").getString("data"));
        // Lines count from 1, and the line returned keeps its newline.
        assertEquals("line2\n", callJson("FILE", "read", "{\"file\":\"a.txt\",\"line\":2}").getString("data"));
        // 12 is two five-character lines plus two newlines.
        assertEquals(12, callJson("FILE", "stat", "{\"file\":\"a.txt\"}").getJSONObject("data").getInt("size"));
    }

    @Test
    public void syncCallsChangeTheFilesFolder() throws Exception {
        File files = activity.getFilesDir();
        Files.write(new File(files, "a.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        send("FILE", "mkdirSync", "{\"file\":\"d/e\"}");
        assertTrue(new File(files, "d/e").isDirectory());
        send("FILE", "copySync", "{\"file\":\"a.txt\",\"newFile\":\"d/e/b.txt\"}");
        assertEquals("abc", new String(Files.readAllBytes(new File(files, "d/e/b.txt").toPath()), StandardCharsets.UTF_8));
        send("FILE", "renameSync", "{\"file\":\"d/e/b.txt\",\"newFile\":\"c.txt\"}");
        assertFalse(new File(files, "d/e/b.txt").exists());
        assertTrue(new File(files, "c.txt").exists());
        send("FILE", "unlinkSync", "{\"file\":\"c.txt\"}");
        assertFalse(new File(files, "c.txt").exists());
        // d holds only the now-empty folder e, and both are removed, while a.txt outside them
        // remains.
        send("FILE", "rmdirSync", "{\"file\":\"d\"}");
        assertFalse(new File(files, "d").exists());
        assertTrue(new File(files, "a.txt").exists());
    }

    @Test
    public void renameSyncOfAMissingFileKeepsTheDestination() throws Exception {
        File kept = new File(activity.getFilesDir(), "kept.txt");
        Files.write(kept.toPath(), "keep".getBytes(StandardCharsets.UTF_8));
        // Renaming a source that does not exist leaves the existing destination's content
        // untouched.
        send("FILE", "renameSync", "{\"file\":\"none.txt\",\"newFile\":\"kept.txt\"}");
        assertEquals("keep", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void copyAppFileToTmpCopiesPageAsset() throws Exception {
        // The name is looked up among the page assets under www, and the copy is made in the cache
        // directory under the same name.
        String path = callJson("FILE", "copyAppFileToTmp", "{\"file\":\"index.html\"}").getString("data");
        assertEquals(new File(activity.getCacheDir(), "index.html").getPath(), path);
        try (InputStream in = activity.getAssets().open("www/index.html")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void missingFileAndOutsidePathAnswerErrors() throws Exception {
        JSONObject missing = callJson("FILE", "read", "{\"file\":\"none.txt\"}");
        // The error names the absolute path the relative name resolved to under the files
        // directory.
        assertEquals("file not found:" + new File(activity.getFilesDir(), "none.txt").getAbsolutePath(), missing.getString("error"));
        // The file sits one level above the files directory, where ../ would reach it.
        Files.write(new File(activity.getFilesDir().getParentFile(), "outside.txt").toPath(), "private".getBytes(StandardCharsets.UTF_8));
        JSONObject outside = callJson("FILE", "read", "{\"file\":\"../outside.txt\"}");
        assertTrue(outside.getString("error").startsWith("path outside of app directories"));
    }
}
