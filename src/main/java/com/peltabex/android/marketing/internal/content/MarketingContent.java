package com.peltabex.android.marketing.internal.content;

import android.view.View;

import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.billboard.Billboard;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One piece of marketing content: its id, the billboard scope it is for, the mediator of its
 * content provider, the model and view that mediator built, and the actions queued by trigger.
 */
public class MarketingContent<T> {

    /** Posted when the content's view has loaded. */
    public static class LoadedEvent {
        public final MarketingContent<?> mContent;

        LoadedEvent(MarketingContent<?> content) {
            mContent = content;
        }
    }

    /** Posted when the content's view failed to load. */
    public static class LoadFailedEvent {
        public final MarketingContent<?> mContent;

        LoadFailedEvent(MarketingContent<?> content) {
            mContent = content;
        }
    }

    private final String mId;
    private final String mScope;
    private final PeltabexContentMediator<T> mMediator;
    private final Map<String, List<Action>> mTriggeredActions = new HashMap<>();
    private T mContentModel;
    private View mContentView;
    private Billboard mBoundBillboard;

    MarketingContent(String id, String scope, PeltabexContentMediator<T> mediator) {
        mId = id;
        mScope = scope;
        mMediator = mediator;
    }

    public String getId() {
        return mId;
    }

    public String getScope() {
        return mScope;
    }

    public PeltabexContentMediator<T> getMediator() {
        return mMediator;
    }

    public T getContentModel() {
        return mContentModel;
    }

    public View getContentView() {
        return mContentView;
    }

    public Billboard getBoundBillboard() {
        return mBoundBillboard;
    }

    public void bindBillboard(Billboard billboard) {
        mBoundBillboard = billboard;
    }

    void setContentModel(T model) {
        mContentModel = model;
    }

    void setContentView(View view) {
        mContentView = view;
    }

    public void markLoaded(Bus bus) {
        bus.post(new LoadedEvent(this));
    }

    public void markLoadFailed(Bus bus) {
        bus.post(new LoadFailedEvent(this));
    }

    /** Queues an action to run each time the trigger fires. */
    public synchronized void appendTriggeredActionList(String trigger, Action action) {
        List<Action> actions = mTriggeredActions.get(trigger);
        if (actions == null) {
            actions = new ArrayList<>();
            mTriggeredActions.put(trigger, actions);
        }
        actions.add(action);
    }

    /** Runs the actions queued under the trigger, in the order they were queued. */
    @SuppressWarnings("unchecked")
    public void executeActions(String trigger) {
        List<Action> actions;
        synchronized (this) {
            List<Action> queued = mTriggeredActions.get(trigger);
            actions = queued == null ? new ArrayList<Action>() : new ArrayList<>(queued);
        }
        for (Action action : actions) {
            action.execute(this);
        }
    }
}
