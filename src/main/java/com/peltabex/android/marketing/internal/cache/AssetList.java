/*
 * Holds cached assets in a map keyed by asset id and answers questions over them: which have
 * expired, which were consumed, which remain after excluding names, total disk usage, and an order
 * to evict in. The filtering methods build new lists that hold the same Asset instances rather
 * than copies.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssetList extends HashMap<String, Asset> implements Cloneable {
    /**
     * This is a shallow copy: the new map shares each Asset object with src, so changing an
     * asset's timestamps through a clone also changes it in the original.
     */
    private AssetList(@NonNull AssetList src) {
        super();
        for (String k : src.keySet()) {
            this.put(k, src.get(k));
        }
    }

    public AssetList() {
    }

    @Override
    public AssetList clone() {
        return new AssetList(this);
    }

    /**
     * Entries are keyed by id, so putting an asset with an existing id replaces the old entry.
     */
    public void put(Asset asset) {
        put(asset.id, asset);
    }

    public void remove(Asset asset) {
        remove(asset.id);
    }

    public Set<Asset> getExpiredAssets(long timestamp) {
        Set<Asset> expiredAssets = new HashSet<>();
        for (String filename : keySet()) {
            Asset asset = get(filename);
            // ttl is compared directly against the given timestamp, and assets with a negative ttl
            // are never returned. With timestamp 1000, ttl 999 is expired and ttl 1000 is not.
            if (asset.ttl >= 0 && asset.ttl < timestamp) {
                expiredAssets.add(asset);
            }
        }
        return expiredAssets;
    }

    /**
     * Applies the same test as getExpiredAssets but returns an AssetList, so the result can be
     * chained with filter or sort.
     */
    public AssetList onlyExpired(long onlyEarlierThan) {
        AssetList expiredAssets = new AssetList();
        for (String filename : keySet()) {
            Asset asset = get(filename);
            if (asset.ttl >= 0 && asset.ttl < onlyEarlierThan) {
                expiredAssets.put(asset);
            }
        }
        return expiredAssets;
    }

    public AssetList onlyConsumed() {
        AssetList consumedAssets = new AssetList();
        for (String filename : keySet()) {
            Asset asset = get(filename);
            if (asset.isConsumed()) {
                consumedAssets.put(asset);
            }
        }
        return consumedAssets;
    }
    /**
     * Filter list based on excluded files.
     *
     * @param excludedFiles filenames that should be ignored.
     */
    public AssetList filter(@NonNull Collection<String> excludedFiles) {
        // When nothing is excluded this returns the list itself rather than a copy, so changes to
        // the result then reach the original.
        if (excludedFiles == null || excludedFiles.size() == 0) return this;

        AssetList filtered = new AssetList();
        for (String key : keySet()) {
            if (!excludedFiles.contains(key)) {
                Asset asset = get(key);
                filtered.put(asset);
            }
        }
        return filtered;
    }

    /**
     * Orders by shortest ttl first, then oldest download, per the nested comparator.
     */
    public List<Asset> sort() {
        List<Asset> sortedAssets = new ArrayList<>(values());
        Collections.sort(sortedAssets, new Asset.sortByShortestTtlOrOldestFile());
        return sortedAssets;
    }

    public Set<String> getAllFilenamesOnDisk() {
        Set<String> knownFileNames = new HashSet<>();
        for (String id : keySet()) {
            Asset asset = get(id);
            // Collects the asset's id, which is also its file name under toFile.
            knownFileNames.add(asset.id);
        }
        return knownFileNames;
    }

    public long getDiskUsage() {
        long totalSize = 0;
        for (String id : keySet()) {
            Asset asset = get(id);
            totalSize += asset.fileSize;
        }
        return totalSize;
    }

}
