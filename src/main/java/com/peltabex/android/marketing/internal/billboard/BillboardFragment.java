/*
 * Fragment that shows a stored content's view: newInstance puts the content id in its arguments,
 * and onCreateView looks the content up again through the activity's marketing component.
 */
package com.peltabex.android.marketing.internal.billboard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltabex.android.marketing.internal.MarketingComponent;
import com.peltabex.android.marketing.internal.content.MarketingContent;

/**
 * Shows the view of one marketing content, found by its id in the content store.
 */
public class BillboardFragment extends Fragment {
    private static final String ARG_CONTENT_ID = "marketingContentId";

    public static BillboardFragment newInstance(String contentId) {
        BillboardFragment fragment = new BillboardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT_ID, contentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MarketingContent<?> content = MarketingComponent.from(getActivity()).contentStore()
                .get(getArguments().getString(ARG_CONTENT_ID));
        // A content missing from the store, or one without a view, yields a null view, so the
        // fragment shows nothing.
        View view = content == null ? null : content.getContentView();
        // A view can have only one parent at a time; detaching it from any earlier parent keeps
        // the framework's addView from throwing IllegalStateException.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
