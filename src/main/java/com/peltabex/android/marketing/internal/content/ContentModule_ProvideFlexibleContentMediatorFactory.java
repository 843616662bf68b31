/*
 * Dagger Factory that hands out the FlexibleInAppContentMediator returned by
 * ContentModule.provideFlexibleContentMediator, which takes no dependencies.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvideFlexibleContentMediatorFactory implements Factory<FlexibleInAppContentMediator> {

    private final ContentModule module;

    public ContentModule_ProvideFlexibleContentMediatorFactory(ContentModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public FlexibleInAppContentMediator get() {
        // Each call asks the module again and throws NullPointerException if the module returns
        // null.
        return Preconditions.checkNotNull(module.provideFlexibleContentMediator(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<FlexibleInAppContentMediator> create(ContentModule module) {
        return new ContentModule_ProvideFlexibleContentMediatorFactory(module);
    }

    /**
     * Skips the null check that get() performs.
     */
    public static FlexibleInAppContentMediator proxyProvideFlexibleContentMediator(ContentModule instance) {
        return instance.provideFlexibleContentMediator();
    }
}
