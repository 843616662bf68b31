/*
 * Converts an AssetList to and from manifest JSON whose top level holds a version and an assets
 * array. serializeManifest builds the text with org.json, writing every asset's fields.
 * deserializeManifest reads with a streaming JsonReader, checks the version and builds each Asset
 * through readAsset. Bad content raises ManifestException, and a document without a version key
 * yields an empty list.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManifest {
    /**
     * Written by serializeManifest; deserializeManifest rejects any other value.
     */
    private static int MANIFEST_VERSION = 1;

    // @formatter:off
    /*
     * Sample JSON structure:
     
      {
        "version": MANIFEST_VERSION,
        "assets": [
          {
            "id": "<filename_hash>",
            "ttl": <expiry timestamp> | -1,
            "file": "<filename_text>",
            "filesize": <filesize_in_bytes>,
            "serveIds": [ "<serve_id>", ... ],
            "downloadTimestamp": <unix timestamp>,
            "lastUpdateTimestamp": <unix timestamp>,
            "lastDisplayedTimestamp": <unix timestamp>
          }, ...
        ]
      }

     */
    // @formatter:on

    /**
     * Serializes the manifest into a json string
     * 
     * @param assets to be saved
     * @return Json string
     * @throws org.json.JSONException
     */
    @NonNull
    public String serializeManifest(AssetList assets) throws JSONException {

        JSONObject manifestJson = new JSONObject();
        manifestJson.put("version", MANIFEST_VERSION);
        JSONArray assetsArray = new JSONArray();

        // Each list key is written as the asset's id, so ids survive a round trip through the
        // file.
        for (String id : assets.keySet()) {
            Asset asset = assets.get(id);
            JSONObject assetJson = new JSONObject();
            assetJson.put("id", id);
            assetJson.put("ttl", asset.ttl);
            assetJson.put("file", asset.file);
            assetJson.put("filesize", asset.fileSize);
            // A null or empty serve-id set is written as an empty array, so the key is always
            // present.
            if (asset.serveIds != null && asset.serveIds.size() > 0) {
                assetJson.put("serveIds", new JSONArray(asset.serveIds));
            } else {
                assetJson.put("serveIds", new JSONArray());
            }
            // A null timestamp removes its key from the JSON object, so readAsset leaves that
            // field null when reading it back.
            assetJson.put("downloadTimestamp", asset.downloadTimestamp);
            assetJson.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
            assetJson.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);

            assetsArray.put(assetJson);
        }

        manifestJson.put("assets", assetsArray);

        return manifestJson.toString();
    }

    /**
     * Deserializes a source json manifest into an AssetList and returns the instance.
     * This method uses a streaming json parser.
     * 
     * @param in to read from
     * @return a new AssetList instance containing assets represented in the inputStream.
     */
    @NonNull
    public AssetList deserializeManifest(@NonNull InputStream in) throws IOException, ManifestException {
        AssetList assetList = new AssetList();
        // Becomes true only after a matching version, so a document with assets but no version key
        // returns an empty list; assets appearing before the version key are still kept.
        boolean validManifest = false;

        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("version")) {
                int version = reader.nextInt();
                // A mismatch aborts the whole read, and loadSavedManifest then falls back to an
                // empty index.
                if (version != MANIFEST_VERSION) {
                    throw new ManifestException("Cache manifest version mismatch. expected: " + MANIFEST_VERSION
                            + " found: " + version);
                }
                validManifest = true;
            } else if (name.equals("assets")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Asset asset = readAsset(reader);
                    assetList.put(asset.id, asset);
                }
                reader.endArray();
            }
        }
        return validManifest ? assetList : new AssetList();
    }

    /**
     * Reads one asset object; id, file, ttl and filesize are required, the three timestamps are
     * optional, and any other key is rejected.
     */
    private Asset readAsset(JsonReader reader) throws IOException, ManifestException {
        String id = null;
        // -2 marks ttl as not read, since -1 is the never-expire value.
        long ttl = -2; // impossible value
        String fileName = null;
        // -1 marks filesize as not read, so a missing or negative size fails validation.
        long fileSize = -1;
        Long downloadTimestamp = null;
        Long lastUpdateTimestamp = null;
        Long lastDisplayedTimestamp = null;
        Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();

        try {
            // read asset
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    fileName = reader.nextString();
                } else if (name.equals("filesize")) {
                    fileSize = reader.nextLong();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    throw new ManifestException("An unexpected field was found in the cache manifest");
                }
            }
            reader.endObject();

            // E.g. ttl -1 with filesize 0 passes, while a missing ttl (still -2) or an empty file
            // name fails.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(fileName) || ttl <= -2 || fileSize < 0) {
                throw new ManifestException("Invalid cache manifest.  id=" + id + " file=" + fileName + " ttl=" + ttl
                        + " fileSize=" + fileSize);
            }

            return new Asset(id, ttl, fileName, fileSize, downloadTimestamp, lastUpdateTimestamp,
                    lastDisplayedTimestamp, serveIds);
        } catch (IllegalStateException e) {
            throw new ManifestException(e);
        }
    }

    /**
     * Raised for a version mismatch, an unexpected or missing asset field, or a malformed token.
     */
    public static class ManifestException extends Exception {
        ManifestException(String desc) {
            super(desc);
        }

        ManifestException(Exception e) {
            super(e);
        }
    }
}
