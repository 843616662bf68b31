/*
 * Keeps a directory of downloaded files plus an in-memory index of them (mKnownAssets), mirrored
 * to a JSON manifest file in the same directory. Default.create builds an instance, creates the
 * directory and loads the saved manifest; startup then deletes directory entries the index does
 * not list. saveFile streams a download into the directory and registers it, while updateFile,
 * markFileAsDisplayed and deleteAsset change existing entries, and each of these rewrites the
 * manifest after changing the index. Callers look files up by an id built from filename and size,
 * and getFileState derives a state from the entry's expiry time and download status. Public
 * methods share one lock, the instance monitor.
 */
package com.peltabex.android.marketing.internal.cache;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

@SuppressWarnings("PublicField")
public abstract class CacheManager {
    private static final String TAG = CacheManager.class.getName();
    /**
     * Name of the manifest inside the cache directory; getUnknownFiles excludes it, so
     * purgeUnknownFiles leaves it in place.
     */
    private static final String MANIFEST_FILE = "manifest.json";

    public static final int TTL_EXPIRE_ON_CONSUME = 0;
    // don't expire this object at all.
    public static final int TTL_NEVER_EXPIRE = -1;

    // various result error codes
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
    /**
     * Result codes carried in a CacheResult: saveFile gives 0 on success, 402 when the timeout
     * elapses and 400 on an I/O failure, while updateFile gives 1001 for a known id and 900 for an
     * unknown one.
     */
    public static final int FILE_ALREADY_CACHED = 1001;
    public static final int ERROR_GENERAL_LINEAR = 400;
    public static final int ERROR_VIDEO_TIMEOUT = 402;
    public static final int ERROR_UNDEFINED = 900;

    /**
     * Converts between the asset index and the manifest file's JSON text.
     */
    @NonNull
    private CacheManifest mCacheManifest;
    /**
     * Index of assets by id; replaced by the loaded manifest in init, changed only under the
     * instance lock, and serialized after each change.
     */
    @NonNull
    private AssetList mKnownAssets;
    /**
     * Ids whose bytes saveFile is writing; while an id is here, getFileState reports Downloading
     * for it and deleteAsset leaves that asset alone.
     */
    @NonNull
    private final Set<String> mCurrentlyDownloadingIds;
    /**
     * Null until init runs; Stub never calls init, so it stays null there.
     */
    @Nullable
    private File mCacheDir;
    /**
     * Supplies wall-clock milliseconds for stored timestamps and expiry, and nanoseconds for
     * measuring durations.
     */
    @NonNull
    private final TimeProvider mTimeProvider;
    /**
     * Compared against cache usage by isOverDiskPressureThreshold; 0 until
     * setDiskPressureThreshold is called, so any nonzero usage counts as over it.
     */
    private long mDiskPressureThreshold;
    /**
     * Byte limit reported to the listener on deletion and used by getAvailableDiskSpace.
     */
    private long mMaxCacheSize;
    @NonNull
    private final Listener mListener;
    @NonNull
    private final Logger mLogger;

    /**
     * Production variant: wall-clock time, logging through the context's PeltabexLogger, and a
     * cache directory under the external cache root.
     */
    public static final class Default extends CacheManager {
        /**
         * Throws IOException when the external cache directory is unavailable or the subdirectory
         * can't be created; the returned manager already holds whatever the saved manifest listed.
         */
        public static CacheManager create(@NonNull PeltabexContext context, @NonNull String cacheDir,
                long initialMaxCacheSizeBytes, @NonNull Listener listener) throws IOException {
            File externalCacheFile = context.getExternalCacheDir();
            if (externalCacheFile == null) {
                throw new IOException("External cache directory is unavailable");
            }
            CacheManager manager = new Default(initialMaxCacheSizeBytes, listener, new LoggerImpl(context.getLogger()));
            // init must follow construction: it sets mCacheDir and loads the manifest, and create
            // is the only caller.
            manager.init(externalCacheFile, cacheDir);
            return manager;
        }

        private Default(long initialMaxCacheSizeBytes, @NonNull Listener listener, @NonNull Logger logger) {
            super(new CacheManifest(), new TimeProviderImpl(), initialMaxCacheSizeBytes, listener, logger);
        }

