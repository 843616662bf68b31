/*
 * Keeps downloaded files in a cache directory, tracked by an in-memory AssetList that is saved as
 * a JSON manifest after every change. The constructor creates the directory and loads the
 * manifest, and startup() must come after it to delete files the manifest does not list. saveFile
 * streams data into a file named by generateHash and records an Asset; updateFile refreshes a
 * known asset; deleteAsset removes the file, notifies both listeners and re-saves.
 * currentlyDownloadingIds is shared by saveFile, getFileState and deleteAsset, so an in-progress
 * download reports Downloading and cannot be deleted.
 */
package com.peltabex.mediation.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.AssetList;
import com.peltabex.android.marketing.internal.cache.CacheResult;
import com.peltabex.android.marketing.internal.cache.DeleteReason;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Class which managers and manipulates the
 * downloading, serving, and deleting of assets in the cache
 */
public class CacheManager {
    private final static String TAG = "Cache - CacheManager";

    /**
     * Subdirectory created under the directory given to the constructor; the manifest file lives
     * inside it next to the assets.
     */
    static final String CACHE_DIRECTORY = "fuseCache";
    static final String MANIFEST_FILE = "manifest.json";

    /**
     * Status placed in the CacheResult from updateFile when the asset is already known; saveFile
     * uses 0 on success.
     */
    public static final int FILE_ALREADY_CACHED = 1001;
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;

    /**
     * Keyed by the id from generateHash. loadSavedManifest replaces it on every path that returns
     * normally, so it is set once the constructor returns.
     */
    AssetList knownAssets;
    @NonNull
    CacheManifest mManifest;
    @NonNull
    private final TimeProvider mTime;


    // This is used to limit the total amount of data used up by the cached assets
    private long mMaxCacheSize;
    /**
     * Defaults to 0, so until it is set any non-empty cache counts as over the threshold.
     */
    private long diskPressureThreshold;


    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public void setMaxCacheSize(final long maxCacheSize) {
        this.mMaxCacheSize = maxCacheSize;
    }

    // Used for vast cache sweep debug logging
    private DebugListener mDebugListener;

    public void setDebugListener(final DebugListener listener) {
        mDebugListener = listener;
    }

    /**
     * Returns null when no asset with this url and size is recorded.
     */
    @Nullable
    public Long getDownloadTimestamp(final String url, final int filesize) {
        final String fileId = generateHash(url, filesize);
        final Asset asset = knownAssets.get(fileId);
        return asset != null ? asset.downloadTimestamp : null;
    }

    public void setDiskPressureThreshold(long diskPressureThreshold) {
        this.diskPressureThreshold = diskPressureThreshold;
    }

    public long getDiskPressureThreshold() {
        return diskPressureThreshold;
    }

    /**
     * Strictly greater: usage equal to the threshold is not over it.
     */
    public boolean isOverDiskPressureThreshold() {
        return getCacheUsage() > getDiskPressureThreshold();
    }

    /**
     * Returns all of the assets tracked by the manager
     */
    public AssetList getAllAssets() {
        return knownAssets.clone(); //avoid concurrent modification issues by returning a copy of the set
    }

    /**
     * Returns the results of the TimeProvider's currentTime function
     * @return the current time in milleseconds from the unix epoch
     */
    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    public void setAssetDeleteListener(@Nullable final AssetDeleteListener listener) {
        mAssetDeleteListener = listener;
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();

        void onVastCacheSweepFinished(@NonNull final String results);
    }


    // File ids which are currently downloading
    @NonNull
    Set<String> currentlyDownloadingIds;

    // Related to the automatic cache cleanup
    @Nullable
    private Timer cleanupTimer;
    @Nullable
    private final File mCacheDir;

    /**
     * The ids are fixed per state and do not follow declaration order.
     */
    public enum FileState {
        Unknown(-1),
        Downloading(5),
        Cached(4),
        Invalid(2),
        Expired(1),
        Consumed(3) ;

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }

    /**
     * The url and size must belong to a recorded asset; check getFileState before calling.
     */
    public Uri getLocalUri(@NonNull final String file, final int filesize) {
        final String fileId = generateHash(file, filesize);
        final Asset asset = knownAssets.get(fileId);
        final File f = asset.toFile(mCacheDir);
        return Uri.fromFile(f);
    }

