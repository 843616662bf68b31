package com.peltabex.android;

import android.content.Context;

import com.peltabex.android.logger.PeltabexLogger;

public final class Peltabex {
    private static final PeltabexLogger sLogger = new PeltabexLogger();

    private Peltabex() {
    }

    public static PeltabexContext createContext(Context context) {
        return new PeltabexContext(context.getApplicationContext(), sLogger);
    }
}
