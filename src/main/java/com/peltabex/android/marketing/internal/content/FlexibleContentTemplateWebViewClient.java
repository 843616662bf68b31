package com.peltabex.android.marketing.internal.content;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Bus;
import com.peltabex.android.PeltabexCoreComponent;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.analytics.provider.PeltabexOptOutStatus;
import com.peltabex.android.analytics.session.PeltabexSessionInfo;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Scheduler;
import rx.Single;
import rx.functions.Action1;

class FlexibleContentTemplateWebViewClient extends BaseWebViewClient {

    private static final String CACHED_CONTENT_SCHEME = "usf://";
    /**
     * The page navigates to these URLs to report that the template finished or failed loading;
     * they are matched by prefix, so any query text after them is ignored.
     */
    private static final String FLEXIBLE_CONTENT_READY = "up://contentReady";
    private static final String FLEXIBLE_CONTENT_FAILED = "up://contentFailed";
    private static final String DISPATCH_SCHEME = "up://";
    private static final String DISPATCH_PARAM_KEY_CALLBACK_ID = "callback";
    /**
     * Three %s slots: the callback id as a quoted JS string, then the results array and the errors
     * array, each written as JSON text or the word null.
     */
    private static final String DISPATCH_CALLBACK = "javascript:peltabex.callback(%s, %s, %s)";
    /**
     * The first slot takes the content model's context JSON and the second the device data object.
     * The inline function divides screen.width and screen.height by window.devicePixelRatio before
     * processContext sees them, so 1080 with a ratio of 3 becomes 360.
     */
    private static final String INJECT_CONTEXT = "javascript:peltabex.processContext(%s, (function(deviceData){deviceData[\"screen.width\"] /= window.devicePixelRatio; deviceData[\"screen.height\"] /= window.devicePixelRatio; return deviceData;})(%s))";
    private static final String DISPATCH_CUSTOM_ACTION_OPTIONS = "options";
    private static final String DISPATCH_CUSTOM_ACTION = "action";
    private static final String DISPATCH_CUSTOM_ATTRIBUTE_COMMAND = "user";

    private final CacheManager mCacheManager;
    private final MarketingContentActions.MarketingContentActionContext mActionContext;
    private final Schema mSchema;
    /**
     * Set true on the ready signal, and false on the failed signal or when context injection
     * fails.
     */
    private boolean mIsTemplateLoaded = false;

