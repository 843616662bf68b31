package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.analytics.provider.PeltabexOptOutStatus;
import com.peltabex.android.analytics.provider.PeltabexUserAttributes;
import com.peltabex.android.marketing.internal.MarketingComponent;
import com.peltabex.android.marketing.internal.cache.CacheManager;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FlexibleContentTemplateWebViewClientTest {
    private PeltabexContext mPeltabex;
    private MarketingComponent mComponent;
    private MarketingContent<?> mContent;
    private WebView mView;
    /**
     * The content installs its own client on its web view, so the test takes it from the shadow
     * rather than building one.
     */
    private FlexibleContentTemplateWebViewClient mClient;
    /**
     * Shared log of bus events as "kind id" strings, checked in order by each test.
     */
    private final List<Object> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mPeltabex = Peltabex.createContext(RuntimeEnvironment.getApplication());
        mComponent = ((PeltabexMarketingExtension) mPeltabex.getPeltabexExtension("com.peltabex.extension.marketing")).getComponent();
        mContent = mComponent.contentFactory().createContent(MarketingContentTest.content("c1", "peltabex_iam", "main_menu"));
        mView = (WebView) mContent.getContentView();
        mClient = (FlexibleContentTemplateWebViewClient) shadowOf(mView).getWebViewClient();
        // Registration lets the four subscriber methods below receive events from the content's
        // bus.
        mPeltabex.getCoreComponent().bus().register(this);
    }

    @Subscribe
    public void onEvent(MarketingContentActions.DestroyEvent event) {
        mEvents.add("destroy " + event.mId);
    }

    @Subscribe
    public void onEvent(MarketingContentActions.DetachEvent event) {
        mEvents.add("detach " + event.mId);
    }

    @Subscribe
    public void onEvent(MarketingContent.LoadedEvent event) {
        mEvents.add("loaded " + event.mContent.getId());
    }

    @Subscribe
    public void onEvent(MarketingContent.LoadFailedEvent event) {
        mEvents.add("failed " + event.mContent.getId());
    }

    /**
     * Options are Base64-encoded without line breaks and then URL-encoded, since Base64 may
     * contain '+', '/' and '='. The client must claim the URL. The returned script is whatever was
     * evaluated last, so a command that sends no callback returns the previous script unchanged.
     */
    private String send(String command, String options) {
        String base64 = Base64.encodeToString(options.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(mClient.shouldOverrideUrlLoading(mView, "up://" + command + "?callback=UP1&options=" + Uri.encode(base64)));
        return shadowOf(mView).getLastEvaluatedJavascript();
    }

    @Test
    public void bridgeMarksLoadStateRunsActionsUserAttributesServesCacheAndInjectsContext() throws Exception {
        // The two load-state commands carry no options. Each posts its own event for c1, in the
        // order sent.
        assertTrue(mClient.shouldOverrideUrlLoading(mView, "up://contentReady"));
        assertTrue(mClient.shouldOverrideUrlLoading(mView, "up://contentFailed"));
        assertEquals("[loaded c1, failed c1]", mEvents.toString());

        // A single successful action answers with null for both the results and the error list.
        assertEquals("javascript:peltabex.callback(\"UP1\", null, null)", send("action", "{\"action\":\"destroy\"}"));
        assertEquals("[loaded c1, failed c1, destroy c1]", mEvents.toString());

        send("user", "{\"op\":\"set\",\"type\":\"int\",\"key\":\"level\",\"value\":7}");
        // A get returns a list of key, type and value entries. The value 7 comes back from the set
        // on the line before.
        assertEquals("javascript:peltabex.callback(\"UP1\", [{\"key\":\"level\",\"type\":\"int\",\"value\":7}], null)",
                send("user", "{\"op\":\"get\",\"type\":\"int\",\"key\":\"level\"}"));

        CacheManager cache = mComponent.cacheManager();
        byte[] image = {1, 2, 3};
        cache.saveFile("a.png", CacheManager.TTL_NEVER_EXPIRE, 3, "c1", 10000, new ByteArrayInputStream(image));
        WebResourceResponse response = mClient.shouldInterceptRequest(mView, "usf://" + cache.generateHash("a.png", 3));
        byte[] served = new byte[8];
        assertEquals(3, response.getData().read(served));
        assertEquals(2, served[1]);
        response.getData().close();

        // The context is injected asynchronously after the page finishes, so the test polls for
        // the script.
        mClient.onPageFinished(mView, "about:blank");
        String injected = awaitJavascript("javascript:peltabex.processContext(");
        int width = mPeltabex.getResources().getDisplayMetrics().widthPixels;
        // The first argument is the model's context JSON. The second is a device object holding,
        // among other things, the screen width in pixels, the session number, the locale and the
        // opt-out flag.
        assertTrue(injected, injected.startsWith("javascript:peltabex.processContext(" + JsonParser.parseString(ExamplePage.context) + ", "));
        assertTrue(injected, injected.contains("\"screen.width\":" + width + ","));
        assertTrue(injected, injected.contains("\"session_num\":1,"));
        assertTrue(injected, injected.contains("\"locale\":\"" + Locale.getDefault() + "\",\"opt_out\":false}"));
    }

    /**
     * Idles the main looper and polls up to 500 times with 10 ms sleeps, about five seconds,
     * returning the first evaluated script that starts with the prefix. It throws an
     * AssertionError if none appears.
     */
    private String awaitJavascript(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(mView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix);
    }

    /**
     * Builds the error entry the client reports for options it cannot parse: the reason plus the
     * options parameter as sent, in Base64.
     */
    private static String error(String reason, String options) {
        return "{\"reason\":\"" + reason + "\",\"options\":\""
                + Base64.encodeToString(options.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\"}";
    }

    @Test
    public void actionBatchesTriggersAndBadOptionsReportErrors() {
        // In a batch, the valid detach action still runs. The unknown "explode" action is reported
        // in the error list with its own JSON and a processing reason.
        assertEquals("javascript:peltabex.callback(\"UP1\", null, [{\"action\":{\"action\":\"explode\"},"
                        + "\"reason\":\"Exception thrown while processing Action\"}])",
                send("action", "[{\"action\":\"detach\"},{\"action\":\"explode\"}]"));
        assertEquals("[detach c1]", mEvents.toString());

        // Queued under its trigger: nothing runs and no callback until the trigger fires.
        String before = shadowOf(mView).getLastEvaluatedJavascript();
        // An action with a trigger is only queued, so no callback is evaluated and the last script
        // stays the same.
        assertEquals(before, send("action", "{\"action\":\"destroy\",\"trigger\":\"content_dismissed\"}"));
        assertEquals("[detach c1]", mEvents.toString());
        // Firing the trigger by name runs the queued destroy.
        mContent.executeActions("content_dismissed");
        assertEquals("[detach c1, destroy c1]", mEvents.toString());

        // Both truncated JSON and a bare number fail to parse as options, and each error echoes
        // the parameter as sent.
        assertEquals("javascript:peltabex.callback(\"UP1\", null, [" + error("Failed to parse options json", "{\"action\":") + "])",
                send("action", "{\"action\":"));
        assertEquals("javascript:peltabex.callback(\"UP1\", null, [" + error("Failed to parse options json", "5") + "])",
                send("action", "5"));
        assertFalse(mClient.shouldOverrideUrlLoading(mView, "https://example.invalid/"));
        for (String command : new String[]{"action", "user"}) {
            // Both commands answer a malformed options value with the same parse error, echoing
            // the raw parameter "A".
            assertTrue(mClient.shouldOverrideUrlLoading(mView, "up://" + command + "?callback=UP1&options=A"));
            assertEquals("javascript:peltabex.callback(\"UP1\", null, [{\"reason\":\"Failed to parse options json\",\"options\":\"A\"}])",
                    shadowOf(mView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void userRequestsReportUndeclaredMismatchedAndUnknownAttributes() {
        // Successful gets and failed gets, such as an unknown attribute or an unknown type, go
        // into the results list. Failed sets carry their attribute, type and value in the error
        // list, and a non-object element is reported whole. Here "level" is asked for as a string
        // and is reported as unknown.
        assertEquals("javascript:peltabex.callback(\"UP1\", [{\"key\":\"last_login\",\"type\":\"date\",\"value\":90061},"
                        + "{\"key\":\"nickname\",\"type\":\"string\",\"value\":\"Player\"},"
                        + "{\"key\":\"payer\",\"type\":\"bool\",\"value\":false},"
                        + "{\"key\":\"level\",\"type\":\"string\",\"error\":\"Custom attribute unknown. Probably not defined in Android Manifest\"},"
                        + "{\"key\":\"level\",\"type\":\"color\",\"error\":\"Custom attribute type unknown: color\"}], "
                        + "[{\"attribute\":\"progress\",\"type\":\"float\",\"value\":\"high\",\"reason\":\"Type mismatch or unknown type: float\"},"
                        + "{\"attribute\":\"coins\",\"type\":\"int\",\"value\":5,\"reason\":\"Custom attribute unknown. Probably not defined in Android Manifest\"},"
                        + "{\"reason\":\"Element is not a json object\",\"element\":3}])",
                send("user", "[{\"op\":\"set\",\"type\":\"date\",\"key\":\"last_login\",\"value\":90061},"
                        + "{\"op\":\"get\",\"type\":\"date\",\"key\":\"last_login\"},"
                        + "{\"op\":\"get\",\"type\":\"string\",\"key\":\"nickname\"},"
                        + "{\"op\":\"get\",\"type\":\"bool\",\"key\":\"payer\"},"
                        + "{\"op\":\"set\",\"type\":\"float\",\"key\":\"progress\",\"value\":\"high\"},"
                        + "{\"op\":\"set\",\"type\":\"int\",\"key\":\"coins\",\"value\":5},"
                        + "{\"op\":\"get\",\"type\":\"string\",\"key\":\"level\"},"
                        + "{\"op\":\"get\",\"type\":\"color\",\"key\":\"level\"},3]"));
        // Date values on the bridge are seconds: 90061 is stored as 90061000 ms.
        assertEquals(90061000L, PeltabexUserAttributes.getDatetime(mPeltabex, "last_login").getTime());
        // A top-level value that is neither an object nor an array is rejected as a whole.
        assertEquals("javascript:peltabex.callback(\"UP1\", null, [" + error("Options value was not an object or array", "true") + "])",
                send("user", "true"));
        // An element without a key is echoed whole in its error. A set without a value reports a
        // null value with the primitive-value reason.
        assertEquals("javascript:peltabex.callback(\"UP1\", null, [{\"reason\":\"Element lacks op, type or key\",\"element\":{\"op\":\"get\",\"type\":\"int\"}},"
                        + "{\"attribute\":\"level\",\"type\":\"int\",\"value\":null,\"reason\":\"Custom attribute value should be a json primitive\"}])",
                send("user", "[{\"op\":\"get\",\"type\":\"int\"},{\"op\":\"set\",\"type\":\"int\",\"key\":\"level\"}]"));
    }

    @Test
    public void injectedDeviceInfoCarriesOptOutAndAModelWithoutContextFailsTheContent() throws Exception {
        PeltabexOptOutStatus.set(mPeltabex, true);
        mClient.onPageFinished(mView, "about:blank");
        // The opt-out status set before the page finished shows up as the last field of the device
        // object.
        assertTrue(awaitJavascript("javascript:peltabex.processContext(").contains("\"opt_out\":true}"));

        JsonObject json = MarketingContentTest.content("c2", "peltabex_iam", "main_menu");
        json.getAsJsonObject("model").remove("context");
        // This content's model has no context, so finishing its page fails the content instead of
        // injecting anything.
        MarketingContent<?> content = mComponent.contentFactory().createContent(json);
        WebView view = (WebView) content.getContentView();
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        // Waits, in the same way as awaitJavascript, for the failure event rather than for a
        // script.
        for (int i = 0; i < 500 && !mEvents.contains("failed c2"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[failed c2]", mEvents.toString());
        // No script was evaluated, and the failure is the only event recorded.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
    }
}