        /**
         * Forwards each level to the PeltabexLogger method of the same name.
         */
        private static final class LoggerImpl implements Logger {
            private PeltabexLogger mLogger;

            private LoggerImpl(PeltabexLogger logger) {
                mLogger = logger;
            }

            @Override
            public void i(String tag, String msg) {
                mLogger.i(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                mLogger.e(tag, msg);
            }

            @Override
            public void w(String tag, String msg) {
                mLogger.w(tag, msg);
            }

            @Override
            public void v(String tag, String msg) {
                mLogger.v(tag, msg);
            }

            @Override
            public void d(String tag, String msg) {
                mLogger.d(tag, msg);
            }
        }

        /**
         * timeIsInFuture is strict, so an expiry equal to the current millisecond already counts
         * as past.
         */
        private static final class TimeProviderImpl implements TimeProvider {
            @Override
            public boolean timeIsInFuture(long timestamp) {
                return System.currentTimeMillis() < timestamp;
            }

            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }

            @Override
            public long getNanoTime() {
                return System.nanoTime();
            }
        }
    }

    /**
     * Inert variant: time is always 0, timeIsInFuture is always false, the max size is 0, and the
     * listener and logger do nothing. init is never called, so no directory or manifest is set up.
     */
    public static final class Stub extends CacheManager {
        public static CacheManager create() {
            return new Stub();
        }

        private Stub() {
            super(new CacheManifest(), new TimeProvider() {
                @Override
                public boolean timeIsInFuture(long timestamp) {
                    return false;
                }

                @Override
                public long getCurrentTime() {
                    return 0;
                }

                @Override
                public long getNanoTime() {
                    return 0;
                }
            }, 0, new Listener() {
                @Override
                public void onFileDeleted(@NonNull String partnerIds, float currentCacheSize,
                        float currentCacheLimit, float videoSize, long deletionTimestamp,
                        long downloadTimestamp, long lastUpdatedTimestamp,
                        boolean videoDisplayed, int reason) {
                }

                @Override
                public void onAssetDeleted(Asset asset) {
                }
            }, new Logger() {
                @Override
                public void i(String tag, String msg) {
                }

                @Override
                public void e(String tag, String msg) {
                }

                @Override
                public void w(String tag, String msg) {
                }

                @Override
                public void v(String tag, String msg) {
                }

                @Override
                public void d(String tag, String msg) {
                }
            });
        }
    }

    /**
     * The index starts empty and the download set empty; Default fills the index afterwards
     * through init.
     */
    protected CacheManager(@NonNull CacheManifest cacheManifest, @NonNull TimeProvider timeProvider,
            long initialMaxCacheSizeBytes, @NonNull Listener listener, @NonNull Logger logger) {
        mCacheManifest = cacheManifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = initialMaxCacheSizeBytes;
        mListener = listener;
        mLogger = logger;
        mCurrentlyDownloadingIds = new HashSet<>();
        mKnownAssets = new AssetList();
    }

    /**
     * Turns the path into a directory, first deleting a plain file that occupies it. mkdirs also
     * returns false when the directory already exists, so success is judged by the final
     * isDirectory check instead.
     */
    private static File setupDirectory(File dir) throws IOException {
        if (dir.isFile()) {
            if (!dir.delete()) {
                throw new IOException(
                        "Failed to create " + dir + " because a file in that name is present and cannot be deleted");
            }
        }

        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Grants read permission to the owner only.
        dir.setReadable(true, true);

        if (!dir.isDirectory()) {
            throw new IOException("Failed to create " + dir);
        }

        return dir;
    }

    private void init(@NonNull File externalCacheRoot, @NonNull String cacheDirectoryName) throws IOException {
        mCacheDir = setupDirectory(new File(externalCacheRoot, cacheDirectoryName));
        mKnownAssets = loadSavedManifest();
    }

