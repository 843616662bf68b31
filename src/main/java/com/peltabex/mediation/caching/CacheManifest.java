package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import com.peltabex.android.marketing.internal.cache.AssetList;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

/**
 * Mediation's form of the marketing cache manifest (same JSON format): a JSON error while writing
 * becomes unchecked, an invalid manifest while reading becomes an IOException.
 */
public class CacheManifest extends com.peltabex.android.marketing.internal.cache.CacheManifest {

    @NonNull
    @Override
    public String serializeManifest(AssetList assets) {
        try {
            return super.serializeManifest(assets);
        } catch (JSONException e) {
            // JSONObject only refuses non-finite numbers, which a manifest never holds.
            throw new IllegalStateException(e);
        }
    }

    @NonNull
    @Override
    public AssetList deserializeManifest(@NonNull InputStream in) throws IOException {
        try {
            return super.deserializeManifest(in);
        } catch (ManifestException e) {
            throw new IOException(e);
        }
    }
}
