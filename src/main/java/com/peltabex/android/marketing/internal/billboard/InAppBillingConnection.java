package com.peltabex.android.marketing.internal.billboard;

import com.peltabex.android.PeltabexContext;

/**
 * The marketing SDK's connection for in-app billing content; nothing uses it yet.
 */
public class InAppBillingConnection {
    private final PeltabexContext mPeltabex;

    public InAppBillingConnection(PeltabexContext peltabex) {
        mPeltabex = peltabex;
    }
}
