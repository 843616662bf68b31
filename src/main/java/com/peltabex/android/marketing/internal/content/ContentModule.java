/*
 * Supplies the marketing component's dependencies: a cache manager, two content mediators, a
 * billing connection and a pausable timer, each built fresh on every call. MarketingComponent
 * reaches the cache and mediator methods through generated factories.
 */
package com.peltabex.android.marketing.internal.content;

import android.support.annotation.NonNull;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;
import com.peltabex.android.marketing.internal.cache.Asset;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import java.io.IOException;

/**
 * What the marketing component takes from outside its own classes.
 */
public class ContentModule {
    private static final String LOG_TAG = ContentModule.class.getSimpleName();
    static final String CACHE_DIRECTORY = "peltabexMarketing";
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, computed in long because of the 50L.
     */
    static final long MAX_CACHE_SIZE_BYTES = 50L * 1024 * 1024;

    /**
     * The asset cache in the external cache dir, started (files its manifest doesn't name are
     * purged); a stub cache when there is no external cache dir.
     */
    CacheManager provideCacheManager(final PeltabexContext peltabex) {
        try {
            CacheManager cacheManager = CacheManager.Default.create(peltabex, CACHE_DIRECTORY, MAX_CACHE_SIZE_BYTES,
                    new CacheManager.Listener() {
                        @Override
                        public void onFileDeleted(@NonNull String partnerIds, float currentCacheSize,
                                float currentCacheLimit, float videoSize, long deletionTimestamp,
                                long downloadTimestamp, long lastUpdatedTimestamp, boolean videoDisplayed,
                                int reasonId) {
                            // Only the partner ids and the reason id are logged; the size and
                            // timestamp arguments are not used.
                            peltabex.getLogger().d(LOG_TAG, "Deleted cached file of " + partnerIds + " reason=" + reasonId);
                        }

                        // Asset deletions are ignored here.
                        @Override
                        public void onAssetDeleted(Asset asset) {
                        }
                    });
            // Inside the try, so an IOException from creating or starting the cache gives the stub
            // instead of failing the component.
            cacheManager.startup();
            return cacheManager;
        } catch (IOException e) {
            peltabex.getLogger().w(LOG_TAG, "No asset cache: " + e.getMessage());
            // The component still builds with this stub; the warning above records the reason.
            return CacheManager.Stub.create();
        }
    }

    FlexibleInAppContentMediator provideFlexibleContentMediator() {
        return new FlexibleInAppContentMediator();
    }

    NoViewContentMediator provideNoViewContentMediator() {
        return new NoViewContentMediator();
    }

    InAppBillingConnection provideInAppBillingConnection(PeltabexContext peltabex) {
        return new InAppBillingConnection(peltabex);
    }

    PauseableTimer providePauseableTimer() {
        return new PauseableTimer();
    }
}
