/*
 * Dagger Factory that returns whatever ContentModule.provideNoViewContentMediator gives and
 * rejects null.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideNoViewContentMediatorFactory implements Factory<NoViewContentMediator> {

    private final ContentModule module;

    public ContentModule_ProvideNoViewContentMediatorFactory(ContentModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public NoViewContentMediator get() {
        // Calls the module on every invocation, so whether instances are shared is up to the
        // module or a scoping wrapper.
        return Preconditions.checkNotNull(module.provideNoViewContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<NoViewContentMediator> create(ContentModule module) {
        return new ContentModule_ProvideNoViewContentMediatorFactory(module);
    }

    /**
     * Direct call without the null check that get() applies.
     */
    public static NoViewContentMediator proxyProvideNoViewContentMediator(ContentModule instance) {
        return instance.provideNoViewContentMediator();
    }
}
