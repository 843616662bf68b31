/*
 * Groups the content actions and the context they run with. When a trigger fires,
 * MarketingContent.executeActions runs each queued action with the content. DetachAction and
 * DestroyAction do no work themselves: they post a DetachEvent or DestroyEvent carrying the
 * content's id on the context's bus, and the bus's subscribers handle it. MarketingContentFactory
 * builds both actions from the "action" name, and they share its one action context.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.analytics.internal.action.ActionContext;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.squareup.otto.Bus;

/**
 * The actions content can run, the context they run with, and the events they post.
 */
public final class MarketingContentActions {

    /**
     * Only a holder for the nested types, never instantiated.
     */
    private MarketingContentActions() {
    }

    /**
     * MarketingContentFactory shares this with everything it builds. WebViewContentMediator uses
     * the inherited mPeltabex as the Android Context of its web views, and
     * ContentTemplateWebViewClientFactory hands mBus to each client it makes.
     */
    public static class MarketingContentActionContext extends ActionContext {
        public final Bus mBus;
        public final CacheManager mCacheManager;
        public final ContentTemplateWebViewClientFactory mContentTemplateWebViewClientFactory;
        private final Schema mSchema;

        public MarketingContentActionContext(PeltabexContext peltabex, Bus bus, CacheManager cacheManager,
                ContentTemplateWebViewClientFactory contentTemplateWebViewClientFactory, Schema schema) {
            super(peltabex);
            mBus = bus;
            mCacheManager = cacheManager;
            mContentTemplateWebViewClientFactory = contentTemplateWebViewClientFactory;
            mSchema = schema;
        }

        public Schema getSchema() {
            return mSchema;
        }
    }

    /** The content asks to be detached from its billboard. */
    public static class DetachEvent {
        public final String mId;

        public DetachEvent(String id) {
            mId = id;
        }
    }

    /** The content asks to be detached and dropped. */
    public static class DestroyEvent {
        public final String mId;

        public DestroyEvent(String id) {
            mId = id;
        }
    }

    /** "detach": posts a DetachEvent for the content. */
    static class DetachAction extends Action<MarketingContent, MarketingContentActionContext> {
        DetachAction(MarketingContentActionContext actionContext) {
            super(actionContext);
        }

        @Override
        public void execute(MarketingContent content) {
            // Only the id goes on the bus, not the content itself.
            mActionContext.mBus.post(new DetachEvent(content.getId()));
        }
    }

    /** "destroy": posts a DestroyEvent for the content. */
    static class DestroyAction extends Action<MarketingContent, MarketingContentActionContext> {
        DestroyAction(MarketingContentActionContext actionContext) {
            super(actionContext);
        }

        @Override
        public void execute(MarketingContent content) {
            mActionContext.mBus.post(new DestroyEvent(content.getId()));
        }
    }
}
