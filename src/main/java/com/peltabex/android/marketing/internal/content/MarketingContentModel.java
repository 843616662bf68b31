package com.peltabex.android.marketing.internal.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The model of web view content: the template page ("template", HTML) and the context the page
 * is given ("context", any JSON).
 */
public class MarketingContentModel {
    private final String mTemplate;
    private final JsonElement mContext;

    MarketingContentModel(JsonObject model) {
        JsonElement template = model.get("template");
        mTemplate = template == null || template.isJsonNull() ? null : template.getAsString();
        mContext = model.get("context");
    }

    String getTemplate() {
        return mTemplate;
    }

    /** @return the context, or null when the model has none. */
    public JsonElement getContext() {
        return mContext;
    }
}
