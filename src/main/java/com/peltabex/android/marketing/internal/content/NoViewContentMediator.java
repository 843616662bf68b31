/*
 * Handles content that has nothing to show. The model is an empty object, building the view marks
 * the content loaded at once and returns no view, and management is handed to the billboard
 * management service. Display and hide do nothing.
 */
package com.peltabex.android.marketing.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

public class NoViewContentMediator extends PeltabexContentMediator<NoViewContentMediator.Model> {

    public static final String CONTENT_PROVIDER = "no_view";

    NoViewContentMediator() {}

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    public Model buildContentModel(MarketingContent<Model> content,
            MarketingContentActions.MarketingContentActionContext actionContext, JsonObject model) {
        // The JSON model is ignored; every content gets a fresh empty Model.
        return new Model();
    }

    @Override
    public View buildContentView(MarketingContent<Model> content,
            MarketingContentActions.MarketingContentActionContext actionContext) {
        // With nothing to load, the content is marked loaded on the bus at once, and the null
        // return means no view.
        content.markLoaded(actionContext.mBus);
        return null;
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters params,
            MarketingContent<Model> content, Context context) {
        // Management runs through the billboard service, started with this content and context.
        BillboardManagementService.start(content, context);
    }

    /**
     * No view exists, so there is nothing to show or hide.
     */
    @Override
    public void displayContent(MarketingContent<Model> content, FragmentManager fragmentManager,
            BillboardFragment fragment) {

    }

    @Override
    public void hideContent(MarketingContent<Model> content, FragmentManager fragmentManager,
            BillboardFragment fragment) {

    }

    /**
     * Has no fields; it only fills the model type parameter.
     */
    static class Model {

        Model() {
        }
    }
}
