package com.peltabex.android.analytics.internal.action;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * An action run on a target of type T. A synchronous action is done when execute returns; an
 * asynchronous one runs its completion handler when it is done. Its error and results can be read
 * afterwards.
 */
public abstract class Action<T, U extends ActionContext> {
    protected final U mActionContext;
    protected Runnable mCompletionHandler;
    protected JsonObject mError;
    protected JsonArray mResults;

    protected Action(U actionContext) {
        mActionContext = actionContext;
    }

    public abstract void execute(T target);

    public void setCompletionHandler(Runnable completionHandler) {
        mCompletionHandler = completionHandler;
    }

    public boolean isSynchronous() {
        return true;
    }

    public JsonObject getError() {
        return mError;
    }

    public JsonArray getResults() {
        return mResults;
    }
}
