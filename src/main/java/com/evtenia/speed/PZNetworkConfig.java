/*
 * Holds a set of integer network settings, checks them against fixed ranges, applies them to the
 * platform HTTP stack and saves or restores them in the "netcfg" shared preferences. Values arrive
 * one at a time through addKeyValue or all at once through loadConfig, and then applyConfig acts
 * on them. applyConfig changes nothing and saves nothing unless isValid accepts the whole set.
 * Stored keys are built from the namespace, the version and the parameter index, so setNamespace
 * and setVersion must be called before loading or saving for the keys to match. The getters,
 * loading, adding and applying synchronize on the instance, but setVersion and setNamespace do
 * not.
 */
package com.evtenia.speed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PZNetworkConfig {

    /**
     * Keyed by ConfigParam ordinal, from 0 up to but not including PARAMS_COUNT; each getter reads
     * its own key.
     */
    private Map<Integer, Integer> configValues = new HashMap<Integer, Integer>();
    private int version;
    private String namespace;


    /**
     * With namespace "eu" and version 3 the prefix is "eu;3;", so parameter 2 is stored as
     * "eu;3;2"; with a null or empty namespace it is "3;" and the key is "3;2".
     */
    private String buildKeyPrefix() {
        if (namespace != null && !namespace.isEmpty()) {
            return namespace + ";" + version + ";";
        } else {
            return version + ";";
        }
    }

    /**
     * Writes every current entry under the prefixed key, and commit blocks until the write
     * finishes; keys under other versions or namespaces stay in the file untouched.
     */
    @SuppressLint("ApplySharedPref")
    private void persistConfig(Context context) {
        PZLog.d("libpz", "persistConfig");
        String keyPrefix = buildKeyPrefix();
        SharedPreferences pref = context.getSharedPreferences("netcfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        for (Map.Entry<Integer, Integer> entry : configValues.entrySet()) {
            editor.putInt(keyPrefix + entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    protected void setVersion(int version) {
        this.version = version;
    }

    protected synchronized void addKeyValue(int k, int v) {
        PZLog.d("libpz", "addKeyValue k=" + k + " value=" + v);
        // Whatever the branch, k ends up mapped to v and any earlier value for k is replaced.
        if (configValues.containsKey(k)) {
            configValues.remove(k);
        }

        configValues.put(k, v);
    }

    protected synchronized void applyConfig(Context context) {
        PZLog.d("libpz", "apply config to HttpUrlConnection");

        // An incomplete or out-of-range set applies nothing and is not persisted, so only a set
        // that passed validation is ever saved.
        if (isValid()) {
            /*
            * Update HttpUrlConnection maxConnections
            * */
            PZLog.d("libpz", "set http.maxConnections to " + getConcurrency());
            // The platform's HttpURLConnection reads this system property as the maximum number of
            // idle keep-alive connections it keeps in its pool.
            System.setProperty("http.maxConnections", getConcurrency()+"");

            PZLog.d("libpz", "set max cache size to " + getCacheSizeInBytes());

            // A positive size installs a response cache in the "http" folder under the app's cache
            // directory, while a size of zero removes any cache already installed.
            if (getCacheSizeInBytes() > 0) {
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                // A cache that is already installed with the same maximum size is left alone, so
                // repeated applyConfig calls do not rebuild it.
                if (cache == null || cache.maxSize() != getCacheSizeInBytes()) {
                    try {
                        HttpResponseCache.install(new File(context.getCacheDir(), "http"), getCacheSizeInBytes());
                        PZLog.d("libpz", "set local cache size to " + getCacheSizeInBytes());

                    } catch (IOException e) {
                        PZLog.e("libpz", "HTTP response cache installation failed:" + e);
                    }
                }
            } else {
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if (cache != null) {
                    try {
                        // HttpResponseCache.delete uninstalls the cache and removes its stored
                        // files.
                        cache.delete();
                    } catch (IOException e) {
                        PZLog.e("libpz", "HTTP response cache delete failed:" + e);
                    }
                }
            }

            persistConfig(context);
        }

    }

    protected void setNamespace(String namespace){
        this.namespace = namespace;
    }

    /**
     * Returns true only when every parameter index is found under the current prefix, and in that
     * case the stored values replace the current ones. If the first missing key is hit, the method
     * returns false at once and the values in memory stay as they were.
     */
    protected synchronized boolean loadConfig(Context context) {
        String keyPrefix = buildKeyPrefix();
        Map<Integer, Integer> tempConfig = new HashMap<Integer, Integer>();

        SharedPreferences pref = context.getSharedPreferences("netcfg", Context.MODE_PRIVATE);
        Map<String, ?> storedEntries = pref.getAll();

        // For indexes 0 through PARAMS_COUNT-1 the loop looks up prefix+index, for example "3;0",
        // "3;1" and so on.
        for (int i = 0; i < ConfigParam.PARAMS_COUNT.ordinal(); i++) {
            if (storedEntries.get(keyPrefix + i) != null) {
                tempConfig.put(i, (Integer) storedEntries.get(keyPrefix + i));
            } else {
                PZLog.d("libpz", "loadMap failed to load key = " + keyPrefix + i);
                return false;
            }
        }

        if (tempConfig.size() == ConfigParam.PARAMS_COUNT.ordinal()) {
            configValues = tempConfig;
            PZLog.d("libpz", "loadMap success");
            return true;
        }
        PZLog.d("libpz", "loadMap failed  " + configValues.size());

        return false;
    }

    /**
     * The getters unbox a stored Integer, so they need their key to be present; isValid checks the
     * size before it calls them.
     */
    public synchronized int getCacheSizeInBytes() {
        return configValues.get(ConfigParam.LOCAL_CACHE_SIZE.ordinal());
    }

    public synchronized int getConcurrency() {
        return configValues.get(ConfigParam.CONCURRENCY.ordinal());
    }

    public synchronized int getConnectTimeoutInMs() {
        return configValues.get(ConfigParam.CONNECT_TIMEOUT.ordinal());
    }


    public synchronized int getReadTimeoutInMs() {
        return configValues.get(ConfigParam.READ_TIMEOUT.ordinal());
    }

    /**
     * All ranges are inclusive: concurrency 1 to 128, cache size 0 to 104,857,600 bytes (100 MiB),
     * and read and connect timeouts 0 to 60000 ms. The checks run in that order, and only the
     * first one that fails is logged.
     */
    public synchronized boolean isValid() {
        boolean isValid = true;
        if (configValues.size() == ConfigParam.PARAMS_COUNT.ordinal()) {
            if (getConcurrency() <= 128 && getConcurrency() >= 1) {
                if (getCacheSizeInBytes() <= 100 * 1024 * 1024 && getCacheSizeInBytes() >= 0) {
                    if (getReadTimeoutInMs() <= 60000 && getReadTimeoutInMs() >= 0) {
                        if (getConnectTimeoutInMs() <= 60000 && getConnectTimeoutInMs() >= 0) {
                            isValid = true;
                        } else {
                            PZLog.e("libpz", "config CONNECT_TIMEOUT value is out of range");
                            isValid = false;
                        }
                    } else {
                        PZLog.e("libpz", "config READ_TIMEOUT value is out of range");
                        isValid = false;
                    }
                } else {
                    PZLog.e("libpz", "config LOCAL_CACHE_SIZE value is out of range");
                    isValid = false;
                }
            } else {
                PZLog.e("libpz", "config CONCURRENCY value is out of range");
                isValid = false;
            }

        } else {
            isValid = false;
        }
        return isValid;
    }
}
