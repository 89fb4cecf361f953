/*
 * Covers payNew: refusing bad input or a missing user, the pay page and its URL, the route through
 * the anti-addiction alert and real name for users not yet verified, the minor's confirmation, and
 * the background checks of unfinished orders. Orders are built by payJson, and the pay page is
 * rebuilt from the WebActivity intent the SDK started. Results are read from Unity messages, the
 * page's loaded URL and the server's request log.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.oblalio.core.status.PayOrderInfo;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.ui.base.WebActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** payNew, pay behind the real name, and the order checks. */
@RunWith(RobolectricTestRunner.class)
public class PayTest extends SdkTestSupport {
    /**
     * Both pass the real-name check; the tests treat the first as an adult and the second as a
     * minor.
     */
    private static final String ADULT_ID = "11010119900307123X";
    private static final String MINOR_ID = "110101201503071234";

    /**
     * Fills every other field with its key plus 1. With price 6 and exchange 10 the productName is
     * 60钻石, and the page URL later shows total_charge 600 and product_name 钻石.
     */
    private static String payJson(String orderId, int price) throws Exception {
        JSONObject json = new JSONObject();
        for (String key : new String[]{"playerId", "playerName", "playerLevel", "serverId", "serverName", "productId",
                "productDesc", "custom", "agent"}) {
            json.put(key, key + "1");
        }
        return json.put("postAmount", price).put("exchange", 10).put("productName", price * 10 + "钻石")
                .put("orderId", orderId).put("payCallbackUrl", "https://game.example/notify").toString();
    }

    /**
     * After the real-name screen, the alert that follows is answered with its neutral button,
     * which leaves the session ready to pay.
     */
    private void loginWithRealName(String account, String idCard) throws Exception {
        loginVerified(account);
        realName(idCard);
        confirmAlert(DialogInterface.BUTTON_NEUTRAL);
    }

    private ActivityController<WebActivity> awaitPayPage() {
        // A one-element array lets the lambda keep the intent it found, because started consumes
        // intents and a second call would not return it.
        Intent[] page = new Intent[1];
        await(() -> (page[0] = started(WebActivity.class)) != null);
        return Robolectric.buildActivity(WebActivity.class, page[0]).setup();
    }

    private static WebView webView(WebActivity page) {
        // The pay page's WebView is taken as the first child of the content view.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void confirmAlert(int button) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    @Test
    public void payWithoutUserFailsAndAMissingKeySendsNothing() throws Exception {
        // Putting null removes orderId from the JSON, and payNew then sends nothing to Unity; a
        // full order with no logged-in user gets err|.
        sdk.payNew(activity, activity, new JSONObject(payJson("o0", 6)).put("orderId", null).toString());
        assertTrue(unity.isEmpty());
        sdk.payNew(activity, activity, payJson("o1", 6));
        assertEquals("SdkManager.SDKPayResultCallBack(err|)", unity.get(0));
    }

    @Test
    public void adultPaysOnThePayPageAndBackTellsUnityErr() throws Exception {
        loginWithRealName("payer", ADULT_ID);
        sdk.payNew(activity, activity, payJson("order-1", 6));
        ActivityController<WebActivity> page = awaitPayPage();
        Uri url = Uri.parse(shadowOf(webView(page.get())).getLastLoadedUrl());
        assertEquals("order-1", url.getQueryParameter("out_trade_no"));
        // The URL carries 600 for a price of 6, and the product name without the leading 60.
        assertEquals("600", url.getQueryParameter("total_charge"));
        assertEquals("钻石", url.getQueryParameter("product_name"));
        assertEquals(UserManager.getInstance().getUserInfo().getAccess_token(), url.getQueryParameter("access_token"));
        // Backing out of the page and destroying it tells Unity err| and later sends a check_order
        // for this order.
        page.get().onBackPressed();
        page.pause().stop().destroy();
        awaitUnity("SdkManager.SDKPayResultCallBack(err|)");
        await(() -> server.received("/payapi/check_order").stream()
                .anyMatch(r -> "order-1".equals(r.getAsJsonObject("extra").get("out_trade_no").getAsString())));
    }

    @Test
    public void unverifiedPayGoesThroughAntiAddictionAndRealName() throws Exception {
        loginVerified("newbie");
        sdk.payNew(activity, activity, payJson("order-2", 6));
        // An unverified user first meets an alert; its positive button leads to a second real-name
        // check with scene pay, and the adult ID then reaches the pay page.
        confirmAlert(DialogInterface.BUTTON_POSITIVE);
        assertEquals("pay", awaitRequests("/userapi/check_real_name", 2).get(1).get("scene").getAsString());
        realName(ADULT_ID);
        awaitPayPage();
    }

    @Test
    public void minorWithinLimitConfirmsOnThePayDialog() throws Exception {
        loginWithRealName("teen", MINOR_ID);
        sdk.payNew(activity, activity, payJson("order-3", 6));
        // For the minor, the first alert leads to a second real-name check, and then a dialog
        // titled 确认支付 must be confirmed before the page opens.
        confirmAlert(DialogInterface.BUTTON_POSITIVE);
        awaitRequests("/userapi/check_real_name", 2);
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "确认支付".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        confirmAlert(DialogInterface.BUTTON_POSITIVE);
        awaitPayPage();
    }

    @Test
    public void orderChecksReportPayedAndDropClosedOrders() throws Exception {
        loginWithRealName("buyer", ADULT_ID);
        sdk.payNew(activity, activity, payJson("order-A", 6));
        ActivityController<WebActivity> page = awaitPayPage();
        WebView web = webView(page.get());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1");
        assertTrue(page.get().isFinishing());
        page.pause().stop().destroy();
        awaitUnity("SdkManager.SDKPayResultCallBack(suc|0)");
        // The second order's page is closed unpaid; three check_order requests arrive, and both
        // orders sit in the old-order list.
        sdk.payNew(activity, activity, payJson("order-B", 6));
        awaitPayPage().pause().stop().destroy();
        awaitRequests("/payapi/check_order", 3);
        assertTrue(PayOrderInfo.inOldOrder("order-A") && PayOrderInfo.inOldOrder("order-B"));
        // The server now reports A as payed at 600 and B as closed; idling the looper in 5-second
        // steps lets the periodic checks run until both leave the list.
        server.markOrder("order-A", "payed", 600);
        server.markOrder("order-B", "close", 0);
        await(() -> {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return !PayOrderInfo.inOldOrder("order-A") && !PayOrderInfo.inOldOrder("order-B");
        });
        // The paid order is also reported to othersdk with its order_no.
        await(() -> server.received("/trackapi/othersdk").stream()
                .anyMatch(r -> "order-A".equals(r.getAsJsonObject("extra").get("order_no").getAsString())));
    }
}
