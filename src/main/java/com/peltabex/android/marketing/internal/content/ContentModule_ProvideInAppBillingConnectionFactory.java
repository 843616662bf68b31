/*
 * Dagger Factory that produces an InAppBillingConnection from
 * ContentModule.provideInAppBillingConnection. It stores the module and a PeltabexContext
 * provider, and each get() pulls the context from that provider at call time, not when the factory
 * is created.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.billboard.InAppBillingConnection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentModule_ProvideInAppBillingConnectionFactory implements Factory<InAppBillingConnection> {

    private final ContentModule module;

    private final Provider<PeltabexContext> peltabexProvider;

    /**
     * The null checks are Java asserts and do nothing when assertions are off.
     */
    public ContentModule_ProvideInAppBillingConnectionFactory(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        assert module != null;
        this.module = module;
        assert peltabexProvider != null;
        this.peltabexProvider = peltabexProvider;
    }

    @Override
    public InAppBillingConnection get() {
        // A null return from the module becomes a NullPointerException with this message.
        return Preconditions.checkNotNull(module.provideInAppBillingConnection(peltabexProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<InAppBillingConnection> create(ContentModule module, Provider<PeltabexContext> peltabexProvider) {
        return new ContentModule_ProvideInAppBillingConnectionFactory(module, peltabexProvider);
    }

    /**
     * Lets callers supply the context themselves, with no null check on the result.
     */
    public static InAppBillingConnection proxyProvideInAppBillingConnection(ContentModule instance, PeltabexContext peltabex) {
        return instance.provideInAppBillingConnection(peltabex);
    }
}
