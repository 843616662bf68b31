/*
 * Follows marketing content from its JSON description to its display and removal. The factory
 * builds content with a mediator chosen by content_provider and stores it by id. A ready signal
 * from the template binds the content to a billboard of the same scope, and that binding starts a
 * management service that shows the view in a fragment, runs attached actions and detaches it on
 * destroy. A billboard holds one content at a time; others wait for a detach event. The billboard
 * handler's calls and detach events are logged into lists so the tests can check their order.
 */
package com.peltabex.android.marketing.internal.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.internal.MarketingComponent;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;
import com.peltabex.android.marketing.internal.billboard.BillboardManagerImpl;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketingContentTest {
    private Application mApp;
    private PeltabexContext mPeltabex;
    private MarketingComponent mComponent;
    private Activity mActivity;
    /**
     * Log of billboard handler calls: "attach", "decline" or "detach".
     */
    private final List<String> mHandlerCalls = new ArrayList<>();
    /**
     * Every billboard detach event posted on the bus, kept to count them.
     */
    private final List<Object> mDetachEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPeltabex = Peltabex.createContext(mApp);
        mComponent = ((PeltabexMarketingExtension) mPeltabex.getPeltabexExtension("com.peltabex.extension.marketing")).getComponent();
        // A fully set-up activity is needed because the billboard attaches its fragment to it.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mPeltabex.getCoreComponent().bus().register(this);
    }

    @Subscribe
    public void onDetach(BillboardManagerImpl.BillboardDetachEvent event) {
        mDetachEvents.add(event);
    }

    /**
     * Builds the JSON the factory expects: id, provider, scope, and a model with the example HTML
     * template and its context. Other tests in the package use it too, removing fields to build
     * failure cases.
     */
    static JsonObject content(String id, String provider, String scope) {
        JsonObject model = new JsonObject();
        model.addProperty("template", ExamplePage.html);
        model.add("context", JsonParser.parseString(ExamplePage.context));
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("content_provider", provider);
        json.addProperty("scope", scope);
        json.add("model", model);
        return json;
    }

    /**
     * While true, the handler declines by returning null from onAttach.
     */
    private boolean mDecline;

    /**
     * Creates a billboard for the scope whose handler logs each call and attaches content to the
     * test activity.
     */
    private PeltabexBillboard billboard(String scope) {
        return PeltabexBillboard.create(mPeltabex, scope, new PeltabexBillboard.Handler() {
            @Override
            public PeltabexBillboard.AttachParameters onAttach() {
                mHandlerCalls.add(mDecline ? "decline" : "attach");
                return mDecline ? null : new PeltabexBillboard.AttachParameters(mActivity);
            }

            @Override
            public void onDetach() {
                mHandlerCalls.add("detach");
            }
        });
    }

    /**
     * Idles the main looper and runs pending fragment transactions, then returns the fragment over
     * android.R.id.content, or null if none is shown.
     */
    private BillboardFragment shownFragment() {
        shadowOf(Looper.getMainLooper()).idle();
        mActivity.getFragmentManager().executePendingTransactions();
        return (BillboardFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void contentJsonIsBuiltStoredAndShownOnItsBillboardWhenLoaded() throws Exception {
        PeltabexBillboard billboard = billboard("main_menu");
        MarketingContent<?> content = mComponent.contentFactory().createContent(content("c1", "peltabex_iam", "main_menu"));

        // The "peltabex_iam" provider selects the flexible in-app mediator, and the content is
        // stored under its id as soon as it is created.
        assertTrue(content.getMediator() instanceof FlexibleInAppContentMediator);
        assertSame(content, mComponent.contentStore().get("c1"));
        MarketingContentModel model = (MarketingContentModel) content.getContentModel();
        assertEquals(JsonParser.parseString(ExamplePage.context), model.getContext());
        WebView view = (WebView) content.getContentView();
        assertTrue(shadowOf(view).getWebViewClient() instanceof FlexibleContentTemplateWebViewClient);
        assertEquals(ExamplePage.html, shadowOf(view).getLastLoadDataWithBaseURL().data);
        // Loading the template alone does not attach anything to the billboard.
        assertTrue(mHandlerCalls.isEmpty());

        // The template reports it is ready: the content is bound to the billboard and shown.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "up://contentReady");
        assertEquals("[attach]", mHandlerCalls.toString());
        assertSame(billboard, content.getBoundBillboard());
        // Binding starts the management service with the content id as an extra.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(BillboardManagementService.class.getName(), started.getComponent().getClassName());
        assertEquals("c1", started.getStringExtra("marketingContentId"));
        BillboardFragment fragment = shownFragment();
        assertSame(view, fragment.getView());
    }

    @Test
    public void managementServiceRunsAttachedActionsAndDetachesOnDestroy() throws Exception {
        billboard("main_menu");
        MarketingContent<?> content = mComponent.contentFactory().createContent(content("c2", "peltabex_iam", "main_menu"));
        WebView view = (WebView) content.getContentView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "up://contentReady");
        assertSame(view, shownFragment().getView());
        final List<String> ran = new ArrayList<>();
        content.appendTriggeredActionList("content_attached", new RecordingAction("attached", ran));
        // content_attached also queues the destroy action, as a template may.
        content.appendTriggeredActionList("content_attached", mComponent.contentFactory().createAction(
                (JsonObject) JsonParser.parseString("{\"action\":\"destroy\"}")));

        // Robolectric only records service starts, so the service is built from the recorded
        // intent and started by hand.
        Intent intent = shadowOf(mApp).getNextStartedService();
        ServiceController<BillboardManagementService> controller = Robolectric.buildService(BillboardManagementService.class, intent).create();
        controller.startCommand(0, 1);

        assertEquals("[attached]", ran.toString());
        // The destroy action queued under the attach trigger removed the content from the store,
        // and the service stopped itself.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNull(mComponent.contentStore().get("c2"));
        controller.destroy();
        // Destroying the service detaches the content: the handler's onDetach runs, one detach
        // event is posted and the fragment disappears.
        assertEquals("[attach, detach]", mHandlerCalls.toString());
        assertEquals(1, mDetachEvents.size());
        assertNull(shownFragment());
    }

    /**
     * Takes the next recorded service start and reads its content id. It returns null when no
     * service was started since the last call.
     */
    private String nextStartedId() {
        Intent intent = shadowOf(mApp).getNextStartedService();
        return intent == null ? null : intent.getStringExtra("marketingContentId");
    }

    @Test
    public void billboardShowsOneContentAtATimeAndKeepsTheRestPending() throws Exception {
        // Loaded content waits for a billboard of its scope.
        MarketingContent<?> shown = mComponent.contentFactory().createContent(content("a", "peltabex_iam", "shop"));
        WebView view = (WebView) shown.getContentView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "up://contentReady");
        // Content for another scope starts nothing on this billboard.
        mComponent.contentFactory().createContent(content("other", "no_view", "elsewhere"));
        assertNull(nextStartedId());
        // Creating the billboard attaches the content that was already waiting for its scope.
        billboard("shop");
        assertEquals("a", nextStartedId());
        assertSame(view, shownFragment().getView());

        // A second content waits until the first is detached, then replaces it.
        assertTrue(mComponent.contentFactory().createContent(content("b", "no_view", "shop")).getMediator() instanceof NoViewContentMediator);
        assertNull(nextStartedId());
        mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        assertEquals("b", nextStartedId());
        // The content that replaced the first one has no view, so no fragment is shown.
        assertNull(shownFragment());

        // A handler that declines leaves the content pending for the next chance.
        mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        mDecline = true;
        mComponent.contentFactory().createContent(content("c", "no_view", "shop"));
        // A declined attach starts no service and leaves "c" pending. The next detach event
        // retries it once the handler accepts.
        assertNull(nextStartedId());
        mDecline = false;
        mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        assertEquals("c", nextStartedId());
        // The handler attached "a" and "b", declined "c", then attached "c".
        assertEquals("[attach, attach, decline, attach]", mHandlerCalls.toString());
    }

    /**
     * Creates content for the "lobby" scope and marks it ready, returning its web view.
     */
    private WebView ready(String id) throws Exception {
        WebView view = (WebView) mComponent.contentFactory().createContent(content(id, "peltabex_iam", "lobby")).getContentView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "up://contentReady");
        return view;
    }

    @Test
    public void contentDestroyedWhileWaitingIsDroppedAndTheNextContentAttaches() throws Exception {
        billboard("lobby");
        ready("e1");
        ServiceController<BillboardManagementService> first =
                Robolectric.buildService(BillboardManagementService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        WebView waiting = ready("e2");
        // The billboard still holds e1, so e2 waits without a service.
        assertNull(nextStartedId());

        // The waiting content's page destroys it; the running service drops it from the store.
        String options = Base64.encodeToString("{\"action\":\"destroy\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        shadowOf(waiting).getWebViewClient().shouldOverrideUrlLoading(waiting, "up://action?callback=UP1&options=" + Uri.encode(options));
        assertNull(mComponent.contentStore().get("e2"));

        // The first content detaches: the destroyed one is not attached, and the next content is.
        first.destroy();
        // After the detach, e2 is not started because it was destroyed while waiting.
        assertNull(nextStartedId());
        ready("e3");
        // The billboard is free, so e3 attaches as soon as it is ready.
        assertEquals("e3", nextStartedId());
        assertEquals("[attach, detach, attach]", mHandlerCalls.toString());
    }

    /**
     * Starts the service with an intent built by hand, so tests can pass any id and any start
     * flags.
     */
    private ServiceController<BillboardManagementService> startService(String id, int flags) {
        Intent intent = new Intent(mApp, BillboardManagementService.class).putExtra("marketingContentId", id);
        return Robolectric.buildService(BillboardManagementService.class, intent).create().startCommand(flags, 1);
    }

    @Test
    public void serviceStopsForUnknownIdsAndOnlyOnItsOwnContentsEvents() throws Exception {
        // An empty id and an id absent from the store both make the service stop itself at once.
        assertTrue(shadowOf(startService("", 0).get()).isStoppedBySelf());
        assertTrue(shadowOf(startService("missing", 0).get()).isStoppedBySelf());

        MarketingContent<?> content = mComponent.contentFactory().createContent(content("d", "no_view", "none"));
        List<String> ran = new ArrayList<>();
        content.appendTriggeredActionList("content_attached", new RecordingAction("attached", ran));
        // A redelivered start runs no attached actions; a plain start does.
        ServiceController<BillboardManagementService> redelivered = startService("d", android.app.Service.START_FLAG_REDELIVERY);
        assertEquals("[]", ran.toString());
        ServiceController<BillboardManagementService> controller = startService("d", 0);
        assertEquals("[attached]", ran.toString());

        // A detach event for another id does not stop this content's service.
        mPeltabex.getCoreComponent().bus().post(new MarketingContentActions.DetachEvent("other"));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // The detach action on "d" stops both services started for it, yet leaves the content in
        // the store, unlike destroy.
        mComponent.contentFactory().createAction((JsonObject) JsonParser.parseString("{\"action\":\"detach\"}")).execute(content);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(redelivered.get()).isStoppedBySelf());
        assertSame(content, mComponent.contentStore().get("d"));
        // Content that was never bound to a billboard detaches nothing.
        controller.destroy();
        assertTrue(mDetachEvents.isEmpty());
    }

    /**
     * Content without an id, with the unknown "video" provider, or without a provider throws
     * PeltabexException, and nothing is stored under "x". An unknown action type throws as well.
     */
    @Test
    public void factoryRejectsContentWithoutIdOrKnownProviderAndUnknownActions() {
        String[] bad = {"{\"content_provider\":\"no_view\"}", "{\"id\":\"x\",\"content_provider\":\"video\"}", "{\"id\":\"x\"}"};
        for (String json : bad) {
            try {
                mComponent.contentFactory().createContent((JsonObject) JsonParser.parseString(json));
                fail(json);
            } catch (PeltabexException expected) {
            }
        }
        assertNull(mComponent.contentStore().get("x"));
        try {
            mComponent.contentFactory().createAction((JsonObject) JsonParser.parseString("{\"action\":\"explode\"}"));
            fail();
        } catch (PeltabexException expected) {
        }
    }
}
