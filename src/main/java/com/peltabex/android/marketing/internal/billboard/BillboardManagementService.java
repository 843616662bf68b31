/*
 * Android started service that keeps one marketing content item and its bound billboard attached
 * while it runs. start() sends the content id as an intent extra. onCreate injects dependencies
 * and registers on the event bus. onStartCommand looks the id up in the content store and runs its
 * "content_attached" actions. DetachEvent or DestroyEvent for that id stops the service, and
 * onDestroy tells the billboard handler to detach, posts a BillboardDetachEvent and unregisters
 * from the bus.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.squareup.otto.Subscribe;
import com.peltabex.android.Peltabex;
import com.peltabex.android.PeltabexContext;
import com.peltabex.android.PeltabexMarketingExtension;
import com.peltabex.android.marketing.internal.content.MarketingContent;
import com.peltabex.android.marketing.internal.content.MarketingContentActions;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import javax.inject.Inject;

public class BillboardManagementService extends Service {

    private static final String LOG_TAG = BillboardManagementService.class.getSimpleName();

    /**
     * Intent extra key holding the id of the content to attach; written by start() and read back
     * in onStartCommand.
     */
    static final String INTENT_EXTRA_MARKETING_CONTENT_ID = "marketingContentId";

    @Inject
    MarketingContentStore mContentStore;

    @Inject
    PeltabexContext mPeltabex;

    /**
     * Set in onStartCommand and cleared in onDestroy; the event handlers compare incoming event
     * ids against this content.
     */
    private MarketingContent mContent = null;

    private Billboard mBillboard = null;

    /**
     * Starts the service.
     * @param content
     * @param context
     */
    public static void start(MarketingContent<?> content, Context context) {
        // Only the id travels in the intent, so the content must already be in
        // MarketingContentStore when onStartCommand runs, or the service stops itself.
        context.startService(new Intent(context.getApplicationContext(), BillboardManagementService.class)
                        .putExtra(INTENT_EXTRA_MARKETING_CONTENT_ID, content.getId())
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PeltabexContext peltabex = Peltabex.createContext(this);
        // Without the marketing extension nothing is injected, so mPeltabex stays null and the
        // service stops. Later callbacks must therefore allow for null fields.
        PeltabexMarketingExtension marketing = (PeltabexMarketingExtension) peltabex.getPeltabexExtension(PeltabexMarketingExtension.NAME);
        if (marketing != null) {
            marketing.getComponent().inject(this);
            mPeltabex.getCoreComponent().bus().register(this);
        } else {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remains the result when injection did not happen, so the system will not restart a
        // service that could not set itself up.
        int state = START_NOT_STICKY;

        String id = intent.getStringExtra(INTENT_EXTRA_MARKETING_CONTENT_ID);
        if (mPeltabex != null) {
            mPeltabex.getLogger().d(LOG_TAG, "onBind service=" + this + " marketingContentId=" + id);
            if (TextUtils.isEmpty(id)) {
                stopSelf();
            } else {
                MarketingContent<?> content = mContentStore.get(id);
                if (content != null) {
                    mContent = content;
                    mBillboard = content.getBoundBillboard();
                    // Don't execute actions if the service was restarted.
                    if (flags != START_FLAG_REDELIVERY) {
                        content.executeActions("content_attached");
                    }
                } else {
                    stopSelf();
                }
                // Returned for any non-empty id, including the branch above where the content was
                // missing and stopSelf was already called.
                state = START_REDELIVER_INTENT;
            }
        }
        return state;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        //detach listeners
        Billboard billboard = mBillboard;
        // The fields are cleared before the handler is told to detach, so a DetachEvent or
        // DestroyEvent handled after this point no longer matches an id and does not call stopSelf
        // again.
        if (billboard != null) {
            mPeltabex.getLogger().d(LOG_TAG, "Detach billboard service=" + this + " scope=" + billboard.getScope());
            mContent = null;
            mBillboard = null;
            //Tell billboard to disconnect from billboard scope.
            billboard.getHandler().onDetach();
            //Notify billboard manager that we have detached this billboard from the scope.
            mPeltabex.getCoreComponent().bus().post(new BillboardManagerImpl.BillboardDetachEvent());
        }
        // Null when onCreate stopped the service without injecting, in which case the service
        // never registered on the bus.
        if (mPeltabex != null) {
            mPeltabex.getCoreComponent().bus().unregister(this);
            mPeltabex.getLogger().d(LOG_TAG, "onDestroy service=" + this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DetachEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DetachEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    @Subscribe
    public void handleActionEvent(MarketingContentActions.DestroyEvent event) {
        mPeltabex.getLogger().d(LOG_TAG, "Received DestroyEvent service=" + this + " marketingContentId=" + event.mId);
        handle(event);
    }

    private void handle(MarketingContentActions.DetachEvent event) {
        if (mContent != null && mContent.getId().equals(event.mId)) {
            stopSelf();
        }
    }

    private void handle(MarketingContentActions.DestroyEvent event) {
        // The store entry is removed for any DestroyEvent, even when the id belongs to different
        // content than this service holds.
        mContentStore.remove(event.mId);
        if (mContent != null && mContent.getId().equals(event.mId)) {
            stopSelf();
        }
    }
}
