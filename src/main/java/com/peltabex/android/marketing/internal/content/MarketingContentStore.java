package com.peltabex.android.marketing.internal.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contents known to the marketing extension, by id.
 */
public class MarketingContentStore {
    private final Map<String, MarketingContent<?>> mContents = new ConcurrentHashMap<>();

    void put(MarketingContent<?> content) {
        mContents.put(content.getId(), content);
    }

    /** @return the content, or null for an unknown id. */
    public MarketingContent<?> get(String id) {
        return mContents.get(id);
    }

    public MarketingContent<?> remove(String id) {
        return mContents.remove(id);
    }
}
