/*
 * Keeps a two-stage cache of video ads: objects first wait in a queue, then a single background
 * timer downloads files for providers in priority order and moves each object into a live list
 * once its file is on disk. Callers add objects, ask for an ad's state or local file, and report
 * display, close and playback errors. The timer thread runs processing passes, each of which
 * schedules a later cleanup sweep that frees disk space. The two lists, the display timestamp and
 * the pending task are shared between callers and the timer thread. initialize must run before any
 * processing is scheduled.
 */
package com.peltabex.mediation.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.AssetList;
import com.peltabex.android.marketing.internal.cache.CacheResult;
import com.peltabex.android.marketing.internal.cache.DeleteReason;
import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONStringer;

/**
 * Registered as the cache manager's delete listener, so files the cache manager reports as removed
 * drop their live objects.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {

    private static final String TAG = "VastCache - Manager";

    /**
     * Delay in ms between a processing pass and the cleanup sweep that pass schedules.
     */
    private static final long CLEANUP_DELAY = 30000;
    // Max time that processing stays blocked while a video is displaying.
    private static final long MAXIMUM_DISPLAY_LOCK_TIME = 120000; // 2 minutes.

    /**
     * Used when a provider has no entry in mDownloadTimeLimits; the same value is the connect
     * timeout and the limit handed to saveFile.
     */
    public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000; // in ms

    /**
     * Queued files larger than their provider's limit are dropped with status 400 before any
     * download.
     */
    private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000; // in bytes

    /**
     * Delay used by every internal call to queueProcessing.
     */
    public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000; // 2 seconds

    /**
     * getAdState checks in this order: CACHED wins over DOWNLOADING, which wins over QUEUED;
     * NO_FILL means none of the three matched.
     */
    public enum AdState {
        NO_FILL,
        QUEUED,
        DOWNLOADING,
        CACHED,
    }

    /**
     * Application context when built through createInstance; used only for the wifi check.
     */
    @NonNull
    private final Context mContext;
    /**
     * Replaced by setVastCacheConfig; ttl and the per-network counts are read from whichever
     * config is current when they are used.
     */
    @NonNull
    private VastCacheConfig mVastCacheConfig;

    /**
     * Owns the files on disk; this class keeps object lists and asks it for file states, hashes
     * and deletions.
     */
    @NonNull
    private final CacheManager mCacheManager;

    /**
     * Opens the download connections; taken as a constructor argument, so another factory can be
     * supplied.
     */
    @NonNull
    private final ConnectionFactory mConnectionFactory;

    // Keep track of cached objects that have not been loaded into the cache (queued to be downloaded).
    // Both lists are read and changed by callers and the timer thread at once; their iterators
    // walk a snapshot, so removal goes through the list.
    @NonNull
    CopyOnWriteArrayList<CacheableVastObject> queuedVastCacheObjects;

    // Keep track of cached objects that have already been loaded into the cache (available now!)
    @NonNull
    CopyOnWriteArrayList<CacheableVastObject> liveVastCacheObjects;

    /**
     * Read each time processing is queued, to choose between numCacheOnWifi and numCacheOnCell.
     */
    @NonNull
    private final WifiChecker mWifiChecker;

    @NonNull
    private Listener mListener;

    // Provider ids for the preferred list of vast ads to request
    @NonNull
    private int[] mPriorityList;

    /**
     * Set once by initialize; until then addVastCacheObject collects objects but schedules
     * nothing.
     */
    boolean initialized;

    /**
     * Provider id to time limit in ms; missing ids fall back to DEFAULT_DOWNLOAD_TIME_LIMIT.
     */
    @NonNull
    private HashMap<Integer, Integer> mDownloadTimeLimits;

    /**
     * Provider id to max file size in bytes; missing ids fall back to
     * DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT.
     */
    @NonNull
    private HashMap<Integer, Long> mDownloadFileSizeLimits;

    /**
     * A Timer runs its tasks one after another on one thread, so processing passes and cleanup
     * sweeps never run side by side on it.
     */
    @NonNull
    Timer processingDelayTimer;

    // Timestamp of when the current video was displayed so that processing can be blocked while the video is playing.
    private long videoDisplayedTimestamp = -1l;

    /**
     * Null unless setDebugListener was called; it gates the JSON status strings and the cleanup
     * deletion report.
     */
    @Nullable
    private DebugListener mDebugListener;

    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    @NonNull
    Set<AvailabilityListener> mAvailabilityListeners;

    /**
     * Non-null while a processing task is scheduled or running; queueProcessing uses it to keep at
     * most one pending task.
     */
    @Nullable
    TimerTask processingTask;

    /**
     * Set by createInstance; getInstance returns null before that.
     */
    private static VastCacheManager instance;

    /**
     * Beyond field setup, only the delete listener is registered here; disk startup and the first
     * processing pass wait for initialize.
     */
    public VastCacheManager(@NonNull Context context,
                            @NonNull VastCacheConfig vastCacheConfig,
                            @NonNull CacheManager cacheManager,
                            @NonNull ConnectionFactory connectionFactory,
                            @NonNull WifiChecker wifiChecker,
                            @NonNull Listener listener) {

        mContext = context;
        mVastCacheConfig = vastCacheConfig;
        mCacheManager = cacheManager;
        mCacheManager.setAssetDeleteListener(this);
        mConnectionFactory = connectionFactory;
        queuedVastCacheObjects = new CopyOnWriteArrayList<CacheableVastObject>();
        liveVastCacheObjects = new CopyOnWriteArrayList<CacheableVastObject>();
        mWifiChecker = wifiChecker;
        mListener = listener;
        mPriorityList = new int[0];
        initialized = false;
        mDownloadTimeLimits = new HashMap<>();
        mDownloadFileSizeLimits = new HashMap<>();
        // A slow download inside a processing pass delays any cleanup task that falls due on this
        // timer meanwhile.
        processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
        mAvailabilityListeners = new HashSet<>();

    }

    //region Singleton

    /**
     * Call this method before retrieving the instance
     * @param context any context.
     * @param listener listener for debug and callback output from the vast cache manager
     */
    @NonNull
    public static VastCacheManager createInstance(@NonNull Context context, @NonNull Listener listener) {
        // Only the first call builds the manager; later calls return it and ignore their
        // arguments.
        if (instance == null) {
            // The same config object gives the cache manager its size and becomes
            // mVastCacheConfig.
            VastCacheConfig vastCacheConfig = new VastCacheConfig();
            instance = new VastCacheManager(
                    context.getApplicationContext(),
                    vastCacheConfig,
                    new CacheManager(
                            context.getExternalCacheDir(),
                            new CacheManifest(),
                            new CacheManager.TimeProvider(),
                            vastCacheConfig.cacheSizeBytes,
                            listener),
                    new ConnectionFactory(),
                    new WifiChecker(),
                    listener);
        }

        return instance;
    }

    @Nullable
    public static VastCacheManager getInstance() {

        return instance;
    }
    //endregion

    @NonNull
    public CacheManager.FileState debugGetFileState(@NonNull String fileId) {
        // Looks up by id alone, unlike the filename and size pair used elsewhere in this class.
        return mCacheManager.getFileState(fileId);
    }

    public void setDebugListener(DebugListener debugListener) {
        mDebugListener = debugListener;
        // The cache manager gets the same listener, so its debug callbacks and this class's JSON
        // reports reach one receiver.
        mCacheManager.setDebugListener(debugListener);
    }

    public void setProviderDownloadTimeLimit(int providerId, int timeLimit) {
        mDownloadTimeLimits.put(providerId, timeLimit);
    }

    public long getProviderDownloadTimeLimit(int providerId) {
        // Stored as Integer but returned as long: an entry of 15000 gives 15000, no entry gives
        // 30000.
        Integer downloadLimit = mDownloadTimeLimits.get(providerId);
        return (downloadLimit != null) ? downloadLimit : DEFAULT_DOWNLOAD_TIME_LIMIT;
    }

    public void setProviderMaxFileSize(int providerId, long maxFileSize) {
        mDownloadFileSizeLimits.put(providerId, maxFileSize);
    }

    public long getProviderMaxFileSize(int providerId) {
        Long thresh = mDownloadFileSizeLimits.get(providerId);
        return thresh != null ? thresh : DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
    }

    public void addAvailabilityListener(AvailabilityListener listener) {
        mAvailabilityListeners.add(listener);
    }

    public Uri getLocalUri(@NonNull CacheableVastObject currentVastCacheObject) {
        // Resolves by filename and fileSize, the same pair used to look up file states.
        return mCacheManager.getLocalUri(currentVastCacheObject.filename, currentVastCacheObject.fileSize);
    }

    public void setVastCacheConfig(@NonNull VastCacheConfig vastCacheConfig) {
        mVastCacheConfig = vastCacheConfig;
        mCacheManager.setMaxCacheSize(vastCacheConfig.cacheSizeBytes);

        // The threshold is a fraction of the cache size, truncated to whole bytes: 100,000,000
        // bytes at 0.8 gives 80,000,000. cleanup deletes beyond expired files only while the cache
        // manager reports being over it.
        mCacheManager.setDiskPressureThreshold((long) (vastCacheConfig.cacheSizeBytes * vastCacheConfig.highDiskPressureThreshold));
    }

    public void initialize() {

        // Repeated calls do nothing, so startup runs once.
        if (!initialized) {
            FuseLog.d(TAG, "VastCacheManager initialized");
            mCacheManager.startup();
            initialized = true;

            // Objects added before initialization are picked up by this first pass.
            queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
        }
    }

    public void setPriorityList(@NonNull int[] priorityList) {
        mPriorityList = priorityList;
    }

    public void addVastCacheObject(CacheableVastObject vastTag) {

        if (vastTag != null) {

            // contains relies on CacheableVastObject equality, so an equal object already queued
            // or live is discarded, though a processing request is still made below.
            if (!queuedVastCacheObjects.contains(vastTag) && !liveVastCacheObjects.contains(vastTag)) {
                boolean fileAlreadyCached = false;

                // The file may already be on disk from an earlier object with the same filename
                // and size.
                CacheManager.FileState fileState = mCacheManager.getFileState(vastTag.filename, vastTag.fileSize);
                switch (fileState) {
                    case Cached:
                    case Consumed:
                    case Expired:
                    case Downloading: // If it's downloading, say it's downloaded.  This may not be the best.
                        // updateFile refreshes the entry with the current ttl and this object's
                        // serveId; the report uses its timestamp and duration plus the object's
                        // head request status.
                        CacheResult cacheResult = mCacheManager.updateFile(vastTag.filename, vastTag.fileSize, mVastCacheConfig.ttl, vastTag.serveId);
                        reportStatusUpdate(vastTag, CacheManager.FILE_ALREADY_CACHED, cacheResult.downloadTimestamp,
                                cacheResult.downloadDuration, vastTag.headRequestStatusCode);

                        fileAlreadyCached = true;
                        break;

                }
                if (fileAlreadyCached) {
                    // Objects whose file already exists skip the queue and are announced at once.
                    liveVastCacheObjects.add(vastTag);
                    // notify that an ad was found
                    notifyAdAvailableForProvider(vastTag.providerId);
                } else {
                    queuedVastCacheObjects.add(vastTag);
                }

                FuseLog.v(TAG, "Got cache object: " + vastTag + ", file already cached: " + fileAlreadyCached);
            } else {
                FuseLog.d(TAG, "Got vast tag but it is sameish enough to a known tag that it counts as a duplicate.  This tag will be discarded");
            }

            // Both new and duplicate objects ask for processing, but queueProcessing drops the
            // request while a task is pending.
            if (initialized) {
                queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
            }
        } else {
            FuseLog.e(TAG, "Got null cache object");
        }
    }

    @NonNull
    public AdState getAdState(int providerId) {

        // Get cached ads
        CacheableVastObject cachedAd = getCachedAd(providerId);

        // Each lookup walks the lists afresh, so the answer reflects file states at the moment of
        // the call.
        if (cachedAd != null)
            return AdState.CACHED;

        // Since no cached ads... get downloading ads
        CacheableVastObject downloadingAd = getLoadingAd(providerId);

        if (downloadingAd != null)
            return AdState.DOWNLOADING;

        // Since no cached or downloading ads... get queued ads
        CacheableVastObject queuedAd = getNextQueuedAd(providerId);

        if (queuedAd != null)
            return AdState.QUEUED;

        // If there were no matching queued, downloading, OR cached ads... we have no fill!
        return AdState.NO_FILL;
    }

    // Returns first concrete video ad loaded into cache for given provider, or null if nothing is cached for this provider.
    @Nullable
    public CacheableVastObject getCachedAd(int providerId) {

        // Only live objects are considered, and the first match in list order wins.
        for (CacheableVastObject vastCacheObject : liveVastCacheObjects) {

            if (vastCacheObject.providerId == providerId) {
                CacheManager.FileState fileState = mCacheManager.getFileState(vastCacheObject.filename, vastCacheObject.fileSize);

                // Expired and Consumed files still count as cached here; only their state in the
                // cache manager decides.
                if (fileState == CacheManager.FileState.Cached ||
                        fileState == CacheManager.FileState.Expired ||
                        fileState == CacheManager.FileState.Consumed) {
                    return vastCacheObject;
                }
            }
        }
        return null;
    }

    // Returns first concrete video ad currently downloading for given provider, or null if nothing is downloading for this provider.
    @Nullable
    CacheableVastObject getLoadingAd(int providerId) {

        for (CacheableVastObject vastCacheObject : liveVastCacheObjects) {

            if (vastCacheObject.providerId == providerId) {

                CacheManager.FileState fileState = mCacheManager.getFileState(vastCacheObject.filename, vastCacheObject.fileSize);
                // A live object can be Downloading when addVastCacheObject found its file in that
                // state.
                if (fileState == CacheManager.FileState.Downloading) {
                    return vastCacheObject;
                }
            }
        }
        return null;
    }

    @Nullable
    private CacheableVastObject getNextQueuedAd(int providerId) {

        for (CacheableVastObject vastCacheObject : queuedVastCacheObjects) {

            // Queued objects are returned without checking any file state.
            if (vastCacheObject != null && vastCacheObject.providerId == providerId) {
                return vastCacheObject;
            }
        }
        return null;
    }

    public void queueProcessing(final long delay, final boolean isWifi) {


        // While a task is pending, later calls are ignored along with their delay and isWifi
        // values, so the network type is the one seen by the first call.
        if (processingTask == null) {

            processingTask = new TimerTask() {
                @Override
                public void run() {
                    int numAdsToLoad;
                    // Example: numCacheOnWifi 3 and numCacheOnCell 1 let a wifi-queued pass stop
                    // after three providers have a ready ad, a cellular one after one.
                    if (isWifi) {
                        numAdsToLoad = mVastCacheConfig.numCacheOnWifi;
                    } else {
                        numAdsToLoad = mVastCacheConfig.numCacheOnCell;
                    }

                    VastCacheManager.this.process(numAdsToLoad);

                    // Cleared only after process returns, so requests made during the pass are
                    // also dropped.
                    VastCacheManager.this.processingTask = null;
                }
            };

            processingDelayTimer.schedule(processingTask, delay);
            FuseLog.v(TAG, "Processing queued in " + delay + "ms");
        }
    }

    /**
     * synchronized together with processForProvider and cleanup, so a pass never overlaps a
     * cleanup even when called from outside the timer.
     */
    synchronized void process(int numAdsToLoad) {

        // The lock lasts at most MAXIMUM_DISPLAY_LOCK_TIME: a video shown 45,000 ms ago blocks the
        // pass, one shown 130,000 ms ago does not. A blocked pass returns without scheduling
        // cleanup; onAdClosed queues the next pass.
        if (videoDisplayedTimestamp > 0) {

            long adDisplayedDuration = System.currentTimeMillis() - videoDisplayedTimestamp;

            if (adDisplayedDuration < MAXIMUM_DISPLAY_LOCK_TIME) {
                FuseLog.i(TAG, "A video is currently displaying (for " + adDisplayedDuration + "ms) blocking processing until finished");
                return;
            }
        }

        // Expired objects leave both lists first, so they are neither counted as ready nor
        // downloaded.
        checkAdsForExpiry();

        int numAdsReady = 0;

        // Index i travels with the provider so space freeing may only take live files from this
        // position onward.
        for (int i = 0; i < mPriorityList.length; i++) {
            int thePriorityProviderId = mPriorityList[i];
            CacheableVastObject processAd = processForProvider(thePriorityProviderId, i);

            if (processAd != null) {
                numAdsReady ++;
            }

            // Counts providers with a ready ad, cached earlier or downloaded now. Example:
            // numAdsToLoad 2 and priority [7, 3, 9] with 7 and 9 ready stops after 9. The check
            // follows processing, so in a non-empty list the first provider is handled.
            if (numAdsReady == numAdsToLoad) {
                break;
            }
        }

        // Even if there is nothing to do, we should do cleanup
        scheduleCleanup(CLEANUP_DELAY);
    }

    public void checkAdsForExpiry() {
        checkAdsForExpiry(System.currentTimeMillis());
    }

    /**
     * An object expires when its expiryTime is strictly before currentTime; one expiring exactly
     * now stays.
     */
    private void checkAdsForExpiry(long currentTime) {
        Iterator<CacheableVastObject> liveIterator = liveVastCacheObjects.iterator();
        while (liveIterator.hasNext()) {
            CacheableVastObject co = liveIterator.next();
            if (co != null && co.expiryTime < currentTime) {
                // Listeners hear of the object before it leaves the list.
                reportExpiredAd(co);

                liveVastCacheObjects.remove(co);
            }
        }
        // Queued objects are dropped on expiry too, though their files were never downloaded.
        Iterator<CacheableVastObject> queuedIterator = queuedVastCacheObjects.iterator();
        while (queuedIterator.hasNext()) {
            CacheableVastObject co = queuedIterator.next();
            if (co != null && co.expiryTime < currentTime) {
                reportExpiredAd(co);

                queuedVastCacheObjects.remove(co);
            }
        }
    }

    private void reportExpiredAd(@NonNull CacheableVastObject co) {
        // Availability listeners hear first; then the main listener gets the provider, serve id,
        // expiry time and ttl.
        reportAdNoLongerAvailable(co);
        mListener.onVastContentExpired(co.providerId, co.serveId, co.expiryTime, co.ttl);
    }

    private void reportAdNoLongerAvailable(@NonNull CacheableVastObject co) {
        // Reached on expiry and on asset deletion.
        for (AvailabilityListener listener : mAvailabilityListeners) {
            listener.onVastContentNoLongerAvailable(co);
        }
    }

    @Nullable
    synchronized CacheableVastObject processForProvider(int providerId, int positionInPriorityList) {
        CacheableVastObject alreadyLoadedAd = getCachedAd(providerId);

        if (alreadyLoadedAd == null) {
            Iterator<CacheableVastObject> vastIterator = queuedVastCacheObjects.iterator();
            while (vastIterator.hasNext()) {
                CacheableVastObject vastCacheObject = vastIterator.next();
                if (vastCacheObject != null && vastCacheObject.providerId == providerId) {
                    // An oversized object is reported with 400 and removed for good; the loop
                    // moves on to the provider's next queued object.
                    if ( vastCacheObject.fileSize > getProviderMaxFileSize( providerId ) ) {
                        FuseLog.d( TAG,"Wanted to download video, but file size is larger than max allowed file size for provider: " +
                            getProviderMaxFileSize( providerId ) + ", " + vastCacheObject.toString());
                        reportStatusUpdate( vastCacheObject, 400, null, 0, -1 );
                        queuedVastCacheObjects.remove(vastCacheObject);
                        continue;
                    }

                    long availableDiskSpace = mCacheManager.getAvailableDiskSpace();
                    // Only the shortfall is asked for: a 25,000,000-byte file with 10,000,000
                    // bytes free needs 15,000,000; with 40,000,000 free the result clamps to 0 and
                    // nothing is freed.
                    long spaceRequired = Math.max(0, vastCacheObject.fileSize - availableDiskSpace);

                    if (spaceRequired > 0 ) {
                        // positionInPriorityList restricts which providers' live files may be
                        // taken, to those at this position or later in mPriorityList.
                        boolean enoughSpaceCleared = tryToFreeDiskSpace(spaceRequired, positionInPriorityList);
                        if (!enoughSpaceCleared) {
                            FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + vastCacheObject.toString());
                            reportStatusUpdate(vastCacheObject, 1002, null, 0, -1);
                            // Unlike the size check, the object stays queued after reporting 1002
                            // and is tried again on a later pass.
                            continue;
                        }
                    }

                    // Removed before downloading; a failed download does not put it back, so it
                    // leaves both lists.
                    queuedVastCacheObjects.remove(vastCacheObject);
                    boolean wasDownloaded = downloadAd(vastCacheObject);
                    if (wasDownloaded) {
                        liveVastCacheObjects.add(vastCacheObject);

                        notifyAdAvailableForProvider(vastCacheObject.providerId);

                        // Other queued objects with the same file become live with this one
                        // instead of downloading it again.
                        moveMatchingAdsToLiveQueue(vastCacheObject);

                        alreadyLoadedAd = vastCacheObject;

                        // At most one new download per provider per pass.
                        break;
                    }
                }
            }
        }

        return alreadyLoadedAd;
    }

    private void moveMatchingAdsToLiveQueue(@NonNull CacheableVastObject vastCacheObject) {
        // The iterator walks a snapshot, so removing matches inside the loop does not disturb it.
        Iterator<CacheableVastObject> vastIterator = queuedVastCacheObjects.iterator();
        while (vastIterator.hasNext()) {
            CacheableVastObject queuedCacheObject = vastIterator.next();
            if (vastCacheObject.isSameFile(queuedCacheObject)) {
                liveVastCacheObjects.add(queuedCacheObject);

                notifyAdAvailableForProvider(queuedCacheObject.providerId);

                queuedVastCacheObjects.remove(queuedCacheObject);
            }
        }
    }

    private void notifyAdAvailableForProvider(int providerId) {
        for (AvailabilityListener listener : mAvailabilityListeners) {
            listener.onVastVideoLoaded(providerId);
        }
    }

    /*package*/ boolean downloadAd(@NonNull CacheableVastObject vastCacheObject) {
        CacheResult cacheResult = null;
        int httpStatusCode = -1;
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            connection = mConnectionFactory.openConnection(vastCacheObject.videoUrl);
            // Redirects are followed; the provider time limit bounds connecting here and is also
            // passed to saveFile.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout((int) getProviderDownloadTimeLimit(vastCacheObject.providerId));
            connection.connect();
            // Kept so non-200 codes reach the status report; it stays -1 if an IOException comes
            // before any response.
            httpStatusCode = connection.getResponseCode();
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                cacheResult = mCacheManager.saveFile(vastCacheObject.filename, mVastCacheConfig.ttl, vastCacheObject.fileSize,
                        vastCacheObject.serveId, getProviderDownloadTimeLimit(vastCacheObject.providerId),
                        connection.getInputStream());
                FuseLog.v(TAG, "File cached: " + vastCacheObject);

                success = true;
            } else {
                FuseLog.w(TAG, "Could not download file: " + vastCacheObject + " got response code: " + httpStatusCode);
            }
        } catch (IOException e) {
            FuseLog.w(TAG, "Could not download file " + vastCacheObject, e);
        } finally {
            // Runs on every path, including after an exception.
            if (connection != null) connection.disconnect();
        }

        // A null result means no 200 response or an IOException; the report then carries error
        // code 401, no timestamp, zero duration and the object's size.
        if (cacheResult == null) {
            // TODO: unsure what the error code should be when exception thrown
            cacheResult = new CacheResult(null, 0, vastCacheObject.fileSize, 401);
        }

        // Each attempt that returns normally or hits an IOException is reported here once.
        reportStatusUpdate(vastCacheObject, cacheResult.errorCode, cacheResult.downloadTimestamp,
                cacheResult.downloadDuration, httpStatusCode);

        return success;
    }

    private void reportStatusUpdate(@NonNull CacheableVastObject vastCacheObject, int errorCode,
                                    @Nullable Long downloadTimestamp, long downloadDuration, int httpStatusCode) {
        // Host and path come from the object's video URL.
        reportStatusUpdate( vastCacheObject.providerId, downloadTimestamp,
                downloadDuration, vastCacheObject.fileSize, errorCode, httpStatusCode,
                vastCacheObject.videoUrl.getHost(), vastCacheObject.videoUrl.getPath(),
                vastCacheObject.campaignId, vastCacheObject.serveId );
    }

    private void reportStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration,
                                    long fileSize, int errorCode, int httpStatusCode, @NonNull String host,
                                    @NonNull String path, @Nullable Integer campaignId,
                                    @NonNull String serveId) {

        // The main listener is called for every report; the JSON below is built only when a debug
        // listener is set.
        mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, fileSize, errorCode,
                httpStatusCode, host, path, campaignId, serveId);

        if (mDebugListener != null) {
            // If building the JSON throws, the debug listener still receives "{}".
            String jsonStatus = "{}";

            try {
                JSONStringer jsonStringer = new JSONStringer();
                jsonStringer
                        .object()
                        .key("providerId").value(providerId)
                        .key("downloadTimestamp").value(downloadTimestamp)
                        .key("downloadDuration").value(downloadDuration)
                        .key("fileSize").value(fileSize)
                        .key("errorCode").value(errorCode)
                        .key("httpStatusCode").value(httpStatusCode)
                        .key("host").value(host)
                        .key("path").value(path)
                        .key("campaignId").value(campaignId)
                        .key("serveId").value(serveId)
                        .endObject();

                jsonStatus = jsonStringer.toString();
            } catch (Exception e) {
                FuseLog.d(TAG, "JSONStringer threw exception: " + e.getMessage());
            }

            mDebugListener.onVastStatusReported(jsonStatus);
        }
    }

    private Set<String> getKnownAssetHashes() {
        // Hashes of every object in either list, computed by the cache manager from filename and
        // size, used as the filter when choosing assets to delete.
        HashSet<String> assetHashes = new HashSet<String>();
        for (CacheableVastObject vastCacheObject : liveVastCacheObjects) {
            if (vastCacheObject != null) {
                assetHashes.add(mCacheManager.generateHash(vastCacheObject.filename, vastCacheObject.fileSize));
            }
        }

        for (CacheableVastObject vastCacheObject : queuedVastCacheObjects) {
            if (vastCacheObject != null) {
                assetHashes.add(mCacheManager.generateHash(vastCacheObject.filename, vastCacheObject.fileSize));
            }
        }

        return assetHashes;
    }

    /**
     * Tries to free 'requiredDiskSpace' bytes on disk.
     * @param priorityLimit Only cached ads at priority positions at or after this index may be cleared.
     */
    boolean tryToFreeDiskSpace(long requiredDiskSpace, int priorityLimit) {

        // Using Set here to ensure we don't delete the same asset twice
        Set<Asset> assetsToDelete = getAssetsToDelete(requiredDiskSpace, priorityLimit);

        // All-or-nothing: a null plan means the target could not be reached and nothing is
        // deleted.
        boolean freed = assetsToDelete != null;

        if (freed) {

            for (Asset asset : assetsToDelete) {
                // Every deletion here is tagged as disk pressure.
                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
            }
        }
        return freed;
    }


    @Override
    public void onAssetDeleted(Asset asset) {
        // An asset matches a live object when filename and size are both equal; queued objects are
        // left alone.
        Iterator<CacheableVastObject> vastIterator = liveVastCacheObjects.iterator();
        while (vastIterator.hasNext()) {
            CacheableVastObject vastCacheObject = vastIterator.next();
            if (vastCacheObject != null && vastCacheObject.filename.equals(asset.file) && vastCacheObject.fileSize == asset.fileSize) {
                reportAdNoLongerAvailable(vastCacheObject);

                liveVastCacheObjects.remove(vastCacheObject);
            }
        }
    }

    @Nullable
    private Set<Asset> getAssetsToDelete(long requiredDiskSpace, int priorityLimit) {

        // Four stages add candidates until the running total is strictly greater than
        // requiredDiskSpace. Example: needing 15,000,000 with files of 8,000,000 and 7,000,000
        // reaches exactly 15,000,000, so a third file is still added.
        long totalFreed = 0;
        HashSet<Asset> assetsToDelete = new HashSet<Asset>();

        // Kept unfiltered for the last stage, which looks up the files of live objects.
        AssetList allAssets = mCacheManager.getAllAssets();
        // Filtered against the hashes of queued and live objects; the first three stages draw only
        // from this list.
        AssetList assetsNotInUse = allAssets.filter(getKnownAssetHashes());

        // Try to delete expired assets first
        AssetList expiredAssetsNotInUse = assetsNotInUse.onlyExpired(mCacheManager.getCurrentTime());
        for (Asset asset : expiredAssetsNotInUse.values()) {
            // Expired files count only if they may go before being consumed or already are
            // consumed.
            if (asset.mayDeleteBeforeConsumed() || asset.isConsumed()) {
                totalFreed += asset.fileSize;
                assetsToDelete.add(asset);

                if (totalFreed > requiredDiskSpace)
                    return assetsToDelete;
            }
        }

        // Try consumed no longer needed assets next
        AssetList consumedAssetsNotInUse = assetsNotInUse.onlyConsumed();

        for (Asset asset : consumedAssetsNotInUse.values()) {
            // Assets already chosen are skipped so no size is counted twice.
            if (assetsToDelete.contains(asset)) {
                continue;
            }

            totalFreed += asset.fileSize;
            assetsToDelete.add(asset);

            if (totalFreed > requiredDiskSpace)
                return assetsToDelete;
        }

        // The third stage takes any remaining filtered asset, whatever its state.
        List<Asset> assetsInOrderOfExpiry = assetsNotInUse.sort();

        // Delete in order of earliest expiry
        for (Asset asset : assetsInOrderOfExpiry) {

            if (assetsToDelete.contains(asset)) {
                continue;
            }

            totalFreed += asset.fileSize;
            assetsToDelete.add(asset);

            if (totalFreed > requiredDiskSpace)
                return assetsToDelete;
        }

        // Try to clear anything at or below the given priority limit
        for (int i = mPriorityList.length - 1; i >= priorityLimit; i--) {
            // Walks providers from the last priority position back to priorityLimit inclusive, so
            // lower-priority providers lose files first: list [7, 3, 9] with limit 1 checks 9,
            // then 3.
            int providerId = mPriorityList[i];
            // Each of the provider's cached ads once; an asset shared by two ads counts once.
            for (CacheableVastObject vastCacheObject : liveVastCacheObjects) {
                if (vastCacheObject == null || vastCacheObject.providerId != providerId)
                    continue;

                // Looked up by the same hash used for the known set; a live object with no asset
                // is skipped, and Set.add returning false skips an asset shared by two ads.
                Asset assetToDelete = allAssets.get(mCacheManager.generateHash(vastCacheObject.filename, vastCacheObject.fileSize));
                if (assetToDelete != null && assetsToDelete.add(assetToDelete)) {
                    totalFreed += assetToDelete.fileSize;
                    if (totalFreed > requiredDiskSpace)
                        return assetsToDelete;
                }
            }
        }

        // Null tells tryToFreeDiskSpace to delete nothing.
        return null;
    }

    /**
     * Runs on the timer CLEANUP_DELAY after each processing pass, in three passes against the
     * known hashes captured at the start.
     */
    synchronized void cleanup() {

        FuseLog.i(TAG, "Cleaning up expired files");

        long freedSpace = 0;

        // Read once, so a debug listener set mid-sweep is ignored until the next sweep.
        boolean debug = mDebugListener != null;

        DebugDeletionReport deletionReport = null;

        if (debug) {
            deletionReport = new DebugDeletionReport();
            mDebugListener.onVastCacheSweepStarted();
        }
        // Captured once; objects added during the sweep are not in this set.
        Set<String> knownAssetHashes = getKnownAssetHashes();

        // The first pass deletes every expired filtered asset, whatever the disk usage.
        List<Asset> expiredAssetsNotInUse = mCacheManager.getAllAssets().filter(knownAssetHashes).onlyExpired(mCacheManager.getCurrentTime()).sort();
        for (Asset asset : expiredAssetsNotInUse) {
            freedSpace += asset.fileSize;

            if (debug)
                deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());

            mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
        }

        // Then consumed assets, until the cache is no longer over the disk pressure threshold
        if (mCacheManager.isOverDiskPressureThreshold()) {
            // The asset list is fetched again after the first pass's deletions.
            AssetList consumedAssetsNotInUse = mCacheManager.getAllAssets().filter(knownAssetHashes).onlyConsumed();

            for (Asset asset : consumedAssetsNotInUse.values()) {
                freedSpace += asset.fileSize;

                if (debug)
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());

                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);

                // Checked after each deletion, so this pass stops as soon as the cache manager no
                // longer reports being over the threshold.
                if (!mCacheManager.isOverDiskPressureThreshold())
                    break;
            }
        }

        // The last pass takes filtered assets in sort order regardless of expiry or consumption,
        // again only while over the threshold.
        if (mCacheManager.isOverDiskPressureThreshold()) {
            List<Asset> unknownAssetsInOrderOfExpiry = mCacheManager.getAllAssets().filter(knownAssetHashes).sort();

            for (Asset asset : unknownAssetsInOrderOfExpiry) {
                freedSpace += asset.fileSize;

                if (debug)
                    deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());

                mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);

                if (!mCacheManager.isOverDiskPressureThreshold())
                    break;
            }
        }

        // The report holds one entry per asset deleted in any of the three passes.
        if (debug)
            mDebugListener.onVastCacheSweepFinished(deletionReport.toString());

        // freedSpace sums the sizes of deleted assets for this log only.
        FuseLog.d(TAG, "Cleaned up expired files: " + freedSpace + "b freed");
    }

    public void scheduleCleanup(long delay) {
        // Each call schedules its own task; repeated calls are not merged.
        TimerTask cleanupTask = new TimerTask() {
            @Override
            public void run() {
                cleanup();
            }
        };

        processingDelayTimer.schedule(cleanupTask, delay);
    }

    public void onVastProcessingError(int providerId, int vastError, int httpStatusCode, URL url,
                                      @Nullable Integer campaignId, String serveId) {
        // A null URL is reported with empty host and path.
        String host = "";
        String path = "";

        if (url != null) {
            host = url.getHost();
            path = url.getPath();
        }

        // No download took place, so the timestamp is null and duration and size are 0.
        reportStatusUpdate(providerId, null, 0, 0, vastError, httpStatusCode, host, path, campaignId, serveId);
    }

    public void onAdDisplayed(@NonNull CacheableVastObject vastObject) {
        FuseLog.i(TAG, "Marking vast object as displayed: " + vastObject);

        // This and the timestamp below start the display lock that process checks.
        mCacheManager.markFileAsDisplayed(vastObject.filename, vastObject.fileSize);
        videoDisplayedTimestamp = System.currentTimeMillis();
    }

    public void onVastPlaybackError(@NonNull CacheableVastObject vastObject, int errorCode) {
        // TODO: calculate more accurate httpStatusCode
        reportStatusUpdate(vastObject, errorCode, null, 0, HttpURLConnection.HTTP_OK);

        // Deleted with reason FAILURE; if the cache manager reports the deletion, onAssetDeleted
        // removes the matching live object.
        mCacheManager.deleteFile(vastObject.filename, vastObject.fileSize, DeleteReason.FAILURE);
    }

    public void onAdClosed(@NonNull CacheableVastObject vastObject) {
        // Once removed, getCachedAd no longer returns this object, so the pass queued below may
        // download a replacement for its provider.
        liveVastCacheObjects.remove(vastObject);

        // -1 ends the display lock.
        videoDisplayedTimestamp = -1l;

        queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
    }

    /**
     * Main listener, also handed to the cache manager in createInstance.
     */
    public interface Listener extends CacheManager.Listener {

        /**
         * Sent from checkAdsForExpiry for each expired object in either list.
         */
        void onVastContentExpired(int providerId, @NonNull String serveId, long expiryTime, long ttl);

        /**
         * Covers all vast caching outcomes
         */
        void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration,
                            float fileSize, int errorCode, int httpStatusCode, @NonNull String host,
                            @NonNull String path, @Nullable Integer campaignId, @Nullable String serveId);
    }

    /**
     * Set through setDebugListener, which hands it to the cache manager too.
     */
    public interface DebugListener extends CacheManager.DebugListener {
        void onVastStatusReported(@NonNull String jsonStatus);
    }

    /**
     * onVastVideoLoaded fires when an object becomes live; onVastContentNoLongerAvailable when one
     * expires or its live file is deleted.
     */
    public interface AvailabilityListener {
        void onVastVideoLoaded(int providerId);
        void onVastContentNoLongerAvailable(@NonNull CacheableVastObject co);
    }

    public static class ConnectionFactory {
        public HttpURLConnection openConnection(@NonNull URL url) throws IOException {
            // The cast requires a URL whose connection is an HttpURLConnection, such as http or
            // https.
            return (HttpURLConnection) url.openConnection();
        }
    }

    public static class WifiChecker {
        public boolean isConnectedToWifi(@NonNull Context context) {
            // Ends true only when an active network is connected and its type is wifi; a
            // SecurityException or any other case gives false.
            boolean connected = true;

            try {
                ConnectivityManager conMgr =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = conMgr.getActiveNetworkInfo();
                if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
                    connected = false;
                }
            } catch (SecurityException e) {
                // Thrown without permission to read the network state; default to not connected
                FuseLog.w(TAG, "Could not determine if connected to wifi", e);
                connected = false;
            }

            return connected;
        }
    }

}