    @Nullable
    private AssetDeleteListener mAssetDeleteListener;
    private AssetList allAssets;
    @NonNull
    private final Listener mListener;

    public interface Listener {
        void onFileDeleted(@NonNull final String serveID, final float currentCache, final float maxCache,
                           final float fileSize, final long cacheDeletionTime, final long downloadCompleteTime,
                           final long timeToConsume, final boolean viewed, final int reasonId);
    }

    public interface AssetDeleteListener {
        void onAssetDeleted(Asset asset);
    }

    /**
     * The cache directory is assigned before loadSavedManifest because loading reads the manifest
     * from it.
     */
    public CacheManager(@NonNull final File directory, @NonNull final CacheManifest manifest, @NonNull final TimeProvider time, long maxCacheSizeBytes, final Listener listener) {
        this.mCacheDir = setupCacheDirectory(new File(directory, CACHE_DIRECTORY));
        mManifest = manifest;
        mTime = time;
        mMaxCacheSize = maxCacheSizeBytes;
        currentlyDownloadingIds = new HashSet<>();
        mListener = listener;
        loadSavedManifest();
    }

    /**
     * Kept out of the constructor; the purge compares against knownAssets, so it only works after
     * the manifest has been loaded.
     */
    public void startup() {
        purgeUnknownFiles();
    }

    public long getCacheUsage() {
        return knownAssets.getDiskUsage();
    }

    public long getAvailableDiskSpace() {
        // Becomes negative when usage is over the maximum, e.g. 120 used of 100 gives -20.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Attempts to create the Cache Directory where assets will be saved
     */
    @Nullable
    static File setupCacheDirectory(final File dir) {
        // A plain file at the directory path would make mkdirs fail, so it is removed first.
        if (dir.isFile()) {
            boolean deleted = dir.delete();
            if (!deleted) {
                FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
            }
        }
        dir.mkdirs();
        // Readable by the owner only.
        dir.setReadable(true, true);
        // On failure the cache directory is null; getUnknownFiles then treats the cache as empty.
        if (!dir.isDirectory()) {
            FuseLog.e(TAG, "Cache directory could not be created");
            return null;
        }
        return dir;
    }

    /**
     * Attempts to load the previously saved manifest from disk.
     */
    public void loadSavedManifest() {
        // A missing or unreadable manifest gives an empty asset list, so the cache starts empty
        // instead of failing.
        final File file = new File(mCacheDir, MANIFEST_FILE);
        InputStream input = null;
        try {
            if (!file.exists()) {
                knownAssets = new AssetList();
                FuseLog.d(TAG, "No stored manifest");
                return;
            }
            input = new FileInputStream(file);
            knownAssets = mManifest.deserializeManifest(input);
            FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
            FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());
        } catch (IOException e) {
            FuseLog.d(TAG, "Error occured trying to load manifest");
            knownAssets = new AssetList();
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * Attempts to save the Manifest to disk.
     */
    public synchronized void saveManifest() {
        // Synchronized so concurrent saves do not interleave writes; it serialises a clone so the
        // list can change while the JSON is built.
        final long startTime = mTime.getNanoTime();
        final File file = new File(mCacheDir, MANIFEST_FILE);
        final String json = mManifest.serializeManifest(knownAssets.clone());
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(json);
            // Closing inside the try makes a failed final write raise IOException before success
            // is logged; the later closeQuietly then has nothing left to do.
            fw.close();
            final long duration = mTime.getNanoTime() - startTime;
            FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + duration + "ns");
        } catch (IOException e) {
            // On failure the file may be stale, but the in-memory list keeps the change.
            e.printStackTrace();
        } finally {
            closeQuietly(fw);
        }
    }

    /**
     * Not a digest: the size is put in front of the url, so 2048 and "a.mp4" give "2048a.mp4". The
     * same string is the asset's file name on disk, and one url with two sizes makes two entries.
     */
    String generateHash(final String url, final int filesize) {
        return Integer.toString(filesize) + url;
    }


