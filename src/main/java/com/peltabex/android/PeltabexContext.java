package com.peltabex.android;

import android.content.Context;
import android.content.ContextWrapper;

import com.peltabex.android.logger.PeltabexLogger;

public class PeltabexContext extends ContextWrapper {
    private final PeltabexLogger mLogger;

    PeltabexContext(Context base, PeltabexLogger logger) {
        super(base);
        mLogger = logger;
    }

    public PeltabexLogger getLogger() {
        return mLogger;
    }
}
