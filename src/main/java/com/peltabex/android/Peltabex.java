package com.peltabex.android;

import android.content.Context;

import com.peltabex.android.analytics.session.PeltabexSessionInfo;
import com.peltabex.android.logger.PeltabexLogger;

public final class Peltabex {
    private static final PeltabexLogger sLogger = new PeltabexLogger();
    private static PeltabexCoreComponent sCore;

    private Peltabex() {
    }

    public static PeltabexContext createContext(Context context) {
        return new PeltabexContext(context.getApplicationContext(), getCore(context.getApplicationContext()));
    }

    /**
     * One core per process, that is per application object. The first context of the process
     * creates it, registers the extensions and starts a session.
     */
    private static synchronized PeltabexCoreComponent getCore(Context application) {
        if (sCore == null || sCore.mApplication != application) {
            sCore = new PeltabexCoreComponent(application, sLogger);
            PeltabexContext peltabex = new PeltabexContext(application, sCore);
            sCore.mExtensions.put(PeltabexMarketingExtension.NAME, new PeltabexMarketingExtension(peltabex));
            PeltabexSessionInfo.start(peltabex);
        }
        return sCore;
    }
}
