package com.peltabex.android;

import com.peltabex.android.marketing.internal.MarketingComponent;

/**
 * The marketing extension of the core, registered under {@link #NAME}.
 */
public class PeltabexMarketingExtension {
    public static final String NAME = "com.peltabex.extension.marketing";

    private final MarketingComponent mComponent;

    PeltabexMarketingExtension(PeltabexContext peltabex) {
        mComponent = new MarketingComponent(peltabex);
    }

    public MarketingComponent getComponent() {
        return mComponent;
    }
}
