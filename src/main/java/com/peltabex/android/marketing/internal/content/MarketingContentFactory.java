/*
 * Turns JSON into marketing contents and actions. A content is routed by its "content_provider" to
 * the mediator registered for it; that mediator builds the model, the content is stored by id, and
 * then the mediator builds the view. An action is chosen by its "action" name, and every content
 * and action made shares the one action context given here.
 */
package com.peltabex.android.marketing.internal.content;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.marketing.PeltabexContentMediator;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes contents from their JSON ({"id", "content_provider", "scope", "model"}) and actions from
 * theirs ({"action": name, ...}).
 */
public class MarketingContentFactory {
    private final MarketingContentActions.MarketingContentActionContext mActionContext;
    private final MarketingContentStore mContentStore;
    private final Map<String, PeltabexContentMediator<?>> mMediators = new HashMap<>();

    public MarketingContentFactory(MarketingContentActions.MarketingContentActionContext actionContext,
            MarketingContentStore contentStore, PeltabexContentMediator<?>... mediators) {
        mActionContext = actionContext;
        mContentStore = contentStore;
        for (PeltabexContentMediator<?> mediator : mediators) {
            // Keyed by each mediator's content provider; a later mediator with the same provider
            // replaces an earlier one.
            mMediators.put(mediator.getContentProvider(), mediator);
        }
    }

    /**
     * Makes the content with the mediator of its content provider, which builds its model, keeps
     * it in the store and has the mediator build its view.
     */
    public MarketingContent<?> createContent(JsonObject json) throws PeltabexException {
        // stringOf gives null for an absent or non-primitive value. A missing id then fails the
        // empty check below, and a missing provider finds no mediator unless one was registered
        // with a null provider.
        String id = stringOf(json, "id");
        String provider = stringOf(json, "content_provider");
        if (TextUtils.isEmpty(id)) {
            throw new PeltabexException("Content without id: " + json);
        }
        PeltabexContentMediator<?> mediator = mMediators.get(provider);
        if (mediator == null) {
            throw new PeltabexException("Unknown content provider: " + provider);
        }
        return createContent(id, stringOf(json, "scope"), mediator, json.get("model"));
    }

    private <T> MarketingContent<T> createContent(String id, String scope, PeltabexContentMediator<T> mediator,
            JsonElement model) {
        MarketingContent<T> content = new MarketingContent<>(id, scope, mediator);
        // A missing or non-object model becomes an empty JsonObject, so the mediator always
        // receives an object; for example "model": [1] yields {}.
        content.setContentModel(mediator.buildContentModel(content, mActionContext,
                model != null && model.isJsonObject() ? model.getAsJsonObject() : new JsonObject()));
        // Storing replaces any earlier content with the same id. The model is set before
        // buildContentView runs, which WebViewContentMediator needs because it reads the template
        // through getContentModel.
        mContentStore.put(content);
        content.setContentView(mediator.buildContentView(content, mActionContext));
        return content;
    }

    public Action<MarketingContent, MarketingContentActions.MarketingContentActionContext> createAction(JsonObject json)
            throws PeltabexException {
        String name = stringOf(json, "action");
        if ("detach".equals(name)) {
            return new MarketingContentActions.DetachAction(mActionContext);
        } else if ("destroy".equals(name)) {
            return new MarketingContentActions.DestroyAction(mActionContext);
        }
        // Any other name, including an absent one (null), throws.
        throw new PeltabexException("Unknown action: " + name);
    }

    private static String stringOf(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
