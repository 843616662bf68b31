/*
 * Plain holder of a billboard's scope and handler; only classes in this package can construct it,
 * as BillboardManagerImpl does for each scope.
 */
package com.peltabex.android.marketing.internal.billboard;

import com.peltabex.android.marketing.PeltabexBillboard;

public class Billboard extends PeltabexBillboard {
    private final String mScope;
    private final Handler mHandler;

    Billboard(String scope, Handler handler) {
        mScope = scope;
        mHandler = handler;
    }

    @Override
    public String getScope() {
        return mScope;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
}
