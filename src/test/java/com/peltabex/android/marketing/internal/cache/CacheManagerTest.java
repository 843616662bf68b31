/*
 * Checks CacheManager over an "assets" folder in the external cache dir. Saved files are named by
 * version followed by name, their TTL is kept as an absolute expiry time, and their state moves
 * through Downloading, Cached, Consumed and Expired. A manager made afresh over the same folder
 * reads the same assets back, its startup removes files it doesn't list, and deletions reach the
 * listener and persist. A name that climbs out of the folder is refused.
 */
package com.peltabex.android.marketing.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.peltabex.android.Peltabex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects, in call order, asset ids from onAssetDeleted and a summary line from
     * onFileDeleted.
     */
    private final List<String> deleted = new ArrayList<>();

    /**
     * Each call builds a new manager over the same folder, which is how the tests check what
     * survives on disk.
     */
    private CacheManager create() throws Exception {
        return CacheManager.Default.create(Peltabex.createContext(context), "assets", 1000, new CacheManager.Listener() {
            @Override
            public void onFileDeleted(String partnerIds, float currentCacheSize, float currentCacheLimit, float videoSize,
                                      long deletionTimestamp, long downloadTimestamp, long lastUpdatedTimestamp,
                                      boolean videoDisplayed, int reasonId) {
                deleted.add(partnerIds + " " + currentCacheSize + " " + videoDisplayed + " " + reasonId);
            }

            @Override
            public void onAssetDeleted(Asset asset) {
                deleted.add(asset.id);
            }
        });
    }

    private static InputStream bytes(int n) {
        return new ByteArrayInputStream(new byte[n]);
    }

    @Test
    public void savesServesAndDeletesAssetsAndReadsItsManifestBack() throws Exception {
        CacheManager cache = create();
        long before = System.currentTimeMillis();
        assertEquals(CacheManager.FILE_SUCCESSFULLY_DOWNLOADED, cache.saveFile("a.png", 60000, 3, "s1", 5000, bytes(3)).errorCode);
        assertEquals(0, cache.saveFile("b.png", CacheManager.TTL_NEVER_EXPIRE, 2, "s1", 5000, bytes(2)).errorCode);
        File file = new File(cache.getLocalUri("a.png", 3).getPath());
        assertEquals(new File(context.getExternalCacheDir(), "assets/3a.png"), file);
        assertEquals(3, file.length());
        // The expiry is 60000 ms after the time of saving, bounded by the clock readings taken
        // before and after the save.
        long expiry = cache.getAllAssets().get("3a.png").ttl;
        assertTrue(expiry >= before + 60000 && expiry <= System.currentTimeMillis() + 60000);
        // TTL_NEVER_EXPIRE is kept as -1.
        assertEquals(-1, cache.getAllAssets().get("2b.png").ttl);
        assertEquals(CacheManager.FileState.Cached, cache.getFileState("2b.png"));
        // The same name under another version is a different entry.
        assertEquals(CacheManager.FileState.Unknown, cache.getFileState("a.png", 4));

        // Updating a file that is already present returns FILE_ALREADY_CACHED and adds partner s2
        // to it.
        assertEquals(CacheManager.FILE_ALREADY_CACHED, cache.updateFile("a.png", 3, 60000, "s2").errorCode);
        Thread.sleep(2);
        cache.markFileAsDisplayed("a.png", 3);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState("a.png", 3));

        File stray = new File(file.getParentFile(), "stray");
        Files.write(stray.toPath(), new byte[1]);
        CacheManager reread = create();
        // The new manager sees the same assets the first one saved.
        assertEquals(cache.getAllAssets(), reread.getAllAssets());
        reread.startup();
        assertFalse(stray.exists());
        // startup deletes the file it doesn't list and keeps the one it does.
        assertTrue(file.exists());

        reread.deleteAsset(reread.getAllAssets().get("3a.png"), DeleteReason.FAILURE);
        assertFalse(file.exists());
        assertEquals("3a.png", deleted.get(0));
        // onFileDeleted follows onAssetDeleted, with both partner ids joined by a comma, the 3 + 2
        // = 5 bytes of both files as the cache size, and the displayed flag set by
        // markFileAsDisplayed.
        assertTrue(deleted.get(1), deleted.get(1).matches("s[12],s[12] 5.0 true 2"));
        // A fresh manager lists only b.png, so the deletion persisted.
        assertEquals(1, create().getAllAssets().size());
    }

    @Test
    public void downloadingAndExpiredStatesAndNamesLeavingTheCacheDir() throws Exception {
        CacheManager cache = create();
        List<CacheManager.FileState> seen = new ArrayList<>();
        cache.saveFile("c.js", 0, 4, "s", 5000, new ByteArrayInputStream(new byte[4]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // The state is sampled while saveFile is still reading the stream.
                seen.add(cache.getFileState("c.js", 4));
                return super.read(b, off, len);
            }
        });
        assertEquals(CacheManager.FileState.Downloading, seen.get(0));
        // A TTL of 0 sets the expiry to the save time, so the file is expired as soon as it is
        // saved.
        assertEquals(CacheManager.FileState.Expired, cache.getFileState("c.js", 4));

        // The version prefix makes "1/../../x", which resolves from assets to the cache dir
        // itself; the save is refused and leaves no file and no entry.
        assertEquals(CacheManager.ERROR_GENERAL_LINEAR, cache.saveFile("/../../x", -1, 1, "s", 5000, bytes(1)).errorCode);
        assertFalse(new File(context.getExternalCacheDir(), "x").exists());
        assertEquals(CacheManager.FileState.Unknown, cache.getFileState("/../../x", 1));
    }
}
