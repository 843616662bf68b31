/*
 * Exercises CacheManager on a temporary folder: saving, updating, marking as displayed and
 * deleting files; rereading its manifest from disk; and refusing slow downloads or names that
 * escape the cache. Every manager is built by newManager. Its deletion listener appends
 * "serveIds:currentCache:fileSize:viewed:reasonId" to deleted, so tests can check exactly what was
 * reported.
 */
package com.peltabex.mediation.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.CacheResult;
import com.peltabex.android.marketing.internal.cache.DeleteReason;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> deleted = new ArrayList<>();

    private CacheManager newManager() {
        return new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000,
                (serveId, currentCache, maxCache, fileSize, deletionTime, downloadTime, timeToConsume, viewed,
                 reasonId) -> deleted.add(serveId + ":" + currentCache + ":" + fileSize + ":" + viewed + ":" + reasonId));
    }

    @Test
    public void savesUpdatesDeletesAndReadsItsManifestBack() throws Exception {
        CacheManager manager = newManager();
        // Saves 3 bytes under name "video1", size 3 and serve id "s1", with a 60000 ms ttl.
        CacheResult saved = manager.saveFile("video1", 60000, 3, "s1", 5000, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        assertEquals(CacheManager.FILE_SUCCESSFULLY_DOWNLOADED, saved.errorCode);
        File file = new File(manager.getLocalUri("video1", 3).getPath());
        // Files live in fuseCache and are named by size followed by name, so size 3 and "video1"
        // give "3video1".
        assertEquals(new File(folder.getRoot(), "fuseCache/3video1"), file);
        assertEquals(3, file.length());
        assertEquals(CacheManager.FileState.Cached, manager.getFileState("video1", 3));
        // The same name with another size is a different entry, so it is Unknown.
        assertEquals(CacheManager.FileState.Unknown, manager.getFileState("video1", 4));

        // Updating a cached file answers FILE_ALREADY_CACHED and adds serve id s2, which is why
        // the deletion report later lists both ids; an unknown name answers 900.
        assertEquals(CacheManager.FILE_ALREADY_CACHED, manager.updateFile("video1", 3, 60000, "s2").errorCode);
        assertEquals(900, manager.updateFile("other", 3, 60000, "s2").errorCode);
        // Moves the display time into a later millisecond than the save, so the Consumed check
        // holds.
        Thread.sleep(2);
        manager.markFileAsDisplayed("video1", 3);
        assertEquals(CacheManager.FileState.Consumed, manager.getFileState("video1", 3));

        File stray = new File(file.getParentFile(), "stray");
        Files.write(stray.toPath(), new byte[1]);
        // A fresh manager on the same folder must see the same assets from the manifest alone,
        // even before startup runs.
        CacheManager reread = newManager();
        assertEquals(manager.getAllAssets(), reread.getAllAssets());
        reread.startup();
        // startup removes files the manifest doesn't list and keeps those it does.
        assertFalse(stray.exists());
        assertTrue(file.exists());

        Asset asset = reread.getAllAssets().get("3video1");
        // The listener must get reason id 1 for Disk_Pressure, current cache 3.0 (the 3-byte file
        // is counted before removal), size 3.0, and viewed true because the file was displayed.
        reread.deleteAsset(asset, DeleteReason.Disk_Pressure);
        assertFalse(file.exists());
        assertEquals(CacheManager.FileState.Unknown, reread.getFileState("video1", 3));
        assertTrue(deleted.get(0), deleted.get(0).matches("s[12],s[12]:3.0:3.0:true:1"));
        // The deletion reached the manifest: yet another manager sees no assets.
        assertEquals(0, newManager().getAllAssets().size());
    }

    @Test
    public void downloadStateExpiryTimeoutAndNamesOutsideTheCacheDir() throws Exception {
        CacheManager manager = newManager();
        List<CacheManager.FileState> seen = new ArrayList<>();
        // Records the file state on each read, that is, while saveFile is still copying.
        InputStream watching = new ByteArrayInputStream(new byte[10]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                seen.add(manager.getFileState("v", 10));
                return super.read(b, off, len);
            }
        };
        // A 0 ttl makes the file expire at once: Downloading during the copy, Expired afterwards.
        manager.saveFile("v", 0, 10, "s", 5000, watching);
        assertEquals(CacheManager.FileState.Downloading, seen.get(0));
        assertEquals(CacheManager.FileState.Expired, manager.getFileState("v", 10));

        InputStream slow = new ByteArrayInputStream(new byte[10]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
                // One byte per 30 ms means about 300 ms for 10 bytes, far past the 20 ms limit
                // given below. The expected result is 402, with nothing left in the cache
                // (Unknown).
                return super.read(b, off, 1);
            }
        };
        assertEquals(402, manager.saveFile("t", 60000, 10, "s", 20, slow).errorCode);
        assertEquals(CacheManager.FileState.Unknown, manager.getFileState("t", 10));

        // A name climbing out with ".." must be refused with 400 and must leave no file outside.
        // Only "v" remains listed, since the timed-out "t" was not kept.
        assertEquals(400, manager.saveFile("/../../escape", 60000, 1, "s", 5000,
                new ByteArrayInputStream(new byte[1])).errorCode);
        assertFalse(new File(folder.getRoot(), "escape").exists());
        assertEquals(1, manager.getAllAssets().size());
    }
}
