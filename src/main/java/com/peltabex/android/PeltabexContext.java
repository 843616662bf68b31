/*
 * Wraps an application context together with the core it belongs to, so code holding only a
 * context can reach the shared logger, the core and the extensions registered in it.
 */
package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.peltabex.android.logger.PeltabexLogger;

public class PeltabexContext extends ContextWrapper {
    private final PeltabexLogger mLogger;
    private final PeltabexCoreComponent mCore;

    PeltabexContext(Context base, PeltabexCoreComponent core) {
        super(base);
        mLogger = core.mLogger;
        mCore = core;
    }

    public PeltabexLogger getLogger() {
        return mLogger;
    }

    public PeltabexCoreComponent getCoreComponent() {
        return mCore;
    }

    /**
     * @return the extension registered under that name, or null.
     */
    public Object getPeltabexExtension(String name) {
        // Reads the core's concurrent map on each call, so an extension put after this context was
        // made is still found.
        return mCore.mExtensions.get(name);
    }
}
