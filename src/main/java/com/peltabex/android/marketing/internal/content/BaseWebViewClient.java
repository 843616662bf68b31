/*
 * A WebViewClient that overrides none of the WebViewClient callbacks and only holds the content,
 * event bus, JSON tools, logger, factory and user attribute connector, which package code reads
 * through package-private final fields.
 */
package com.peltabex.android.marketing.internal.content;

import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.squareup.otto.Bus;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;

public class BaseWebViewClient extends WebViewClient {
    final MarketingContent<MarketingContentModel> mMarketingContent;
    final Bus mBus;
    final Gson mGson;
    final JsonParser mJsonParser;
    final MarketingContentFactory mMarketingContentFactory;
    final PeltabexLogger mLogger;
    final UserAttributeConnector mUserAttributeConnector;

    /**
     * The argument order differs from the field order, with logger before factory, so positional
     * callers must follow this signature.
     */
    public BaseWebViewClient(MarketingContent<MarketingContentModel> content, Bus bus, Gson gson, JsonParser jsonParser, PeltabexLogger logger, MarketingContentFactory factory, UserAttributeConnector userAttributeConnector) {
        mMarketingContent = content;
        mBus = bus;
        mGson = gson;
        mJsonParser = jsonParser;
        mLogger = logger;
        mMarketingContentFactory = factory;
        mUserAttributeConnector = userAttributeConnector;
    }
}
