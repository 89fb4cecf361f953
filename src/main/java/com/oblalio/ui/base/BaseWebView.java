/*
 * Configures an embedded web view for the app's pages: every constructor stores the context and
 * calls init, which turns on JavaScript, cookies and wide-viewport layout, forces network loads,
 * and installs a client that keeps http and https links inside the view. Links with any other
 * scheme are handed to external apps through an ACTION_VIEW intent. After such a hand-off the
 * hosting context is cast to Activity and finished, so the view must live inside an Activity. SSL
 * errors cancel the load, and web contents debugging is turned on only for debuggable builds.
 */
package com.oblalio.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblalio.core.utils.LogUtil;
import com.oblalio.core.utils.UiUtil;

public class BaseWebView extends WebView {
    private Context mContext;

    public BaseWebView(Context context) {
        super(context);
        // Stored before init runs, because init reads mContext for the debuggable check; each
        // constructor follows the same order so every inflation path gets identical settings.
        mContext = context;
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init();
    }

    private void init() {
        WebSettings webSettings = getSettings();
        webSettings.setAppCacheEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network rather than the HTTP cache, even though
        // the app cache is enabled on the line above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true);
        webSettings.setJavaScriptEnabled(true);//支持javascript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("shouldOverrideUrlLoading = " + url);
                // Returning false lets the WebView load http and https URLs itself; any other
                // scheme, such as a payment or app link, falls to the branch below and is handled
                // outside the view.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                } else {
                    LogUtil.d("url = " + url);
                    // 非 http 链接交给外部应用处理，随后关闭当前页面（支付宝未安装提示时除外）
                    boolean finishFlag = true;
                    // If no installed app can handle the intent, startActivity throws and the
                    // catch chooses the user feedback by scheme.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        // Only for the alipays: and alipay prefixes is finishFlag cleared, so the
                        // page stays open while the install dialog waits; both dialog buttons then
                        // finish the Activity themselves.
                        if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                            finishFlag = false;
                            new AlertDialog.Builder(getContext())
                                    .setMessage("未检测到支付宝客户端，请安装后重试。")
                                    .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                            getContext().startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                            ((Activity) getContext()).finish();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加取消
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((Activity) getContext()).finish();
                                        }
                                    }).show();
                        } else {
                            // Every other unhandled scheme gets a long toast, and the finally
                            // block then closes the page.
                            UiUtil.showLongToastOnUiThread(getContext(),"请确认已安装微信");
                        }

                        return true;
                    } finally {
                        // The finally block runs on both the success and the failure path, so the
                        // Activity finishes after a successful hand-off and after the toast, but
                        // not while the dialog is showing.
                        if (finishFlag) {
                            ((Activity) getContext()).finish();
                        }
                    }

                    return true;
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses every certificate error, so a page whose certificate fails
                // validation does not load at all.
                handler.cancel();
            }
        });

        setWebChromeClient(new BaseWebChromeClient());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            // FLAG_DEBUGGABLE is set only in debuggable builds, so remote inspection of web
            // contents stays off in release builds; the API exists from KitKat on.
            if ((0 != (ApplicationInfo.FLAG_DEBUGGABLE & appInfo.flags))) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//HTTPS 页面不加载 HTTP 混合内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }
}
