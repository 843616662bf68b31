/*
 * Describes one cached file: its id, which doubles as its name in the cache directory, its size, a
 * ttl, its download, update and display timestamps, and the set of serve ids it belongs to.
 * Whether an asset is consumed comes from comparing the display and update timestamps. The nested
 * comparator orders assets by ttl, then by download time, for AssetList to sort them. Equality and
 * hashing cover every field, so two assets that differ only in a timestamp or a serve id are
 * distinct in hash-based collections.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

public class Asset {
    public final long fileSize;
    public final @NonNull
    String id;
    public final @NonNull
    String file;
    /**
     * Null means the asset has never been displayed, and isConsumed then reports false.
     */
    public @Nullable
    Long lastDisplayedTimestamp;
    /**
     * Entries are never null because NullProofHashSet drops null adds.
     */
    public @NonNull
    NullProofHashSet<String> serveIds;
    public long downloadTimestamp;
    public long lastUpdateTimestamp;
    public long ttl;

    /**
     * Totals fileSize across the collection; an empty collection gives 0.
     */
    static long sumOfFileSizes(Collection<Asset> assets) {
        long sum = 0;
        for (Asset asset : assets) {
            sum += asset.fileSize;
        }
        return sum;
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize) {
        // -1 marks the download and update times as unset, and no display is recorded.
        this(id, ttl, file, fileSize,
                -1, -1, null);
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize,
                downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp,
                new NullProofHashSet<String>());
    }

    public Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp,
          String... serveIds) {
        this(id, ttl, file, fileSize,
                downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        // The set built by the delegated constructor is discarded here and a fresh one is filled,
        // so null ids in the array are silently skipped by add.
        this.serveIds = new NullProofHashSet<>();
        for (String serveId : serveIds) {
            this.serveIds.add(serveId);
        }

    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize,
          long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp,
          @NonNull NullProofHashSet<String> serveIds) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.serveIds = serveIds;
        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
    }

    @Override
    public String toString() {
        return "Asset{" +
                "id='" + id + '\'' +
                ", ttl=" + ttl +
                ", file='" + file + '\'' +
                ", fileSize=" + fileSize +
                ", serveIds=" + serveIds +
                ", downloadTimestamp=" + downloadTimestamp +
                ", lastUpdateTimestamp=" + lastUpdateTimestamp +
                ", lastDisplayedTimestamp=" + lastDisplayedTimestamp +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Asset asset = (Asset) o;

        // lastDisplayedTimestamp is compared null-safely: both null counts as equal, but one null
        // against a value does not.
        return ttl == asset.ttl
                && fileSize == asset.fileSize
                && downloadTimestamp == asset.downloadTimestamp
                && lastUpdateTimestamp == asset.lastUpdateTimestamp
                && id.equals(asset.id)
                && file.equals(asset.file)
                && serveIds.equals(asset.serveIds)
                && !(lastDisplayedTimestamp != null ? !lastDisplayedTimestamp.equals(
                asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp != null);

    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // Each long is folded into an int by XORing its high 32 bits into the low 32, and
        // multiplying by 31 mixes the fields in order.
        result = 31 * result + (int) (ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + ((lastDisplayedTimestamp != null) ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    public File toFile(File cacheDirectory) {
        // The file name is the id, not the file field.
        return new File(cacheDirectory, id);
    }

    public boolean isConsumed() {
        // The comparison is strict: a display at 200 after an update at 150 counts as consumed,
        // but equal timestamps, or an update after the display, make the asset unconsumed again.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    public boolean mayDeleteBeforeConsumed() {
        // Only a ttl of exactly 0 qualifies; a negative ttl does not.
        return ttl==0;
    }

    // Orders by ttl first, then by download time.
    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        public int compare(Asset a, Asset b) {
            // Equal assets return 0 first. Otherwise ttl 5 sorts before ttl 10, and with equal ttl
            // a download at 100 sorts before one at 200. Unequal assets sharing both values also
            // return 0 and keep their list order, since Collections.sort is stable.
            return (a.equals(b)) ? 0 : (a.ttl == b.ttl ? Long.compare(a.downloadTimestamp, b.downloadTimestamp) : Long.compare(a.ttl, b.ttl));
        }
    }

    public static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T object) {
            // Null is rejected without touching the set, returning false just as for a duplicate.
            return object != null && super.add(object);
        }
    }
}
