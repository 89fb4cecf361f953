package com.oblalio.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblalio.core.UnionSDK;

/**
 * A web page of the platform in a BaseWebView. For the pay page, closing it reports whether the
 * payment was handed to a wallet app (a link of another scheme).
 */
public class WebActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PAY = "pay";
    private boolean mHandedOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        BaseWebView webView = new BaseWebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        String scheme = intent.getScheme();
        mHandedOff |= scheme != null && !scheme.startsWith("http");
    }

    @Override
    protected void onDestroy() {
        if (getIntent().getBooleanExtra(EXTRA_PAY, false)) {
            UnionSDK.getInstance().onPayClosed(this, mHandedOff);
        }
        super.onDestroy();
    }
}