    /**
     * Any read or parse failure, including a version mismatch, leaves assets as the empty list
     * created here, so a damaged manifest yields an empty index rather than an exception.
     */
    private AssetList loadSavedManifest() {
        AssetList assets = new AssetList();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        if (manifestFile.exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(manifestFile);
                assets = mCacheManifest.deserializeManifest(in);
                mLogger.d(TAG, "Loaded manifest from disk: " + assets.size() + " assets");
                mLogger.v(TAG, "Manifest:\n" + assets.values());
            } catch (IOException | CacheManifest.ManifestException e) {
                mLogger.d(TAG, "Error occurred trying to load manifest");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        } else {
            mLogger.d(TAG, "No stored manifest");
        }

        return assets;
    }

    public synchronized long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public synchronized void setMaxCacheSize(long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
    }

    @Nullable
    public synchronized Long getDownloadTimestamp(String filename, int filesize) {
        String id = generateHash(filename, filesize);
        Asset asset = mKnownAssets.get(id);
        if (asset != null) {
            return asset.downloadTimestamp;
        }
        return null;
    }

    public synchronized void setDiskPressureThreshold(long diskPressureThreshold) {
        mDiskPressureThreshold = diskPressureThreshold;
    }

    public synchronized long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    /**
     * Strictly greater: usage equal to the threshold is not over it.
     */
    public synchronized boolean isOverDiskPressureThreshold() {
        return getCacheUsage() > getDiskPressureThreshold();
    }

    public synchronized AssetList getAllAssets() {
        return mKnownAssets.clone();
    }

    public synchronized long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    public synchronized Uri getLocalUri(@NonNull String filename, int filesize) {
        String id = generateHash(filename, filesize);
        return getLocalUri(id);
    }

    /**
     * Expects an id present in mKnownAssets; the asset is dereferenced directly.
     */
    public synchronized Uri getLocalUri(@NonNull String id) {
        Asset asset = mKnownAssets.get(id);
        File file = asset.toFile(mCacheDir);
        return Uri.fromFile(file);
    }

    /**
     * Call after creation: removes files in the cache directory that the loaded index does not
     * list.
     */
    public synchronized void startup() {
        purgeUnknownFiles();
    }

    public synchronized long getCacheUsage() {
        return mKnownAssets.getDiskUsage();
    }

