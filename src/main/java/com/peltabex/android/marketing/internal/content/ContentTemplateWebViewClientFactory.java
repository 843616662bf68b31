/*
 * Builds the flexible template web view clients for web view content. Every client gets the same
 * Gson, JsonParser and logger held here, the bus carried by the action context, the user attribute
 * connector passed in, and a MarketingContentFactory taken from the provider at each call.
 */
package com.peltabex.android.marketing.internal.content;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;

import javax.inject.Provider;

/**
 * Makes the web view clients of template content.
 */
public class ContentTemplateWebViewClientFactory {
    private final Gson mGson = new Gson();
    private final JsonParser mJsonParser = new JsonParser();
    private final PeltabexLogger mLogger;
    private final Provider<MarketingContentFactory> mContentFactoryProvider;

    public ContentTemplateWebViewClientFactory(PeltabexLogger logger,
            Provider<MarketingContentFactory> contentFactoryProvider) {
        mLogger = logger;
        mContentFactoryProvider = contentFactoryProvider;
    }

    FlexibleContentTemplateWebViewClient createFlexibleWebViewClient(MarketingContent<MarketingContentModel> content,
            UserAttributeConnector userAttributeConnector,
            MarketingContentActions.MarketingContentActionContext actionContext) {
        // The provider is asked on every call rather than once in the constructor, so the content
        // factory is resolved only when a client is built.
        return new FlexibleContentTemplateWebViewClient(content, actionContext.mBus, mGson, mJsonParser, mLogger,
                mContentFactoryProvider.get(), userAttributeConnector, actionContext);
    }
}
