package com.alvitia.qyj3d;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric launches MainApplication and UnityMainActivity, the platform stand-in
 * runs on a free loopback port (zw.server points there), and this plays Unity's part: initSdk,
 * then login, printing what Unity hears. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample extends SdkTestSupport {

    @Test
    public void startTheGame() {
        System.out.println("[example] platform stand-in at " + System.getProperty("zw.server"));
        initSdk();
        System.out.println("[example] platform answered the signed active report: "
                + server.received("/trackapi/active").get(0).get("sign"));
        sdk.login(activity, activity, "");
        assertTrue(shownDialog().isShowing());
        System.out.println("[example] the login screen is showing (account, password, login)");
    }
}
