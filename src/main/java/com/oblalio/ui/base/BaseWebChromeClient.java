/*
 * A web chrome client whose only override handles page titles.
 */
package com.oblalio.ui.base;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the page's title as its Activity's title.
 */
public class BaseWebChromeClient extends WebChromeClient {

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Only a WebView built with an Activity context changes a title; otherwise the page title
        // is dropped.
        if (view.getContext() instanceof Activity) {
            ((Activity) view.getContext()).setTitle(title);
        }
    }
}
