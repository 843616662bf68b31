/*
 * Queues content from bus LoadedEvents and attaches at most one at a time to the billboard
 * registered for its scope. createBillboard, a loaded event and a detach event each retry
 * attachNext, which walks the queue in arrival order and takes the first content whose scope has a
 * billboard whose handler returns attach parameters; the mediator then starts management and
 * displays the content in a new fragment. A detach hides the content and frees the slot, and
 * destroyed content leaves the queue.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.FragmentManager;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds loaded content to the billboard of its scope, one content on screen at a time: the content
 * is managed by BillboardManagementService and shown in a BillboardFragment of the activity the
 * billboard's handler gives, until the service posts BillboardDetachEvent.
 */
public class BillboardManagerImpl {

    private static final String LOG_TAG = BillboardManagerImpl.class.getSimpleName();

    /** Posted when the attached content has been detached from its billboard. */
    public static class BillboardDetachEvent {
    }

    private final PeltabexContext mPeltabex;
    /**
     * One billboard per scope; creating another for the same scope replaces the earlier one.
     */
    private final Map<String, Billboard> mBillboards = new HashMap<>();
    private final List<MarketingContent<?>> mPending = new ArrayList<>();
    /**
     * Non-null exactly while a content is attached; the fragment manager and fragment beside it
     * are set and cleared together with it.
     */
    private MarketingContent<?> mAttachedContent;
    private FragmentManager mAttachedFragmentManager;
    private BillboardFragment mAttachedFragment;

    public BillboardManagerImpl(PeltabexContext peltabex) {
        mPeltabex = peltabex;
        // The bus accepts posts from any thread, so every subscriber method is synchronized on
        // this manager.
        peltabex.getCoreComponent().bus().register(this);
    }

    public synchronized Billboard createBillboard(String scope, PeltabexBillboard.Handler handler) {
        Billboard billboard = new Billboard(scope, handler);
        mBillboards.put(scope, billboard);
        attachNext();
        return billboard;
    }

    @Subscribe
    public synchronized void onContentLoaded(MarketingContent.LoadedEvent event) {
        mPending.add(event.mContent);
        attachNext();
    }

    /** A destroyed content is dropped from the store, so it no longer waits for its billboard. */
    @Subscribe
    public synchronized void onContentDestroyed(MarketingContentActions.DestroyEvent event) {
        Iterator<MarketingContent<?>> pending = mPending.iterator();
        while (pending.hasNext()) {
            if (pending.next().getId().equals(event.mId)) {
                pending.remove();
            }
        }
    }

    @Subscribe
    public synchronized void onBillboardDetach(BillboardDetachEvent event) {
        MarketingContent<?> content = mAttachedContent;
        if (content != null) {
            // Runs before the fields are cleared, because hide reads the stored fragment manager
            // and fragment.
            hide(content);
            mAttachedContent = null;
            mAttachedFragmentManager = null;
            mAttachedFragment = null;
        }
        // Retries even when nothing was attached, so a waiting content can take the free slot.
        attachNext();
    }

    private void attachNext() {
        if (mAttachedContent != null) {
            return;
        }
        Iterator<MarketingContent<?>> pending = mPending.iterator();
        while (pending.hasNext()) {
            MarketingContent<?> content = pending.next();
            Billboard billboard = mBillboards.get(content.getScope());
            // Content whose scope has no billboard, or whose handler declines, stays queued while
            // the walk moves on, so one handler may be asked once per queued content of its scope
            // on each retry.
            if (billboard != null && attach(billboard, content)) {
                pending.remove();
                return;
            }
        }
    }

    private <T> boolean attach(Billboard billboard, MarketingContent<T> content) {
        PeltabexBillboard.AttachParameters params = billboard.getHandler().onAttach();
        if (params == null) {
            return false;
        }
        mPeltabex.getLogger().d(LOG_TAG, "Attach content=" + content.getId() + " scope=" + billboard.getScope());
        content.bindBillboard(billboard);
        mAttachedContent = content;
        mAttachedFragmentManager = params.getActivity().getFragmentManager();
        mAttachedFragment = BillboardFragment.newInstance(content.getId());
        PeltabexContentMediator<T> mediator = content.getMediator();
        // Management starts before display, and both run after the attached fields are set, so the
        // attached state is already in place when the mediator runs.
        mediator.startManagement(params, content, mPeltabex);
        mediator.displayContent(content, mAttachedFragmentManager, mAttachedFragment);
        return true;
    }

    private <T> void hide(MarketingContent<T> content) {
        content.getMediator().hideContent(content, mAttachedFragmentManager, mAttachedFragment);
    }
}
