/*
 * Checks how the marketing component chooses its cache manager. When the context has an external
 * cache directory, it returns the default manager, rooted in a subdirectory there, and files
 * already in that subdirectory are deleted when the manager is built. When the external cache
 * directory is null, it returns a stub.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.peltabex.android.marketing.internal.MarketingComponent;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ContentModuleTest {

    @Test
    public void cacheManagerLivesInTheExternalCacheDirOrIsAStubWithoutOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalCacheDir(), "peltabexMarketing");
        // mkdirs must report success, so the directory is new here and the stray file below is the
        // only thing in it before the manager is created.
        assertTrue(dir.mkdirs());
        File stray = new File(dir, "stray.bin");
        assertTrue(stray.createNewFile());

        CacheManager cache = MarketingComponent.from(app).cacheManager();
        assertTrue(cache instanceof CacheManager.Default);
        // Obtaining the manager removed the file that was left in its directory.
        assertFalse(stray.exists());
        cache.saveFile("a.png", CacheManager.TTL_NEVER_EXPIRE, 3, "c1", 10000, new ByteArrayInputStream(new byte[3]));
        // Stored files are named with the version in front of the name, so version 3 of "a.png"
        // becomes "3a.png" in the cache directory.
        assertEquals(new File(dir, "3a.png").getPath(), cache.getLocalUri("a.png", 3).getPath());

        // The wrapper returns itself as the application context, so a lookup that goes through the
        // application context still reaches this wrapper and its null external cache directory.
        Context noExternalStorage = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalCacheDir() {
                return null;
            }
        };
        assertTrue(MarketingComponent.from(noExternalStorage).cacheManager() instanceof CacheManager.Stub);
    }
}