    /**
     * Returns the state of the file within the cache.
     */
    public FileState getFileState(@NonNull final String url, final int filesize) {
        final String fileId = this.generateHash(url, filesize);
        return getFileState(fileId);
    }

    /**
     * Checks run in order: a recorded asset past its ttl is Expired even if it was also consumed.
     * Unknown means neither recorded nor downloading.
     */
    public FileState getFileState(@NonNull final String fileId) {
        FileState state = FileState.Unknown;
        final Asset asset = knownAssets.get(fileId);
        if (asset != null) { //Asset is known
            if (!mTime.timeIsInFuture(asset.ttl)) { //but it has expired
                state = FileState.Expired;
            } else if (asset.isConsumed()) { //but it was consumed
                state = FileState.Consumed;
            } else {
                state = FileState.Cached; //Asset available for display
            }
        } else if (currentlyDownloadingIds.contains(fileId)) {
            state = FileState.Downloading;
        }

        return state;
    }


    /**
     * Returns a CacheResult containing the cached file's timestamp
     */
    @NonNull
    public CacheResult updateFile(final String url, final int filesize, final int ttl, final String serveId) {
        // Unknown assets get status 900 with the current time. Known assets get a new expiry, the
        // serve id and a saved manifest, but keep their original download timestamp.
        final long currentTime = mTime.getCurrentTime();
        final String fileId = generateHash(url, filesize);

        final Asset asset = knownAssets.get(fileId);
        final CacheResult result;
        if (asset == null) {
            result = new CacheResult(currentTime, 0, filesize, 900);
        } else {
            asset.lastUpdateTimestamp = currentTime;
            // The ttl is in milliseconds from now: at 10000 with ttl 500 the expiry becomes 10500;
            // -1 is stored unchanged.
            asset.ttl = (ttl == -1) ? -1 : currentTime + ttl;
            asset.serveIds.add(serveId);
            saveManifest();
            result = new CacheResult(asset.downloadTimestamp, 0, filesize, FILE_ALREADY_CACHED);
        }
        return result;
    }


    /**
     * Attempts to save the file to the disk under the given parameters.
     *
     * @return a CacheResult representing the result of the download and save process.
     */
    @NonNull
    public CacheResult saveFile(final String url, final long ttl, final int filesize,
                                final String serveId, final long timeoutMs,
                                final InputStream inputStream) {
        // Statuses: 0 success, 402 timeout, 400 I/O error. The manifest is saved only on success.
        final String fileId = generateHash(url, filesize);
        FileOutputStream fos = null;
        CacheResult result;
        final long startTime = mTime.getNanoTime();
        final long fileDownloadTimestamp = mTime.getCurrentTime();
        // Marked before any write so deleteAsset skips the half-written file and getFileState
        // reports Downloading.
        currentlyDownloadingIds.add(fileId);
        try {
            final File out = new File(mCacheDir, fileId);
            // The url text becomes part of the file name, so a url with separators or ".." could
            // resolve outside the cache directory; such paths are rejected as an I/O error.
            if (!isInsideDirectory(mCacheDir, out)) {
                throw new IOException("Cache file path is outside the cache directory");
            }
            fos = new FileOutputStream(out);
            final byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Elapsed time is checked once per 4096-byte chunk. On timeout the partial file
                // stays on disk without an asset record, so the next startup purge removes it.
                final long timeDiffMS = (mTime.getNanoTime() - startTime) / 1000000;
                if (timeDiffMS >= timeoutMs) {
                    return new CacheResult(null, timeDiffMS, filesize, 402);
                }
                fos.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            fos.close();

            // Expiry is absolute: download time plus ttl in milliseconds, or -1 kept as is.
            // Created, updated and download timestamps all start at the same time.
            final Asset asset = new Asset(fileId, ttl == -1 ? -1 : fileDownloadTimestamp + ttl, url, filesize,
                    fileDownloadTimestamp, fileDownloadTimestamp, null, serveId);
            knownAssets.put(asset);

            final long endTime = mTime.getNanoTime();
            final long timeToDownload = (endTime - startTime) / 1000000;
            result = new CacheResult(fileDownloadTimestamp, timeToDownload, filesize, FILE_SUCCESSFULLY_DOWNLOADED);
            saveManifest();
        } catch (IOException e) {
            FuseLog.w(TAG, "An error occured downloading a file");
            final long now = mTime.getNanoTime();
            final long timeToDownload = (now - startTime) / 1000000;
            result = new CacheResult(null, timeToDownload, filesize, 400);
        } finally {
            // Runs on every exit, including the timeout return, so an id never stays marked as
            // downloading.
            currentlyDownloadingIds.remove(fileId);
            closeQuietly(inputStream);
            closeQuietly(fos);
        }

        return result;
    }

