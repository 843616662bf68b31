/*
 * Checks that an applied PZNetworkConfig sets the JVM-wide http.maxConnections property, installs
 * an HttpResponseCache of the configured size and stores each value in the "netcfg" preferences
 * under "namespace;version;ordinal". A config with the same namespace and version must load those
 * values back, and an invalid config must change none of this. The property and the installed
 * cache outlive a test, so tearDown clears both.
 */
package com.evtenia.speed;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.http.HttpResponseCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PZNetworkConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static PZNetworkConfig config(int version, int cacheSize, int concurrency, int connect, int read) {
        PZNetworkConfig config = new PZNetworkConfig();
        config.setNamespace("game");
        config.setVersion(version);
        config.addKeyValue(ConfigParam.LOCAL_CACHE_SIZE.ordinal(), cacheSize);
        config.addKeyValue(ConfigParam.CONCURRENCY.ordinal(), concurrency);
        config.addKeyValue(ConfigParam.CONNECT_TIMEOUT.ordinal(), connect);
        config.addKeyValue(ConfigParam.READ_TIMEOUT.ordinal(), read);
        return config;
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("http.maxConnections");
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) cache.delete();
    }

    @Test
    public void applyConfigSetsConnectionsInstallsCacheAndPersists() throws Exception {
        config(3, 4096, 6, 5000, 7000).applyConfig(context);

        assertEquals("6", System.getProperty("http.maxConnections"));
        assertEquals(4096, HttpResponseCache.getInstalled().maxSize());
        // Key suffixes are ConfigParam ordinals: per these assertions, concurrency is 1 and read
        // timeout is 3.
        assertEquals(6, context.getSharedPreferences("netcfg", 0).getInt("game;3;1", -1));
        assertEquals(7000, context.getSharedPreferences("netcfg", 0).getInt("game;3;3", -1));

        PZNetworkConfig loaded = new PZNetworkConfig();
        loaded.setNamespace("game");
        loaded.setVersion(3);
        assertTrue(loaded.loadConfig(context));
        assertEquals(4096, loaded.getCacheSizeInBytes());
        assertEquals(5000, loaded.getConnectTimeoutInMs());

        // A cache size of 0 removes the installed cache instead of installing an empty one.
        config(3, 0, 6, 5000, 7000).applyConfig(context);
        assertNull(HttpResponseCache.getInstalled());
    }

    @Test
    public void outOfRangeOrIncompleteConfigIsRefusedAndNothingApplied() {
        // Each case breaks one rule: concurrency 129, a cache one byte over 100 MiB, read timeout
        // 60001, connect timeout -1, or a config with nothing set. The in-range values beside them
        // (128 and 60000) show those limits are inclusive.
        PZNetworkConfig[] refused = {
                config(1, 4096, 129, 0, 0),
                config(1, 100 * 1024 * 1024 + 1, 1, 0, 0),
                config(1, 0, 128, 0, 60001),
                config(1, 0, 128, -1, 60000),
                new PZNetworkConfig()
        };
        for (PZNetworkConfig config : refused) {
            assertFalse(config.isValid());
            // This is applied even though isValid is false, to prove applyConfig makes its own
            // check.
            config.applyConfig(context);
        }
        assertNull(System.getProperty("http.maxConnections"));
        assertNull(HttpResponseCache.getInstalled());
        assertTrue(context.getSharedPreferences("netcfg", 0).getAll().isEmpty());
    }

    @Test
    public void loadConfigFailsWithoutEveryValueStoredUnderItsPrefix() {
        config(3, 0, 2, 10, 10).applyConfig(context);
        context.getSharedPreferences("netcfg", 0).edit().remove("game;3;2").commit();
        PZNetworkConfig other = config(3, 1, 1, 1, 1);
        // Removing one stored key makes the load fail, and the failed load leaves the target's
        // concurrency at 1 instead of taking the stored 2.
        assertFalse(other.loadConfig(context));
        assertEquals(1, other.getConcurrency());
    }
}
