/*
 * Gives in-app content the provider id "peltabex_iam" and builds its web view client through the
 * factory held by the action context, so the flexible template client drives this content's web
 * view.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.marketing.internal.UserAttributeConnector;

/**
 * Content mediator whose web view is driven by the flexible template web view client.
 */
public class FlexibleInAppContentMediator extends WebViewContentMediator {

    public static final String CONTENT_PROVIDER = "peltabex_iam";

    @Override
    public String getContentProvider() {
        return CONTENT_PROVIDER;
    }

    @Override
    FlexibleContentTemplateWebViewClient createWebView(
            MarketingContent<MarketingContentModel> content,
            MarketingContentActions.MarketingContentActionContext actionContext,
            UserAttributeConnector userAttributeConnector
    ) {
        // The factory receives the content, the attribute connector and the action context
        // unchanged.
        return actionContext.mContentTemplateWebViewClientFactory.createFlexibleWebViewClient(content, userAttributeConnector, actionContext);
    }
}
