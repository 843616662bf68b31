/*
 * Drives VastCacheManager against a LoopbackServer and a real CacheManager in a temporary folder,
 * under Robolectric with a shadowed network type. Recorder implements all three listener
 * interfaces and turns each callback into a short string. It keeps each string both in seen, the
 * full history used for exact-order checks, and in events, a queue that await drains for callbacks
 * from background threads. newManager sets a 1000-byte cache with a 0.5 pressure threshold and the
 * given priority list. ad builds ads whose videos the server serves.
 */
package com.peltabex.mediation.caching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peltabex.mediation.LoopbackServer;
import com.peltabex.mediation.caching.VastCacheManager.AdState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VastCacheManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Started when the test instance is built, which is why the constructor declares Exception;
     * tearDown closes it.
     */
    private final LoopbackServer server = new LoopbackServer();
    private final Recorder recorder = new Recorder();
    private final VastCacheConfig config = new VastCacheConfig();
    private VastCacheManager.ConnectionFactory connections = new VastCacheManager.ConnectionFactory();
    private VastCacheManager manager;
    private CacheManager cache;

    public VastCacheManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Cancels the manager's timer so it cannot fire into later tests; manager is null if a
        // test failed before creating one.
        if (manager != null) manager.processingDelayTimer.cancel();
        server.close();
    }

    static class Recorder implements VastCacheManager.Listener, VastCacheManager.DebugListener,
            VastCacheManager.AvailabilityListener {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        void add(String event) {
            seen.add(event);
            events.add(event);
        }

        /**
         * Each poll waits up to 10 s. Events not starting with prefix are consumed and skipped, so
         * they are no longer available to a later await.
         */
        String await(String prefix) throws InterruptedException {
            for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (e.startsWith(prefix)) return e;
            }
            throw new AssertionError("no " + prefix + " in " + seen);
        }

        public void onFileDeleted(String serveID, float currentCache, float maxCache, float fileSize,
                                  long cacheDeletionTime, long downloadCompleteTime, long timeToConsume, boolean viewed,
                                  int reasonId) {
            add("deleted " + serveID + " " + reasonId);
        }

        public void onVastContentExpired(int providerId, String serveId, long expiryTime, long ttl) {
            add("expired " + providerId);
        }

        public void onStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, float fileSize,
                                   int errorCode, int httpStatusCode, String host, String path, Integer campaignId,
                                   String serveId) {
            add("status " + providerId + " " + errorCode + " " + httpStatusCode + " " + path);
        }

        public void onVastCacheSweepStarted() {
            add("sweep started");
        }

        public void onVastCacheSweepFinished(String results) {
            add("sweep " + results);
        }

        public void onVastStatusReported(String jsonStatus) {
        }

        public void onVastVideoLoaded(int providerId) {
            add("loaded " + providerId);
        }

        public void onVastContentNoLongerAvailable(CacheableVastObject co) {
            add("gone " + co.providerId);
        }
    }

    private CacheableVastObject ad(int providerId, String path, int size, long expiryTime) throws Exception {
        // putIfAbsent keeps the first body stored for a path, so ads sharing a path share the same
        // bytes. Each ad has campaign 9, HEAD status 200 and ttl 60000 ms.
        server.bodies.putIfAbsent(path, new byte[size]);
        return new CacheableVastObject(providerId, "serve" + providerId, 9, new URL(server.url(path)), size, 200,
                60000, expiryTime);
    }

    private CacheableVastObject ad(int providerId, String path) throws Exception {
        // Default ad: a 100-byte video that expires one minute from now.
        return ad(providerId, path, 100, System.currentTimeMillis() + 60000);
    }

    private void setNetwork(int type) {
        // Makes the active network connected with the given type, so the manager's Wi-Fi and cell
        // limits follow it.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private VastCacheManager newManager(int... priorities) {
        // With 1000 bytes and a 0.5 threshold, more than 500 cached bytes counts as pressure.
        config.cacheSizeBytes = 1000;
        config.highDiskPressureThreshold = 0.5f;
        cache = new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000, recorder);
        manager = new VastCacheManager(context, config, cache, connections,
                new VastCacheManager.WifiChecker(), recorder);
        manager.setVastCacheConfig(config);
        manager.setPriorityList(priorities);
        manager.addAvailabilityListener(recorder);
        manager.setDebugListener(recorder);
        return manager;
    }

    @Test
    public void createdInstanceCachesByPriorityAndNetworkUnderTheExternalCacheDir() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // createInstance builds its own cache, which lands under the external cache directory.
        manager = VastCacheManager.createInstance(context, recorder);
        config.numCacheOnCell = 1;
        config.numCacheOnWifi = 2;
        manager.setVastCacheConfig(config);
        // Provider 2 outranks provider 1, so it is downloaded first even though it was added
        // second.
        manager.setPriorityList(new int[]{2, 1});
        manager.addAvailabilityListener(recorder);
        CacheableVastObject two = ad(2, "/two.mp4");
        CacheableVastObject one = ad(1, "/one.mp4");
        manager.addVastCacheObject(one);
        manager.addVastCacheObject(two);
        // Nothing downloads before initialize, so provider 2 is still QUEUED.
        assertEquals(AdState.QUEUED, manager.getAdState(2));

        manager.initialize();
        // Error code 0 with HTTP 200 is the success report.
        assertEquals("status 2 0 200 /two.mp4", recorder.await("status"));
        assertEquals("loaded 2", recorder.await("loaded"));
        assertEquals(AdState.CACHED, manager.getAdState(2));
        // The cell limit of 1 leaves provider 1 queued; provider 3 has no ad, so it is NO_FILL.
        assertEquals(AdState.QUEUED, manager.getAdState(1));
        assertEquals(AdState.NO_FILL, manager.getAdState(3));
        File file = new File(manager.getLocalUri(two).getPath());
        assertEquals(new File(context.getExternalCacheDir(), "fuseCache"), file.getParentFile());
        assertEquals(100, file.length());
        // Only the status and loaded events so far; nothing has been reported for provider 1.
        assertEquals(2, recorder.seen.size());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        while (manager.processingTask != null) Thread.sleep(10); // the first pass ends after its callbacks
        // Adding the queued ad again triggers another pass, and on Wi-Fi the limit of 2 leaves
        // room for provider 1.
        manager.addVastCacheObject(one);
        assertEquals("status 1 0 200 /one.mp4", recorder.await("status"));
        recorder.await("loaded 1");
        assertEquals(AdState.CACHED, manager.getAdState(1));
    }

    @Test
    public void addingDropsDuplicatesAndMakesCachedOrDownloadingFilesLiveAtOnce() throws Exception {
        newManager(1, 2, 3);
        manager.addVastCacheObject(ad(1, "/v.mp4"));
        // The same provider with the same file is a duplicate, so the queue keeps one.
        manager.addVastCacheObject(ad(1, "/v.mp4"));
        assertEquals(1, manager.queuedVastCacheObjects.size());

        // Holds the GET halfway, so the file stays in the Downloading state.
        server.gate = new CountDownLatch(1);
        Thread processing = new Thread(() -> manager.process(1));
        processing.start();
        String id = cache.generateHash(ad(1, "/v.mp4").filename, 100);
        // Polls for up to 5 s until the cache reports the file as Downloading.
        for (int i = 0; i < 500 && manager.debugGetFileState(id) != CacheManager.FileState.Downloading; i++) {
            Thread.sleep(10);
        }
        // Provider 2 wants the file already being fetched, so it is reported at once with code
        // 1001 and follows that download instead of being queued.
        manager.addVastCacheObject(ad(2, "/v.mp4"));
        assertEquals("status 2 1001 200 /v.mp4", recorder.await("status"));
        assertEquals(AdState.DOWNLOADING, manager.getAdState(2));
        // Releasing the gate lets provider 1's download finish with code 0; provider 2 becomes
        // CACHED together with it.
        server.gate.countDown();
        processing.join(10000);
        assertEquals("status 1 0 200 /v.mp4", recorder.await("status"));
        assertEquals(AdState.CACHED, manager.getAdState(2));

        // The file is now cached, so provider 3 gets 1001 and is loaded at once, leaving the queue
        // empty.
        manager.addVastCacheObject(ad(3, "/v.mp4"));
        assertEquals("status 3 1001 200 /v.mp4", recorder.await("status"));
        assertEquals("loaded 3", recorder.await("loaded 3"));
        assertEquals(AdState.CACHED, manager.getAdState(3));
        assertEquals(0, manager.queuedVastCacheObjects.size());
    }

    @Test
    public void processingReportsTooBigNoRoomFailedAndCachedOutcomes() throws Exception {
        newManager(3, 4, 5, 6, 7);
        // Caps provider 3 at 50 bytes, below its 100-byte video.
        manager.setProviderMaxFileSize(3, 50);
        server.statuses.put("/missing.mp4", 404);
        manager.addVastCacheObject(ad(3, "/big.mp4"));
        // 2000 bytes exceeds the whole 1000-byte cache.
        manager.addVastCacheObject(ad(4, "/huge.mp4", 2000, System.currentTimeMillis() + 60000));
        manager.addVastCacheObject(ad(5, "/missing.mp4"));
        manager.addVastCacheObject(ad(6, "/v.mp4"));
        manager.addVastCacheObject(ad(7, "/v.mp4"));
        manager.process(10);
        // Outcomes come in priority order: 400 for the provider cap and 1002 for the cache size,
        // both with HTTP status -1; 401 for the 404 response; 0 for success. Provider 7 shares
        // provider 6's file, so it is loaded without a status of its own.
        assertEquals(Arrays.asList("status 3 400 -1 /big.mp4", "status 4 1002 -1 /huge.mp4",
                "status 5 401 404 /missing.mp4", "status 6 0 200 /v.mp4", "loaded 6", "loaded 7"), recorder.seen);
        // Ads over the provider cap or whose download failed become NO_FILL, while the one too big
        // for the cache stays QUEUED.
        assertArrayEquals(new Object[]{AdState.NO_FILL, AdState.QUEUED, AdState.NO_FILL, AdState.CACHED, AdState.CACHED},
                new Object[]{manager.getAdState(3), manager.getAdState(4), manager.getAdState(5), manager.getAdState(6),
                        manager.getAdState(7)});
    }

    @Test
    public void aDisplayedAdBlocksProcessingUntilClosed() throws Exception {
        newManager(1, 2);
        CacheableVastObject one = ad(1, "/one.mp4");
        manager.addVastCacheObject(one);
        manager.process(1);
        manager.addVastCacheObject(ad(2, "/two.mp4"));
        Thread.sleep(2); // shown after the millisecond it was saved in
        manager.onAdDisplayed(one);
        assertEquals(CacheManager.FileState.Consumed, cache.getFileState(one.filename, one.fileSize));
        // While provider 1's ad is on screen, a pass leaves provider 2 queued.
        manager.process(2);
        assertEquals(AdState.QUEUED, manager.getAdState(2));
        // Closing drops the shown ad (NO_FILL), and the next pass caches provider 2.
        manager.onAdClosed(one);
        assertEquals(AdState.NO_FILL, manager.getAdState(1));
        manager.process(2);
        assertEquals(AdState.CACHED, manager.getAdState(2));
    }

    @Test
    public void addingWhileADownloadFailsLeavesTheProcessingPassWhole() throws Exception {
        CountDownLatch opened = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first connection blocks until released and then fails, so an add can land in the
        // middle of a failing download.
        connections = new VastCacheManager.ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                opened.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                throw new IOException("unreachable");
            }
        };
        newManager(1);
        manager.addVastCacheObject(ad(1, "/a.mp4"));
        CacheableVastObject b = ad(1, "/b.mp4");
        // Adds provider 1's second file while the first download is open, then lets that download
        // fail.
        Thread caller = new Thread(() -> {
            try {
                opened.await(10, TimeUnit.SECONDS);
                manager.addVastCacheObject(b);
            } catch (InterruptedException ignored) {
            }
            release.countDown();
        });
        caller.start();
        manager.process(1);
        caller.join(10000);
        // Only the failure of a is reported (401, HTTP -1); the concurrent add reports nothing and
        // provider 1 stays QUEUED.
        assertEquals(Arrays.asList("status 1 401 -1 /a.mp4"), recorder.seen);
        assertEquals(AdState.QUEUED, manager.getAdState(1));
    }

    @Test
    public void freeingSpaceCountsEachLowerPriorityCachedAdOnce() throws Exception {
        newManager(1, 2);
        manager.addVastCacheObject(ad(2, "/two.mp4"));
        manager.process(2);
        // Only 100 bytes are cached, and they are counted once, so a request for 250 fails and
        // deletes nothing. A request for 50 succeeds and drops provider 2.
        assertFalse(manager.tryToFreeDiskSpace(250, 0));
        assertEquals(AdState.CACHED, manager.getAdState(2));
        assertTrue(manager.tryToFreeDiskSpace(50, 0));
        assertEquals(AdState.NO_FILL, manager.getAdState(2));
    }

    @Test
    public void expiryAndErrorsDropAdsAndAreReported() throws Exception {
        newManager(1, 2, 3);
        CacheableVastObject one = ad(1, "/one.mp4");
        manager.addVastCacheObject(one);
        manager.process(1);
        // Expired 1 ms ago while still queued.
        manager.addVastCacheObject(ad(2, "/two.mp4", 100, System.currentTimeMillis() - 1));
        manager.addVastCacheObject(ad(3, "/three.mp4", 100, System.currentTimeMillis() + 60000));
        recorder.seen.clear();
        manager.checkAdsForExpiry();
        // An expired queued ad is first reported as no longer available, then as expired; the
        // unexpired ad stays queued.
        assertEquals(Arrays.asList("gone 2", "expired 2"), recorder.seen);
        assertEquals(AdState.NO_FILL, manager.getAdState(2));
        assertEquals(AdState.QUEUED, manager.getAdState(3));

        File file = new File(manager.getLocalUri(one).getPath());
        // Expected: a status with code 405 and the ad's HEAD status 200, the ad gone, and its file
        // deleted with reason id 2.
        manager.onVastPlaybackError(one, 405);
        // A processing error is reported with code 303, HTTP 0 and the tag's path.
        manager.onVastProcessingError(3, 303, 0, new URL("http://127.0.0.1/tag"), 9, "serve3");
        assertEquals(Arrays.asList("gone 2", "expired 2", "status 1 405 200 /one.mp4", "gone 1", "deleted serve1 2",
                "status 3 303 0 /tag"), recorder.seen);
        assertFalse(file.exists());
        assertEquals(AdState.NO_FILL, manager.getAdState(1));
    }

    @Test
    public void cleanupDeletesExpiredThenConsumedThenOldestUntilUnderPressure() throws Exception {
        newManager(1);
        long now = System.currentTimeMillis();
        for (String name : new String[]{"expired", "consumed", "old", "newer"}) {
            // "expired" is 100 bytes with a 0 ttl, and the others are 200 bytes. The sleeps give
            // distinct save times, so age order is expired, consumed, old, newer.
            cache.saveFile(name, name.equals("expired") ? 0 : 60000, name.equals("expired") ? 100 : 200, name, 5000,
                    new ByteArrayInputStream(new byte[name.equals("expired") ? 100 : 200]));
            Thread.sleep(2);
        }
        cache.markFileAsDisplayed("consumed", 200);
        CacheableVastObject live = ad(1, "/live.mp4", 200, now + 60000);
        cache.saveFile(live.filename, 60000, 200, "live", 5000, new ByteArrayInputStream(new byte[200]));
        // The live ad's file is saved and the ad queued, so cleanup must leave that file alone.
        manager.addVastCacheObject(live);
        Thread.sleep(2);
        // Cached usage is 100 + 4 × 200 = 900 bytes, above the 500-byte mark.
        assertTrue(cache.isOverDiskPressureThreshold());
        recorder.seen.clear();

        // Expected trace: deleting expired gives 800, consumed gives 600, and the oldest, "old",
        // gives 400, which is at or under 500, so it stops. newer and live remain.
        manager.cleanup();
        assertEquals("sweep started", recorder.seen.get(0));
        String sweep = recorder.seen.get(recorder.seen.size() - 1);
        JSONArray report = new JSONArray(sweep.substring("sweep ".length()));
        String[] files = new String[report.length()];
        for (int i = 0; i < files.length; i++) {
            files[i] = report.getJSONObject(i).getString("file_name") + report.getJSONObject(i).getString("priority_status");
            assertEquals(1, report.getJSONObject(i).getInt("deletion_Status"));
        }
        // Each report entry joins file name and priority_status: 1 for the expired file, 3 for the
        // consumed one, 4 for the oldest.
        assertArrayEquals(new String[]{"expired1", "consumed3", "old4"}, files);
        // The listener sees the consumed file's deletion with serve id "consumed" and reason id 1.
        assertTrue(recorder.seen.contains("deleted consumed 1"));
        assertNotNull(cache.getAllAssets().get("200newer"));
        // Asset keys are the size followed by the file name.
        assertNotNull(cache.getAllAssets().get("200" + live.filename));
        assertEquals(400, cache.getCacheUsage());
    }
}
