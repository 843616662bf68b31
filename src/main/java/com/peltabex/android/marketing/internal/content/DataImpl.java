/*
 * Holds the typed properties of one piece of marketing content and maps named events to action
 * triggers. Package code fills it through the putProperty overloads, setRawData and putDispatch.
 * Callers then read values by tag and record events; each event looks up a trigger and passes it
 * to executeActions on the owning MarketingContent. Each value type has its own map, so one tag
 * can hold a string and an int at the same time. The get…Properties methods flatten a map into a
 * JSONObject.
 */
package com.peltabex.android.marketing.internal.content;

import android.text.TextUtils;

import com.peltabex.android.marketing.PeltabexData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataImpl implements PeltabexData {

    private Map<String, String> mStringMap;
    private Map<String, Boolean> mBooleanMap;
    private Map<String, Integer> mIntMap;
    private Map<String, Float> mFloatMap;
    private Map<String, PeltabexData.Color> mColorMap;
    private Map<String, PeltabexData.Image> mImageMap;
    private JSONObject mRawData;
    private Map<String, String> mDispatchMap;
    private MarketingContent mContent;

    /**
     * Every map starts empty and raw data starts null, so each getter returns null until the
     * matching put call.
     */
    DataImpl(MarketingContent content) {
        mStringMap = new HashMap<String, String>();
        mBooleanMap = new HashMap<String, Boolean>();
        mIntMap = new HashMap<String, Integer>();
        mFloatMap = new HashMap<String, Float>();
        mColorMap = new HashMap<String, PeltabexData.Color>();
        mImageMap = new HashMap<String, PeltabexData.Image>();
        mRawData = null;
        mDispatchMap = new HashMap<String, String>();
        mContent = content;
    }

    /**
     * Putting a tag twice replaces the earlier value, but only in that type's map.
     */
    void putProperty(String tag, String value) {
        mStringMap.put(tag, value);
    }
    void putProperty(String tag, Boolean value) {
        mBooleanMap.put(tag, value);
    }
    void putProperty(String tag, Integer value) {
        mIntMap.put(tag, value);
    }
    void putProperty(String tag, Float value) {
        mFloatMap.put(tag, value);
    }
    void putProperty(String tag, PeltabexData.Color value) {
        mColorMap.put(tag, value);
    }
    void putProperty(String tag, PeltabexData.Image value) {
        mImageMap.put(tag, value);
    }
    void setRawData(JSONObject rawData) {
        mRawData = rawData;
    }
    /**
     * Keys are event names such as content_clicked; the value is the trigger string passed to
     * executeActions.
     */
    void putDispatch(String tag, String trigger) {
        mDispatchMap.put(tag, trigger);
    }

    // Properties
    @Override
    public String getString(String tag) {
        return mStringMap.get(tag);
    }
    @Override
    public Boolean getBoolean(String tag) {
        return mBooleanMap.get(tag);
    }
    @Override
    public Integer getInt(String tag) {
        return mIntMap.get(tag);
    }
    @Override
    public Float getFloat(String tag) {
        return mFloatMap.get(tag);
    }
    @Override
    public PeltabexData.Color getColor(String tag) {
        return mColorMap.get(tag);
    }
    @Override
    public PeltabexData.Image getImage(String tag) {
        return mImageMap.get(tag);
    }
    @Override
    public JSONObject getRawData() {
        return mRawData;
    }

    // Dispatch
    @Override
    public void recordImpressionEvent() {
        dispatch(ContentDispatch.CONTENT_DISPLAYED);
    }
    @Override
    public void recordClickEvent() {
        dispatch(ContentDispatch.CONTENT_CLICKED);
    }
    @Override
    public void recordDismissEvent() {
        dispatch(ContentDispatch.CONTENT_DISMISSED);
    }
    /**
     * Accepts any event name: record("content_clicked") acts like recordClickEvent but also
     * reports whether a trigger existed.
     */
    @Override
    public boolean record(String eventName) {
        return dispatch(ContentDispatch.from(eventName));
    }
    /**
     * Fires only the content_finished trigger and leaves every map as it is.
     */
    @Override
    public void destroy() {
        dispatch(ContentDispatch.CONTENT_FINISHED);
    }

    /**
     * Example: with content_clicked mapped to "t1", a click finds "t1", calls executeActions("t1")
     * and returns true. With no entry, or an empty string, TextUtils.isEmpty is true, so it
     * returns false without calling the content.
     */
    private boolean dispatch(ContentDispatch dispatch) {
        String trigger = mDispatchMap.get(dispatch.getName());
        boolean dispatched;

        if (!TextUtils.isEmpty(trigger)) {
            mContent.executeActions(trigger);
            dispatched = true;
        } else {
            dispatched = false;
        }

        return dispatched;
    }

    // Properties as JSON
    public JSONObject getStringProperties() {
        return getJSONObject(mStringMap);
    }
    public JSONObject getBooleanProperties() {
        return getJSONObject(mBooleanMap);
    }
    public JSONObject getIntProperties() {
        return getJSONObject(mIntMap);
    }
    public JSONObject getFloatProperties() {
        return getJSONObject(mFloatMap);
    }
    public JSONObject getColorProperties() {
        return getJSONObject(mColorMap);
    }
    /**
     * Each Image becomes JSON by parsing its toString() output. An image whose text is not a valid
     * JSON object throws JSONException and is silently left out.
     */
    public JSONObject getImageProperties() {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, PeltabexData.Image> entry : mImageMap.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), new JSONObject(entry.getValue().toString()));
            } catch (JSONException e) { }
        }
        return jsonObject;
    }
    /**
     * Copies entries one at a time. An entry that JSONObject.put rejects, such as a NaN or
     * infinite Float, is dropped and the rest are kept.
     */
    private <T> JSONObject getJSONObject(Map<String, T> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) { }
        }
        return jsonObject;
    }

    /**
     * Wraps an event name. The four constants are the built-in events, and from() makes a new
     * instance for any other name, so dispatch compares events only through getName().
     */
    private static class ContentDispatch {
        private static final ContentDispatch CONTENT_DISPLAYED = from("content_displayed");
        private static final ContentDispatch CONTENT_CLICKED = from("content_clicked");
        private static final ContentDispatch CONTENT_DISMISSED = from("content_dismissed");
        private static final ContentDispatch CONTENT_FINISHED = from("content_finished");

        private final String mName;

        private static ContentDispatch from(String name) {
            return new ContentDispatch(name);
        }

        private ContentDispatch(String name) {
            mName = name;
        }

        private String getName() {
            return mName;
        }
    }
}
