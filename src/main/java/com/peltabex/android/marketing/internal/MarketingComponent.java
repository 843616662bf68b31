/*
 * Builds the marketing extension's objects once per core and hands them out. The constructor
 * creates the content store and the cache manager, then a web view client factory whose provider
 * reads the content factory lazily, then the action context that bundles context, bus, cache,
 * template factory and device schema, and then the content factory and the billboard manager. from
 * reaches the component through the extension registered in the core, and inject fills a
 * BillboardManagementService with the context and store providers.
 */
package com.peltabex.android.marketing.internal;

import android.content.Context;

import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService_MembersInjector;
import com.peltabex.android.marketing.internal.billboard.BillboardManagerImpl;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.peltabex.android.marketing.internal.content.ContentModule;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideCacheManagerFactory;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideFlexibleContentMediatorFactory;
import com.peltabex.android.marketing.internal.content.ContentModule_ProvideNoViewContentMediatorFactory;
import com.peltabex.android.marketing.internal.content.ContentTemplateWebViewClientFactory;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.MarketingContentFactory;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

/**
 * The marketing extension's object graph, one per core, wired by hand from ContentModule's
 * factories.
 */
public final class MarketingComponent {
    private final Provider<PeltabexContext> mPeltabexProvider;
    private final Provider<MarketingContentStore> mContentStoreProvider;
    private final CacheManager mCacheManager;
    private final MarketingContentFactory mContentFactory;
    private final BillboardManagerImpl mBillboardManager;

    public MarketingComponent(PeltabexContext peltabex) {
        ContentModule module = new ContentModule();
        // InstanceFactory wraps one object, so every get on these providers returns that same
        // context and, below, that same store.
        mPeltabexProvider = InstanceFactory.create(peltabex);
        mContentStoreProvider = InstanceFactory.create(new MarketingContentStore());
        // Resolved at once through the generated factory, so the cache is ready before the action
        // context below receives it.
        mCacheManager = ContentModule_ProvideCacheManagerFactory.create(module, mPeltabexProvider).get();
        ContentTemplateWebViewClientFactory templateFactory = new ContentTemplateWebViewClientFactory(
                peltabex.getLogger(), new Provider<MarketingContentFactory>() {
                    // Reads the field only when get is called, not now: mContentFactory is still
                    // unset at this point and is assigned further down, so get returns null until
                    // the constructor has finished.
                    @Override
                    public MarketingContentFactory get() {
                        return mContentFactory;
                    }
                });
        MarketingContentActions.MarketingContentActionContext actionContext =
                new MarketingContentActions.MarketingContentActionContext(peltabex,
                        peltabex.getCoreComponent().bus(), mCacheManager, templateFactory, new Schema(peltabex));
        mContentFactory = new MarketingContentFactory(actionContext, mContentStoreProvider.get(),
                ContentModule_ProvideFlexibleContentMediatorFactory.create(module).get(),
                ContentModule_ProvideNoViewContentMediatorFactory.create(module).get());
        // Registers itself on the core's bus, so loaded and destroyed content events reach it from
        // here on.
        mBillboardManager = new BillboardManagerImpl(peltabex);
    }

    /** The marketing component of the core the context belongs to. */
    public static MarketingComponent from(Context context) {
        // createContext goes through Peltabex.getCore, which builds a new core with its own
        // component if the context's application differs from the current core's.
        PeltabexMarketingExtension marketing = (PeltabexMarketingExtension) Peltabex.createContext(context)
                .getPeltabexExtension(PeltabexMarketingExtension.NAME);
        return marketing.getComponent();
    }

    public void inject(BillboardManagementService service) {
        BillboardManagementService_MembersInjector.create(mPeltabexProvider, mContentStoreProvider).injectMembers(service);
    }

    public MarketingContentStore contentStore() {
        return mContentStoreProvider.get();
    }

    public CacheManager cacheManager() {
        return mCacheManager;
    }

    public MarketingContentFactory contentFactory() {
        return mContentFactory;
    }

    public BillboardManagerImpl billboardManager() {
        return mBillboardManager;
    }
}
