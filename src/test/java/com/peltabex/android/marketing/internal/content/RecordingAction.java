/*
 * Test action that appends its name to a shared list when executed, so tests can assert which
 * triggers ran and in what order.
 */
package com.peltabex.android.marketing.internal.content;

import com.peltabex.android.analytics.internal.action.Action;

import java.util.List;

/** Test action: records its name when run. */
class RecordingAction extends Action<MarketingContent, MarketingContentActions.MarketingContentActionContext> {
    private final String mName;
    /**
     * List owned by the test, filled in execution order by every action that shares it.
     */
    private final List<String> mRan;

    RecordingAction(String name, List<String> ran) {
        super(null);
        mName = name;
        mRan = ran;
    }

    @Override
    public void execute(MarketingContent content) {
        mRan.add(mName);
    }
}