    /**
     * Can go negative once usage exceeds the limit, e.g. a max of 100 and usage of 120 give -20.
     */
    public synchronized long getAvailableDiskSpace() {
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * Ids, and cache file names, are the size's decimal text followed by the filename, e.g.
     * ("ad.mp4", 2048) gives "2048ad.mp4".
     */
    public synchronized String generateHash(String filename, int filesize) {
        return Integer.toString(filesize) + filename;
    }

    // returns: 1 if ttl is expired
    // returns: 4 if the object is fully cached and ready to be served
    public enum FileState {
        Unknown(-1),
        Downloading(5),
        Cached(4),
        Invalid(2),
        Expired(1),
        Consumed(3);

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }

    public synchronized FileState getFileState(@NonNull String filename, int filesize) {
        String id = generateHash(filename, filesize);
        return getFileState(id);
    }

    /**
     * The index is checked before the download set, so an indexed asset never reports Downloading.
     * The stored ttl is an absolute millisecond expiry or TTL_NEVER_EXPIRE; e.g. an expiry of
     * 61000 reads as Cached or Consumed at time 60000 and as Expired at 61000.
     */
    public synchronized FileState getFileState(@NonNull String id) {
        // check if the object itself is in the cache
        Asset asset = mKnownAssets.get(id);
        if (asset != null) {
            if (asset.ttl == TTL_NEVER_EXPIRE || mTimeProvider.timeIsInFuture(asset.ttl)) { // ttl hasn't expired
                if (asset.isConsumed()) {
                    return FileState.Consumed;
                } else {
                    return FileState.Cached;
                }
            } else {
                return FileState.Expired;
            }
        } else {
            // not "Unknown" but in "Downloading" state
            if (mCurrentlyDownloadingIds.contains(id)) {
                return FileState.Downloading;
            } else {
                return FileState.Unknown;
            }
        }
    }

    @NonNull
    public synchronized CacheResult updateFile(String filename, int filesize, int ttl, String serveId) {
        long startTimestamp = mTimeProvider.getCurrentTime();
        String id = generateHash(filename, filesize);

        final CacheResult cacheResult;
        Asset asset = mKnownAssets.get(id);
        if (asset == null) {
            // we got into this state somehow return an error
            cacheResult = new CacheResult(startTimestamp, 0, filesize, ERROR_UNDEFINED);
        } else {
            asset.lastUpdateTimestamp = startTimestamp;
            asset.ttl = ttl == CacheManager.TTL_NEVER_EXPIRE ? CacheManager.TTL_NEVER_EXPIRE : ttl + startTimestamp;
            // TODO: add a method to be responsible for this collection.
            asset.serveIds.add(serveId);
            saveManifest();
            cacheResult = new CacheResult(asset.downloadTimestamp, 0, filesize, FILE_ALREADY_CACHED);
        }
        return cacheResult;
    }

    @NonNull
    public synchronized CacheResult saveFile(String filename, long ttl, int filesize, String serveId,
            long timeout, InputStream inputStream) {
        String id = generateHash(filename, filesize);

        // Nano time measures elapsed duration; the wall-clock time becomes the stored download
        // timestamp and the base for the expiry.
        long startTimestamp = mTimeProvider.getNanoTime();
        long downloadTimestamp = mTimeProvider.getCurrentTime();

        FileOutputStream out = null;
        // Added before the copy and removed in finally, so the id also leaves the set on an early
        // return or an exception.
        mCurrentlyDownloadingIds.add(id);
        try {
            File outputFile = new File(mCacheDir, generateHash(filename, filesize));
            // Rejects names such as "../x" that would place the file outside mCacheDir.
            if (!isInsideDirectory(mCacheDir, outputFile)) {
                throw new IOException("Cache file name resolves outside the cache directory");
            }
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                long elapsedMillis = (mTimeProvider.getNanoTime() - startTimestamp) / 1000000;
                // E.g. timeout 5000 with 5,000,000,000 ns elapsed gives 5000 ms, which ends the
                // copy with ERROR_VIDEO_TIMEOUT.
                if (elapsedMillis >= timeout) {
                    return new CacheResult(null, elapsedMillis, filesize, ERROR_VIDEO_TIMEOUT);
                }
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            mLogger.w(TAG, "An error occured downloading a file");
            long elapsedMillis = ((mTimeProvider.getNanoTime() - startTimestamp) / 1000000);
            return new CacheResult(null, elapsedMillis, filesize, ERROR_GENERAL_LINEAR);
        } finally {
            mCurrentlyDownloadingIds.remove(id);
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // Download and update timestamps are both the download time, the display time starts null,
        // and the expiry is download time plus ttl, e.g. 1000 + 60000 = 61000.
        Asset asset =
                new Asset(id, ttl == CacheManager.TTL_NEVER_EXPIRE ? CacheManager.TTL_NEVER_EXPIRE
                        : downloadTimestamp + ttl, filename, filesize, downloadTimestamp, downloadTimestamp,
                        null, serveId);
        mKnownAssets.put(asset);
        long elapsedMillis = ((mTimeProvider.getNanoTime() - startTimestamp) / 1000000);
        saveManifest();
        return new CacheResult(downloadTimestamp, elapsedMillis, filesize, FILE_SUCCESSFULLY_DOWNLOADED);
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * appended separator stops a sibling such as /cache/ab from matching the base /cache/a. A null
     * dir means the working directory.
     */
    private static boolean isInsideDirectory(@Nullable File dir, @NonNull File file) throws IOException {
        File base = dir != null ? dir : new File("").getAbsoluteFile();
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Skips an asset that is mid-download; otherwise deletes its file, drops the index entry,
     * notifies both listener methods and saves the manifest.
     */
    public synchronized void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
        if (mCurrentlyDownloadingIds.contains(asset.id)) {
            mLogger.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        } else {
            mLogger.v(TAG, "Deleting asset: " + asset);
        }
        // Read before removal, so the listener receives a usage figure that still includes the
        // deleted asset.
        long cacheUsage = getCacheUsage();
        asset.toFile(mCacheDir).delete();
        mKnownAssets.remove(asset);
        mListener.onAssetDeleted(asset);
        // Serve ids are joined with commas, and the asset counts as displayed only with a positive
        // last-display timestamp.
        mListener.onFileDeleted(TextUtils.join(",", asset.serveIds), cacheUsage, mMaxCacheSize, asset.fileSize,
                mTimeProvider.getCurrentTime(), asset.downloadTimestamp, asset.lastUpdateTimestamp,
                asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0, reason.id);
        saveManifest();
    }

    /**
     * An unknown filename and size is ignored and nothing is saved.
     */
    public synchronized void markFileAsDisplayed(@NonNull String filename, int filesize) {
        String id = generateHash(filename, filesize);
        Asset existingAsset = mKnownAssets.get(id);
        if (existingAsset != null) {
            existingAsset.lastDisplayedTimestamp = mTimeProvider.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * Counts only deletions that succeed; files that can't be deleted stay in place and are not
     * counted.
     */
    public synchronized int purgeUnknownFiles() {
        int deletedCount = 0;
        final File[] files = getUnknownFiles(mKnownAssets.getAllFilenamesOnDisk());
        for (File file : files) {
            if (file.delete()) {
                deletedCount++;
            }
        }
        mLogger.d(TAG, "Deleted " + deletedCount + " unknown files from cache dir");
        return deletedCount;
    }

    // save the current contents to disk
    private void saveManifest() {
        // Rewrites the whole manifest from the current index. Failures are only logged, so the
        // file can lag the in-memory index until the next successful save.
        long nanoStart = mTimeProvider.getNanoTime();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        FileWriter fw = null;
        try {
            String cacheSnapshot = mCacheManifest.serializeManifest(mKnownAssets.clone());
            fw = new FileWriter(manifestFile);
            fw.write(cacheSnapshot);
            long nanoElapsed = mTimeProvider.getNanoTime() - nanoStart;
            mLogger.d(TAG,
                    "Saved manifest to disk: " + mKnownAssets.size() + " assets. Total size: "
                            + mKnownAssets.getDiskUsage() + " in " + nanoElapsed + "ns");
        } catch (IOException | JSONException e) {
            mLogger.e(TAG, "Failed to serialize cache manifest");
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Lists directory entries whose names are neither known asset files nor the manifest; a
     * missing directory or a failed listing gives an empty array.
     */
    @NonNull
    private File[] getUnknownFiles(@NonNull final Set<String> knownFilenames) {
        File[] files;
        if (mCacheDir == null) {
            files = new File[0];
        } else {
            files = mCacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String filename) {
                    return !knownFilenames.contains(filename) && !filename.equals(MANIFEST_FILE);
                }
            });
            if (files == null) {
                files = new File[0];
            }
        }
        return files;
    }

    /**
     * Resolves filename and size to an id and deletes through deleteAsset; does nothing when the
     * id is unknown.
     */
    private void deleteFile(@NonNull String filename, int filesize, @NonNull DeleteReason reason) {
        String id = generateHash(filename, filesize);
        Asset asset = mKnownAssets.get(id);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    /**
     * Leveled log sink: Default forwards each level to PeltabexLogger and Stub drops everything.
     */
    public interface Logger {
        void i(String tag, String msg);

        void e(String tag, String msg);

        void w(String tag, String msg);

        void v(String tag, String msg);

        void d(String tag, String msg);
    }

    /**
     * Injected clock; getCurrentTime is milliseconds used for stored timestamps and expiry, and
     * getNanoTime is used only for elapsed durations.
     */
    public interface TimeProvider {
        boolean timeIsInFuture(long timestamp);

        long getCurrentTime();

        long getNanoTime();
    }

    /**
     * Called by deleteAsset after the file and index entry are removed, onAssetDeleted before
     * onFileDeleted.
     */
    public interface Listener {
        void onFileDeleted(@NonNull String partnerIds, float currentCacheSize, float currentCacheLimit, float videoSize,
                long deletionTimestamp, long downloadTimestamp, long lastUpdatedTimestamp, boolean videoDisplayed,
                int reasonId);

        void onAssetDeleted(Asset asset);
    }
}