    public FlexibleContentTemplateWebViewClient(MarketingContent<MarketingContentModel> marketingContent, Bus bus,
                                                Gson gson, JsonParser jsonParser, PeltabexLogger logger,
                                                MarketingContentFactory marketingContentFactory,
                                                UserAttributeConnector userAttributeConnector,
                                                MarketingContentActions.MarketingContentActionContext actionContext) {
        super(marketingContent, bus, gson, jsonParser, logger, marketingContentFactory, userAttributeConnector);
        mActionContext = actionContext;
        // Cached file lookup and the device data schema both come from the shared action context.
        mCacheManager = actionContext.mCacheManager;
        mSchema = actionContext.getSchema();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleContentStateCallback(url) ||
               handleActionDispatch(view, url) ||
               handleCustomAttributeCommandDispatch(view, url) ||
               super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Overwriting shouldInterceptRequest because we intercept requests for
     * the cached files.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url.startsWith(CACHED_CONTENT_SCHEME)) {
            try {
                // Strip the scheme so only the cache name remains.
                String file = url.substring(CACHED_CONTENT_SCHEME.length());
                File fileObj = new File(mCacheManager.getLocalUri(file).getPath());
                FileInputStream fis = new FileInputStream(fileObj);
                // Empty MIME type and encoding are passed; the file stream becomes the response
                // body.
                return new WebResourceResponse("", "", fis);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // A missing file ends here too; null means no interception, so the WebView loads the URL
        // itself.
        return null;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Every finished page load triggers a fresh context injection.
        injectContext(view);
    }

    /**
     * Builds the injection command on the core component's work scheduler, then runs it in the
     * page on the observe scheduler; any error while building it marks the content as failed.
     */
    private void injectContext(final WebView view) {
        PeltabexCoreComponent coreComponent = mActionContext.mPeltabex.getCoreComponent();
        Scheduler workScheduler = coreComponent.subscribeOnScheduler();
        Scheduler observeScheduler = coreComponent.observeOnScheduler();
        Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JsonElement context = mMarketingContent.getContentModel().getContext();
                JsonObject deviceInfo = new JsonObject();
                // Every key the schema reports becomes a device data entry, its value turned into
                // JSON by Gson.
                for (String key : mSchema.availableKeys()) {
                    Object value = mSchema.getValueFor(key);
                    deviceInfo.add(key, mGson.toJsonTree(value));
                }
                PeltabexSessionInfo sessionInfo = PeltabexSessionInfo.getLatest(mActionContext.mPeltabex);
                // Session number and start time come from the latest session record. They are
                // added after the schema keys, so they replace schema entries with the same names.
                deviceInfo.add("session_num", new JsonPrimitive(sessionInfo.sessionNumber));
                deviceInfo.add("session_start", new JsonPrimitive(sessionInfo.startTimestamp));

                Locale defaultLocale = Locale.getDefault();
                if (defaultLocale != null) {
                    // Locale.toString gives forms such as "en_US"; the entry is skipped when that
                    // text is empty.
                    String locale = defaultLocale.toString();
                    if (!TextUtils.isEmpty(locale)) {
                        deviceInfo.add("locale", new JsonPrimitive(locale));
                    }
                }

                deviceInfo.add("opt_out", new JsonPrimitive(PeltabexOptOutStatus.get(mActionContext.mPeltabex)));

                // The context JSON and the device object are written into INJECT_CONTEXT as their
                // JSON text.
                return String.format(INJECT_CONTEXT, context.toString(), deviceInfo);
            }
        })
        .subscribeOn(workScheduler)
        .observeOn(observeScheduler)
        .subscribe(new Action1<String>() {
            @Override
            public void call(String injectCommand) {
                // evaluateJavascript exists from KitKat on; older releases run the javascript: URL
                // through loadUrl instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(injectCommand, null);
                } else {
                    view.loadUrl(injectCommand);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // A failure while building the command counts as a template load failure.
                mIsTemplateLoaded = false;
                mMarketingContent.markLoadFailed(mBus);
            }
        });
    }

    /**
     * Claims only the ready and failed signals and reports them through markLoaded or
     * markLoadFailed on the bus; any other URL, or null, returns false so the next handler can
     * try.
     */
    private boolean handleContentStateCallback(String url) {
        if (url != null) {
            if (url.startsWith(FLEXIBLE_CONTENT_READY)) {
                mIsTemplateLoaded = true;
                mMarketingContent.markLoaded(mBus);
                return true;
            } else if (url.startsWith(FLEXIBLE_CONTENT_FAILED)) {
                mIsTemplateLoaded = false;
                mMarketingContent.markLoadFailed(mBus);
                return true;
            }
        }
        return false;
    }

    private boolean handleActionDispatch(WebView view, String url) {
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ACTION)) {
            Uri dispatchUri = Uri.parse(url);
            // Without a callback parameter this is null, which toJsStringLiteral later turns into
            // the string "null".
            final String callbackId = dispatchUri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);
            String optionsParam = dispatchUri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);

            if (!TextUtils.isEmpty(optionsParam)) {
                byte[] optionsBytes = optionsParam.getBytes();
                try {
                    // The bytes become a string in the platform default charset.
                    final String optionJsonStr = new String(Base64.decode(optionsBytes, Base64.DEFAULT));
                    final JsonElement optionsJson = mJsonParser.parse(optionJsonStr);
                    // Collects one error object per failed action in a batch.
                    final JsonArray errors = new JsonArray();

                    // Handle both single action and array of actions
                    if (optionsJson.isJsonObject()) {
                        // A single action runs with a completion handler, so its callback may come
                        // later; if it carries a trigger it is only queued and no callback is
                        // sent.
                        performCustomActionAsyncWithCallback(optionsJson.getAsJsonObject(), view, callbackId);
                    } else if (optionsJson.isJsonArray()) {
                        JsonArray optionsJsonArray = optionsJson.getAsJsonArray();
                        // Batch actions run one by one without handlers. A failing action adds its
                        // error and the loop goes on, and each returned result array is dropped.
                        for (JsonElement action : optionsJsonArray) {
                            try {
                                performCustomAction(action.getAsJsonObject());
                            } catch (BridgeException ex) {
                                errors.add(ex.getError());
                            }
                        }
                        // send callback
                        sendCallback(view, callbackId, (JsonObject) null, errors);
                    } else {
                        // A JSON primitive or null is neither object nor array, so it is reported
                        // back as a parse failure with the raw options text.
                        JsonObject errorObj = new JsonObject();
                        errorObj.add("reason", new JsonPrimitive("Failed to parse options json"));
                        errorObj.add("options", new JsonPrimitive(optionsParam));
                        sendCallback(view, callbackId, (JsonObject) null, errorObj);
                    }
                } catch (JsonSyntaxException | IllegalArgumentException e) {
                    // Options that are not Base64 fail as JSON that does not parse.
                    JsonObject errorObj = new JsonObject();
                    errorObj.add("reason", new JsonPrimitive("Failed to parse options json"));
                    errorObj.add("options", new JsonPrimitive(optionsParam));
                    sendCallback(view, callbackId, (JsonObject)null, errorObj);
                }
            }
            return true;
        }
        return false;
    }

    private JsonArray performCustomAction(JsonObject actionJson) throws BridgeException {
        return performCustomAction(actionJson, null);
    }

    /**
     * If a "trigger" is present, the action is only queued under that trigger name and null is
     * returned, so no completion ever runs. Otherwise it runs now. Without a handler, its error
     * becomes a BridgeException and its results are returned. With a handler, the caller receives
     * null. An PeltabexException is rethrown with the original action JSON.
     */
    private JsonArray performCustomAction(JsonObject actionJson, final AsyncActionCompletionHandler completion) throws BridgeException {
        try {
            String triggerStr = null;
            JsonArray responses = null;
            JsonElement triggerObj = actionJson.get("trigger");
            if (triggerObj != null) {
                triggerStr = triggerObj.getAsString();
            }

            // The action is built from its JSON whether it will be queued or run.
            Action<MarketingContent, MarketingContentActions.MarketingContentActionContext> action = mMarketingContentFactory.createAction(actionJson);
            if (triggerStr != null) {
                // There is a trigger so we queue it up instead of performing it now.
                mMarketingContent.appendTriggeredActionList(triggerStr, action);
            } else {
                if (completion != null) {
                    // Set up the completion handler prior to execute
                    completion.action = action;
                    action.setCompletionHandler(completion);
                }
                // Perform right away
                action.execute(mMarketingContent);

                if (completion != null) {
                    // If synchronous call the result now, otherwise we wait for the
                    // call on the completion handler.
                    if (action.isSynchronous()) {
                        completion.run();
                    }
                } else {
                    // Without a handler, an action error is raised as a BridgeException, which the
                    // batch loop records.
                    JsonObject error = action.getError();
                    if (error != null) {
                        throw new BridgeException(error);
                    }
                    responses = action.getResults();
                }
            }
            // Stays null for queued actions and for runs with a handler.
            return responses;
        } catch (PeltabexException ex) {
            // The error sent to the page holds the original action JSON under the "action" key and
            // a fixed reason.
            JsonObject errorObj = new JsonObject();
            errorObj.add(DISPATCH_CUSTOM_ACTION, actionJson);
            errorObj.add("reason", new JsonPrimitive("Exception thrown while processing Action"));
            throw new BridgeException(errorObj);
        }
    }

    /**
     * This is for actions that will be completed asynchronously.
     */
    private void performCustomActionAsyncWithCallback(JsonObject actionJson, final WebView view, final String callbackId) {
        try {
            // The handler reads error and results from the action that performCustomAction stored
            // on it, and sends them under the same callback id.
            performCustomAction(actionJson, new AsyncActionCompletionHandler() {
                @Override
                public void run() {
                    JsonObject error = this.action.getError();
                    JsonArray results = this.action.getResults();
                    sendCallback(view, callbackId, results, error);
                }
            });
        } catch (BridgeException ex) {
            // With a handler, a BridgeException can only come from a PeltabexException, so this
            // reports a failure to create or execute the action.
            sendCallback(view, callbackId, (JsonObject) null, ex.getError());
        }
    }

    private boolean handleCustomAttributeCommandDispatch(WebView view, String url) {
        if (url != null && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ATTRIBUTE_COMMAND)) {
            Uri dispatchUri = Uri.parse(url);
            String optionsParam = dispatchUri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            String callbackId = dispatchUri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);
            if (!TextUtils.isEmpty(optionsParam)) {
                byte[] optionsBytes = optionsParam.getBytes();
                try {
                    final String optionJsonStr = new String(Base64.decode(optionsBytes, Base64.DEFAULT));
                    final JsonElement optionsJson = mJsonParser.parse(optionJsonStr);
                    JsonArray responses = new JsonArray();
                    JsonArray errors = new JsonArray();

                    // Handle one request or a batch
                    if (optionsJson.isJsonObject()) {
                        try {
                            JsonObject response = handleUserAttributeReq(optionsJson);
                            // Set requests return null and add nothing to the results.
                            if (response != null) {
                                responses.add(response);
                            }
                        } catch (BridgeException e) {
                            errors.add(e.getError());
                        }
                    } else if (optionsJson.isJsonArray()) {
                        JsonArray optionsJsonArray = optionsJson.getAsJsonArray();
                        // Each element is handled on its own, so one bad element adds an error
                        // without stopping the rest.
                        for (int i = 0; i < optionsJsonArray.size(); i++) {
                            JsonElement currentElement = optionsJsonArray.get(i);
                            try {
                                JsonObject response = handleUserAttributeReq(currentElement);
                                if (response != null) {
                                    responses.add(response);
                                }
                            } catch (BridgeException e) {
                                errors.add(e.getError());
                            }
                        }
                    } else {
                        JsonObject errorObj = new JsonObject();
                        errorObj.add("reason", new JsonPrimitive("Options value was not an object or array"));
                        errorObj.add("options", new JsonPrimitive(optionsParam));
                        errors.add(errorObj);
                    }
                    // Results and errors go back together in one callback; an empty array is sent
                    // as null.
                    sendCallback(view, callbackId, responses, errors);
                } catch (JsonSyntaxException | IllegalArgumentException ex) {
                    JsonObject errorObj = new JsonObject();
                    errorObj.add("reason", new JsonPrimitive("Failed to parse options json"));
                    errorObj.add("options", new JsonPrimitive(optionsParam));
                    sendCallback(view, callbackId, (JsonObject)null, errorObj);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Checks the shape, then routes get and set; any other op passes the checks, does nothing and
     * returns null.
     */
    private JsonObject handleUserAttributeReq(JsonElement currentElement) throws BridgeException {
        if (currentElement.isJsonObject() == false) {
            JsonObject error = new JsonObject();
            error.add("reason", new JsonPrimitive("Element is not a json object"));
            error.add("element", currentElement);
            throw new BridgeException(error);
        }
        JsonObject jo = currentElement.getAsJsonObject();
        if (!jo.has("op") || !jo.has("type") || !jo.has("key")) {
            JsonObject error = new JsonObject();
            error.add("reason", new JsonPrimitive("Element lacks op, type or key"));
            error.add("element", currentElement);
            throw new BridgeException(error);
        }
        String op = jo.get("op").getAsString();
        String type = jo.get("type").getAsString();
        String key = jo.get("key").getAsString();
        JsonObject response = null;
        if ("get".equals(op)) {
            response = getUserAttribute(key, type);
        } else if ("set".equals(op)) {
            JsonElement value = jo.get("value");
            setUserAttribute(key, value, type);
        }
        return response;
    }

    /**
     * Lookup failures do not throw: they become an "error" field inside the response, next to key
     * and type, so a failed get still lands in the results array rather than the errors.
     */
    private JsonObject getUserAttribute(String key, String type) throws BridgeException {
        JsonObject response = new JsonObject();
        response.add("key", new JsonPrimitive(key));
        response.add("type", new JsonPrimitive(type));
        try {
            if ("string".equals(type)) {
                String stringValue = mUserAttributeConnector.getString(key);
                response.add("value", new JsonPrimitive(stringValue));
            } else if ("bool".equals(type)) {
                Boolean boolValue = mUserAttributeConnector.getBoolean(key);
                response.add("value", new JsonPrimitive(boolValue));
            } else if ("int".equals(type)) {
                Integer intValue = mUserAttributeConnector.getInteger(key);
                response.add("value", new JsonPrimitive(intValue));
            } else if ("float".equals(type)) {
                Float floatValue = mUserAttributeConnector.getFloat(key);
                response.add("value", new JsonPrimitive(floatValue));
            } else if ("date".equals(type)) {
                Date datetimeValue = mUserAttributeConnector.getDatetime(key);
                // Dates go back as whole Unix seconds; integer division drops the milliseconds, so
                // 90500 ms becomes 90.
                response.add("value", new JsonPrimitive(datetimeValue.getTime() / 1000L));
            } else {
                response.add("error", new JsonPrimitive("Custom attribute type unknown: " + type));
            }
        } catch (IllegalArgumentException e) {
            // The connector's IllegalArgumentException is read as an unknown attribute key.
            response.add("error", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));
        }
        return response;
    }

    private void setUserAttribute(String key, JsonElement value, String type) throws BridgeException {
        try {
            // A missing "value" field gives null here; objects and arrays are refused too.
            if (value == null || !value.isJsonPrimitive()) {
                JsonObject error = new JsonObject();
                error.add("attribute", new JsonPrimitive(key));
                error.add("type", new JsonPrimitive(type));
                error.add("value", value);
                error.add("reason", new JsonPrimitive("Custom attribute value should be a json primitive"));
                throw new BridgeException(error);
            }

            JsonPrimitive primitive = value.getAsJsonPrimitive();
            // The JSON kind must match the declared type: strings for "string", booleans for
            // "bool", and any number for "int", "float" and "date".
            if ("string".equals(type) && primitive.isString()) {
                mUserAttributeConnector.put(key, value.getAsString());
            } else if ("bool".equals(type) && primitive.isBoolean()) {
                mUserAttributeConnector.put(key, Boolean.valueOf(value.getAsBoolean()));
            } else if ("int".equals(type) && primitive.isNumber()) {
                mUserAttributeConnector.put(key, Integer.valueOf(value.getAsInt()));
            } else if ("float".equals(type) && primitive.isNumber()) {
                mUserAttributeConnector.put(key, Float.valueOf(value.getAsFloat()));
            } else if ("date".equals(type) && primitive.isNumber()) {
                // Incoming dates are Unix seconds scaled to milliseconds, so 90 becomes a Date at
                // 90000 ms.
                mUserAttributeConnector.put(key, new Date(1000L * value.getAsLong()));
            } else {
                JsonObject error = new JsonObject();
                error.add("attribute", new JsonPrimitive(key));
                error.add("type", new JsonPrimitive(type));
                error.add("value", value);
                error.add("reason", new JsonPrimitive("Type mismatch or unknown type: " + type));
                throw new BridgeException(error);
            }
        } catch (IllegalArgumentException e) {
            JsonObject error = new JsonObject();
            error.add("attribute", new JsonPrimitive(key));
            error.add("type", new JsonPrimitive(type));
            error.add("value", value);
            error.add("reason", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));
            throw new BridgeException(error);
        }
    }

    /**
     * Wraps a single response in a one-element array, or keeps null, before the error-normalising
     * overload runs.
     */
    private void sendCallback(WebView view, String callbackId, JsonObject response, JsonElement errors) {
        JsonArray responses = null;
        if (response != null) {
            responses = new JsonArray();
            responses.add(response);
        }
        sendCallback(view, callbackId, responses, errors);
    }

    /**
     * An error array is passed through as is, a single error object becomes a one-element array,
     * and null stays null.
     */
    private void sendCallback(WebView webview, String callbackId, JsonArray response, JsonElement error) {
        JsonArray errors = null;
        if (error != null) {
            errors = new JsonArray();
            if (error.isJsonArray()) {
                errors = error.getAsJsonArray();
            } else {
                errors.add(error);
            }
        }
        sendCallback(webview, callbackId, response, errors);
    }

    private void sendCallback(WebView view, String callbackId, JsonArray response, JsonArray error) {
        // Empty arrays become the word null, so the page never sees []. For example, id "7",
        // results [] and one error give peltabex.callback("7", null, [{...}]).
        String callback = String.format(DISPATCH_CALLBACK,
                                        toJsStringLiteral(callbackId),
                                        response != null && response.size() == 0 ? null : response,
                                        error != null && error.size() == 0 ? null : error);
        // Same KitKat split as in context injection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(callback, null);
        } else {
            view.loadUrl(callback);
        }
    }

    private static String toJsStringLiteral(String value) {
        return new JsonPrimitive(String.valueOf(value)).toString().replace("%", "\\u0025");
    }

    /**
     * Carries a JSON error object to the dispatcher, which places it in the errors array of the
     * callback.
     */
    private class BridgeException extends Exception {
        private final JsonElement mError;

        BridgeException(JsonElement error) {
            mError = error;
        }

        public JsonElement getError() {
            return mError;
        }
    }

    /**
     * Completion hook whose action field performCustomAction fills in before execute, so run can
     * read the action's error and results.
     */
    private abstract class AsyncActionCompletionHandler implements Runnable {
        public Action action = null;
    }
}
