package com.peltabex.android.marketing;

import android.app.Activity;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.MarketingComponent;

/**
 * A place in the app where marketing content of one scope is shown. The app's handler says where
 * (the activity) when content is ready, and hears when the content goes away.
 */
public abstract class PeltabexBillboard {

    public interface Handler {
        /**
         * Content is ready for this billboard.
         * @return where to show it, or null to decline for now.
         */
        AttachParameters onAttach();

        /** The content was detached from this billboard. */
        void onDetach();
    }

    public static final class AttachParameters {
        private final Activity mActivity;

        public AttachParameters(Activity activity) {
            mActivity = activity;
        }

        public Activity getActivity() {
            return mActivity;
        }
    }

    public abstract String getScope();

    public abstract Handler getHandler();

    /**
     * Creates the billboard for a scope; loaded content of that scope is attached to it.
     */
    public static PeltabexBillboard create(PeltabexContext peltabex, String scope, Handler handler) {
        return MarketingComponent.from(peltabex).billboardManager().createBillboard(scope, handler);
    }
}
