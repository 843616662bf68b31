/*
 * Gives marketing code typed read and write access to user attributes. Each getter and each put
 * overload passes its arguments straight to the matching static method of PeltabexUserAttributes,
 * together with the context stored at construction, so all calls on one instance share that
 * context. The class holds no other state and adds no checks or conversion of its own.
 */
package com.peltabex.android.marketing.internal;

import com.peltabex.android.analytics.internal.action.ActionContext;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;

import java.util.Date;

public class UserAttributeConnector {

    /**
     * Only its mPeltabex field is read, once per call rather than cached, so each call passes
     * whatever value that field holds at that moment.
     */
    private final ActionContext mActionContext;

    public UserAttributeConnector(ActionContext actionContext) {
        mActionContext = actionContext;
    }

    public String getString(final String key) {
        return PeltabexUserAttributes.getString(mActionContext.mPeltabex, key);
    }

    public Integer getInteger(final String key) {
        return PeltabexUserAttributes.getInteger(mActionContext.mPeltabex, key);
    }

    public Boolean getBoolean(final String key) {
        return PeltabexUserAttributes.getBoolean(mActionContext.mPeltabex, key);
    }

    public Float getFloat(final String key) {
        return PeltabexUserAttributes.getFloat(mActionContext.mPeltabex, key);
    }

    public Date getDatetime(final String key) {
        return PeltabexUserAttributes.getDatetime(mActionContext.mPeltabex, key);
    }

    public void put(String key, String value) {
        PeltabexUserAttributes.put(mActionContext.mPeltabex, key, value);
    }

    public void put(String key, Integer value) {
        PeltabexUserAttributes.put(mActionContext.mPeltabex, key, value);
    }

    public void put(String key, Boolean value) {
        PeltabexUserAttributes.put(mActionContext.mPeltabex, key, value);
    }

    public void put(String key, Float value) {
        PeltabexUserAttributes.put(mActionContext.mPeltabex, key, value);
    }

    public void put(String key, Date value) {
        PeltabexUserAttributes.put(mActionContext.mPeltabex, key, value);
    }

}
