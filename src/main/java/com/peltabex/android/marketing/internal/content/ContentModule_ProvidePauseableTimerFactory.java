/*
 * Dagger Factory that supplies a PauseableTimer from ContentModule.providePauseableTimer and fails
 * with NullPointerException if the module returns null.
 */
package com.peltabex.android.marketing.internal.content;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_ProvidePauseableTimerFactory implements Factory<PauseableTimer> {

    private final ContentModule module;

    public ContentModule_ProvidePauseableTimerFactory(ContentModule module) {
        assert module != null;
        this.module = module;
    }

    @Override
    public PauseableTimer get() {
        // No instance is kept here, so each get() may yield a new timer, depending on the module.
        return Preconditions.checkNotNull(module.providePauseableTimer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static Factory<PauseableTimer> create(ContentModule module) {
        return new ContentModule_ProvidePauseableTimerFactory(module);
    }

    /**
     * Bypasses the null check in get().
     */
    public static PauseableTimer proxyProvidePauseableTimer(ContentModule instance) {
        return instance.providePauseableTimer();
    }
}
