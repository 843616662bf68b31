/*
 * Dagger Factory that builds a CacheManager by calling ContentModule.provideCacheManager with a
 * PeltabexContext taken from its provider. Each get() calls the module again, so whether instances
 * are shared depends on how the factory is wrapped.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_ProvideCacheManagerFactory implements Factory<CacheManager> {

    private final ContentModule module;

    private final Provider<PeltabexContext> peltabexProvider;

    /**
     * These checks are Java asserts and run only when assertions are enabled; otherwise a null
     * argument is stored and fails later in get().
     */
    public ContentModule_ProvideCacheManagerFactory(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        assert module != null;
        this.module = module;
        assert peltabexProvider != null;
        this.peltabexProvider = peltabexProvider;
    }

    @Override
    public CacheManager get() {
        // checkNotNull turns a null from the module into a NullPointerException carrying this
        // message.
        return Preconditions.checkNotNull(module.provideCacheManager(peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<CacheManager> create(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        return new ContentModule_ProvideCacheManagerFactory(module, peltabexProvider);
    }

    /**
     * Calls the module directly, without the non-null check that get() applies.
     */
    public static CacheManager proxyProvideCacheManager(ContentModule instance, PeltabexContext peltabex) {
        return instance.provideCacheManager(peltabex);
    }
}