    /**
     * Finds and returns all of the files in the cache directory
     * which are not recorded in the cache manifest.
     *
     * @return a list of files in the cache directory which are not acounted for by the cache manifest.
     */
    @NonNull
    File[] getUnknownFiles(@NonNull final Set<String> knownFileNames) {
        File[] result;

        if (mCacheDir == null) {
            result = new File[0];
        } else {
            // The manifest file is excluded so the purge never deletes the saved record itself.
            result = mCacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return !knownFileNames.contains(filename) && !filename.equals(MANIFEST_FILE);
                }
            });
            // listFiles gives null when the path is not a directory or cannot be read; an empty
            // array keeps callers from checking.
            if (result == null) {
                result = new File[0];
            }
        }

        return result;
    }

    /**
     * Deletes any files in the cache which are not recorded in the manifest
     *
     * @return number of files purged
     */
    int purgeUnknownFiles() {
        int purgeCount = 0;
        // Files are compared by name only, against the names the asset list reports as on disk.
        final File[] unknownFiles = getUnknownFiles(knownAssets.getAllFilenamesOnDisk());
        for (final File file : unknownFiles) {
            if (file.delete()) {
                purgeCount++;
            }
        }
        FuseLog.d(TAG, "Deleted " + purgeCount + " unknown files from cache dir");
        return purgeCount;
    }

    /**
     * Deletes the asset from the cache given the asset's url file.
     */
    public void deleteFile(@NonNull String file, int fileSize, @NonNull DeleteReason reason) {
        final String fileId = generateHash(file, fileSize);
        final Asset asset = knownAssets.get(fileId);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
        // Don't try to delete assets which are currently downloading
        if (currentlyDownloadingIds.contains(asset.id)) {
            FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }

        FuseLog.v(TAG, "Deleting asset: " + asset);
        // Read before removal so the listener gets the usage including the deleted file.
        final long currentSize = getCacheUsage();
        asset.toFile(mCacheDir).delete();
        knownAssets.remove(asset);
        if (mAssetDeleteListener != null) {
            mAssetDeleteListener.onAssetDeleted(asset);
        }
        // Serve ids are joined into one comma-separated string. Viewed is true only when a display
        // time is set and positive.
        mListener.onFileDeleted(StringUtil.join(asset.serveIds, ","), currentSize,
                mMaxCacheSize, asset.fileSize, mTime.getCurrentTime(),
                asset.downloadTimestamp, asset.lastUpdateTimestamp,
                asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0, reason.id);
        saveManifest();
    }

    /**
     * Unknown files are ignored; a known asset gets the current time and the manifest is saved.
     */
    public void markFileAsDisplayed(@NonNull final String file, final int fileSize) {
        final String fileId = generateHash(file, fileSize);
        final Asset asset = knownAssets.get(fileId);
        if (asset != null) {
            asset.lastDisplayedTimestamp = mTime.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * A null directory falls back to the working directory. The separator is added so base "/c"
     * does not accept "/c2/x", and the length test rejects the directory itself.
     */
    private static boolean isInsideDirectory(@Nullable final File dir, @NonNull final File file) throws IOException {
        final File base = dir == null ? new File("").getAbsoluteFile() : dir;
        final String basePath = base.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Errors on close are dropped; used in finally blocks after earlier explicit closes.
     */
    private void closeQuietly(@Nullable final Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {

            }
        }
    }

    //Helper class for internal timekeeping
    public static class TimeProvider {
        public boolean timeIsInFuture(final long time) {
            return System.currentTimeMillis() < time;
        }

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public long getNanoTime() {
            return System.nanoTime();
        }
    }
}
