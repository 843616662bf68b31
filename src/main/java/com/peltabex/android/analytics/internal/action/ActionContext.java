/*
 * Holds the Peltabex context an action runs with, as a public final field set once.
 */
package com.peltabex.android.analytics.internal.action;

import com.peltabex.android.PeltabexContext;

/**
 * What an action runs with.
 */
public class ActionContext {
    public final PeltabexContext mPeltabex;

    public ActionContext(PeltabexContext peltabex) {
        mPeltabex = peltabex;
    }
}
