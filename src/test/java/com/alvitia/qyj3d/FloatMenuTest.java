/*
 * Exercises the floating button the SDK adds to the window after login, its menu rows, the user
 * centre and the SDK's web pages. The float view is found among WindowManagerGlobal's views and
 * driven by handing MotionEvents straight to its onTouch. Started intents are read from
 * Robolectric's record of launched activities. One test points zw.server at a bare HttpServer to
 * control the gift reply, and another builds AccountActivity from the intent the menu started.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.oblalio.core.res.UIManager;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.usercenter.widget.FloatView;
import com.oblalio.ui.base.BaseWebView;
import com.oblalio.ui.base.WebActivity;
import com.oblalio.ui.floatview.AccountActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The float view, its menu and user centre, and the web pages. */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest extends SdkTestSupport {

    /**
     * Scans every view attached to a window and returns null when no FloatView is attached, which
     * the tests use to check that it is hidden.
     */
    private static FloatView floatView() {
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof FloatView) {
                return (FloatView) view;
            }
        }
        return null;
    }

    /**
     * Hands a single event straight to the float view's touch handler, with its first child as the
     * touched view, bypassing normal dispatch; down time and event time are both the current
     * uptime.
     */
    private void touch(int action, float x, float y) {
        FloatView view = floatView();
        long now = SystemClock.uptimeMillis();
        view.onTouch(view.getChildAt(0), MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A down and an up at the same point with no move between them, which the float view treats as
     * a click that opens the menu.
     */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
    }

    private View row(String id) {
        return floatView().findViewById(UIManager.getID(activity, id));
    }

    /**
     * Reads the URL extra of the next started WebActivity; if none has started, started returns
     * null and this throws NullPointerException.
     */
    private String openedUrl() {
        return started(WebActivity.class).getStringExtra(WebActivity.EXTRA_URL);
    }

    @Test
    public void floatViewShowsAfterLoginSnapsToAnEdgeAndDims() throws Exception {
        assertTrue(floatView() == null);
        loginVerified("flo");
        // Pausing the host removes the float view and resuming shows it again.
        controller.pause();
        assertTrue(floatView() == null);
        controller.resume();
        assertEquals(View.VISIBLE, floatView().getVisibility());
        // Releasing after a drag to (600, 400) snaps the view to an edge; the expected x is the
        // display width less 10, the right edge for this drop.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 600, 400);
        touch(MotionEvent.ACTION_UP, 600, 400);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatView().getLayoutParams();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels - 10, params.x);
        // A drag is not a click, so the menu stays closed; the view then dims after idling, which
        // is polled because it happens later.
        assertEquals(View.GONE, row("ll_menu").getVisibility());
        await(() -> params.alpha < 1f);
    }

    @Test
    public void menuRowsOpenTheirPagesAndTheVipRowFollowsTheUser() throws Exception {
        loginVerified("menu");
        tap();
        // The VIP row stays hidden until the user is VIP.
        assertEquals(View.VISIBLE, row("ll_menu").getVisibility());
        assertEquals(View.GONE, row("ll_vip").getVisibility());
        // The feedback row opens its page directly, so the intent is already recorded.
        row("ll_feedback").performClick();
        assertEquals("https://sdkh5.gameplatform.example/service/", openedUrl());
        // With the user marked VIP on the server, the gift row first makes a request and opens its
        // page only after the reply, hence the await.
        server.setVip("menu", true);
        row("ll_gift").performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(openedUrl().startsWith("https://sdkh5.gameplatform.example/gift/"));
        // Reopening the menu after the gift reply shows the VIP row, because that reply set the
        // user's VIP flag.
        tap();
        assertEquals(View.VISIBLE, row("ll_vip").getVisibility());
        row("ll_vip").performClick();
        assertEquals("https://sdkh5.gameplatform.example/vip/", openedUrl());
        // The gift row is kept so it can be clicked after exiting clears the user, which must give
        // the log-in-again toast.
        View gift = row("ll_gift");
        sdk.exitGame();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        gift.performClick();
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensWithoutAUser() throws Exception {
        loginVerified("gone");
        // Clearing the user after login leaves the float view in place; the menu must still open,
        // with the VIP row hidden.
        UserManager.getInstance().setUserInfo(null);
        tap();
        assertEquals(View.VISIBLE, row("ll_menu").getVisibility());
        assertEquals(View.GONE, row("ll_vip").getVisibility());
    }

    @Test
    public void giftOpensNothingWhenTheReplyHasNoGift() throws Exception {
        loginVerified("nogift");
        // Holds the data part of each reply; the handler wraps it in a code-0 envelope for every
        // request, whatever the path.
        AtomicReference<String> data = new AtomicReference<>("{\"is_vip\":true}");
        // Port 0 lets the system pick a free port, which is read back from getAddress for
        // zw.server.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", ex -> {
            byte[] out = ("{\"code\":0,\"msg\":\"\",\"data\":" + data.get() + "}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        bare.start();
        System.setProperty("zw.server", "http://127.0.0.1:" + bare.getAddress().getPort());
        try {
            row("ll_gift").performClick();
            // The first reply has the VIP flag but no gift data; waiting on the flag shows the
            // reply was applied, and still no page opens.
            await(() -> UserManager.getInstance().getUserInfo().isVip());
            // A reply that clears the flag and carries an empty ui object must also open no
            // WebActivity.
            data.set("{\"is_vip\":false,\"ui\":{}}");
            row("ll_gift").performClick();
            await(() -> !UserManager.getInstance().getUserInfo().isVip());
            assertEquals(null, started(WebActivity.class));
        } finally {
            bare.stop(0);
        }
    }

    @Test
    public void userCentreShowsTheAccountAndChangesThePhone() throws Exception {
        loginVerified("phone");
        tap();
        row("ll_account").performClick();
        // The menu only records the intent, so the centre is built from it here, and its onCreate
        // then finds the logged-in user.
        Activity centre = Robolectric.buildActivity(AccountActivity.class, started(AccountActivity.class)).setup().get();
        assertEquals("phone", ((TextView) centre.findViewById(UIManager.getID(centre, "zw_account_name"))).getText().toString());
        EditText phone = centre.findViewById(UIManager.getID(centre, "zw_float_btn_account_bind_phone_number"));
        EditText code = centre.findViewById(UIManager.getID(centre, "zw_float_btn_account_bind_phone_code"));
        View getCode = centre.findViewById(UIManager.getID(centre, "zw_float_btn_account_bind_phone_get_code"));
        View submit = centre.findViewById(UIManager.getID(centre, "zw_bind_btn_submit"));
        // A five-digit number is refused with a toast.
        phone.setText("12345");
        getCode.performClick();
        assertEquals("请输入正确的手机号～", ShadowToast.getTextOfLatestToast());
        phone.setText("13800138000");
        getCode.performClick();
        awaitRequests("/userapi/send_code", 1);
        // Picks a code certain to differ from the one the server sent, so the first submit must
        // fail.
        code.setText("000000".equals(server.lastCode("13800138000")) ? "111111" : "000000");
        submit.performClick();
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The real code finishes the centre with the phone-changed toast.
        code.setText(server.lastCode("13800138000"));
        submit.performClick();
        await(centre::isFinishing);
        assertEquals("换绑手机成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPagesKeepHttpAndHandOtherSchemesToTheirApps() {
        // Builds a WebActivity and then a separate BaseWebView on it, so that its settings and
        // WebViewClient can be read directly.
        Activity page = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra(WebActivity.EXTRA_URL, "https://sdkh5.gameplatform.example/welfare/")).setup().get();
        // Sets the flags to FLAG_HAS_CODE alone, so the check below shows that constructing
        // BaseWebView leaves them unchanged.
        page.getApplicationInfo().flags = ApplicationInfo.FLAG_HAS_CODE;
        BaseWebView web = new BaseWebView(page);
        assertEquals(ApplicationInfo.FLAG_HAS_CODE, page.getApplicationInfo().flags);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf((WebView) web).getWebViewClient();
        // An https URL loads in the view: false means the load is not overridden, and the page
        // stays open.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://sdkh5.gameplatform.example/pay/"));
        assertFalse(page.isFinishing());
        // checkActivities(true) makes startActivity throw for intents that no installed activity
        // resolves, so the next schemes behave as if their apps were absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With no app for this scheme, the client still takes the URL and shows an alert while
        // keeping the page open.
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(page.isFinishing());
        // For this scheme the missing app instead gives a toast and finishes the page, which is
        // seen once the looper idles.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay"));
        shadowOf(page.getMainLooper()).idle();
        assertEquals("请确认已安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }
}
