/*
 * Base mediator for content shown in a web view. The model is built straight from the content's
 * JSON. The view is a JavaScript-enabled WebView, driven by the subclass's client and loaded with
 * the model's template HTML. Management starts BillboardManagementService for the content, and the
 * billboard fragment is added over the activity's content view to display it and removed to hide
 * it.
 */
package com.peltabex.android.marketing.internal.content;

import android.app.FragmentManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.peltabex.android.marketing.PeltabexBillboard;
import com.peltabex.android.marketing.PeltabexContentMediator;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.billboard.BillboardFragment;
import com.peltabex.android.marketing.internal.billboard.BillboardManagementService;

/**
 * Mediator for content shown in a web view: the model's template page is loaded into a web view
 * driven by the client createWebView makes, and the view is shown over the activity's content.
 */
public abstract class WebViewContentMediator extends PeltabexContentMediator<MarketingContentModel> {

    /**
     * Subclasses supply the client that drives the page; buildContentView calls this once per view
     * with a new UserAttributeConnector over the action context.
     */
    abstract BaseWebViewClient createWebView(
            MarketingContent<MarketingContentModel> content,
            MarketingContentActions.MarketingContentActionContext actionContext,
            UserAttributeConnector userAttributeConnector
    );

    @Override
    public MarketingContentModel buildContentModel(MarketingContent<MarketingContentModel> content,
            MarketingContentActions.MarketingContentActionContext actionContext, JsonObject model) {
        return new MarketingContentModel(model);
    }

    @Override
    public View buildContentView(MarketingContent<MarketingContentModel> content,
            MarketingContentActions.MarketingContentActionContext actionContext) {
        WebView webView = new WebView(actionContext.mPeltabex);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(createWebView(content, actionContext, new UserAttributeConnector(actionContext)));
        // With a null base URL the template is loaded as inline HTML with no origin of its own; a
        // model without "template" passes null here.
        webView.loadDataWithBaseURL(null, content.getContentModel().getTemplate(), "text/html", "UTF-8", null);
        return webView;
    }

    @Override
    public void startManagement(PeltabexBillboard.AttachParameters params,
            MarketingContent<MarketingContentModel> content, Context context) {
        BillboardManagementService.start(content, context);
    }

    @Override
    public void displayContent(MarketingContent<MarketingContentModel> content, FragmentManager fragmentManager,
            BillboardFragment fragment) {
        // commitAllowingStateLoss lets the change commit even after the activity has saved its
        // state, at the risk that it is lost if that state is restored.
        fragmentManager.beginTransaction().add(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void hideContent(MarketingContent<MarketingContentModel> content, FragmentManager fragmentManager,
            BillboardFragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
