package com.peltabex.android.marketing;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;

/**
 * Builds, shows and hides the content of one content provider, whose model is of type T.
 */
public abstract class PeltabexContentMediator<T> {

    /** The content provider name content JSON names this mediator by. */
    public abstract String getContentProvider();

    public abstract T buildContentModel(MarketingContent<T> content,
            MarketingContentActions.MarketingContentActionContext actionContext, JsonObject model);

    public abstract View buildContentView(MarketingContent<T> content,
            MarketingContentActions.MarketingContentActionContext actionContext);

    public abstract void startManagement(PeltabexBillboard.AttachParameters params,
            MarketingContent<T> content, Context context);

    public abstract void displayContent(MarketingContent<T> content, FragmentManager fragmentManager,
            BillboardFragment fragment);

    public abstract void hideContent(MarketingContent<T> content, FragmentManager fragmentManager,
            BillboardFragment fragment);
}
