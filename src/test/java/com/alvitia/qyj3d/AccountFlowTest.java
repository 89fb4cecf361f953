/*
 * Drives account flows end to end against the local PlatformServer: real-name entry after a
 * verified login, the bind-phone prompt that follows, the heartbeat, logout and the exit dialog.
 * Each test logs in through SdkTestSupport and then waits on server request counts, toasts, Unity
 * messages and dialogs rather than fixed delays. Short real sleeps appear only where a test must
 * confirm that nothing more arrives.
 */
package com.alvitia.qyj3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.oblalio.core.common.event.HeartbeatEvent;
import com.oblalio.core.usercenter.UserManager;
import com.oblalio.core.utils.PreferenceUtil;
import com.oblalio.ui.floatview.AccountActivity;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Real name at login, bind-phone check, heartbeat, logout and exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends SdkTestSupport {

    /**
     * Polls until the latest AlertDialog exists and is showing, then returns it; await fails the
     * test after its time limit.
     */
    private AlertDialog awaitAlert() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void realNameThenBindPhonePromptThenHeartbeat() throws Exception {
        loginVerified("alice");
        awaitRequests("/userapi/check_real_name", 1);
        // A malformed ID gets a toast and leaves the real-name screen up for a second try.
        realName("123");
        await(() -> "身份证号码不正确".equals(ShadowToast.getTextOfLatestToast()));
        realName("11010119900307123X");
        // The bind-phone check runs only after an accepted real name; the alert that follows opens
        // AccountActivity from its positive button.
        awaitRequests("/userapi/check_bind_tel", 1);
        AlertDialog prompt = awaitAlert();
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(started(AccountActivity.class) != null);
        awaitRequests("/userapi/heartbeat", 1);
    }

    @Test
    public void dontRemindSetsThePreferenceAndSkipsThePromptNextTime() throws Exception {
        loginVerified("bob");
        realName("11010119900307123X");
        // The negative button is the don't-remind choice and stores is_remind_bind_phone as true.
        press(awaitAlert(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceUtil.getBoolean(activity, "is_remind_bind_phone"));
        awaitRequests("/userapi/heartbeat", 1);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Verifies a second login for the same account. The heartbeat count reaching two shows
        // that the flow ran again, and the latest dialog still being the first one shows that no
        // new prompt appeared.
        sdk.onLoginVerifyed(activity, server.exchange(login("bob", "pw123456").getString("sdk_authorize_code")));
        awaitRequests("/userapi/heartbeat", 2);
        assertTrue(first == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void heartbeatRepeatsWhileOnAndStopsWhenOff() throws Exception {
        loginVerified("carol");
        EventBus.getDefault().post(new HeartbeatEvent(true));
        awaitRequests("/userapi/heartbeat", 1);
        // Advances the main looper's clock by a minute, so the repeating heartbeat fires again
        // without real waiting.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitRequests("/userapi/heartbeat", 2);
        EventBus.getDefault().post(new HeartbeatEvent(false));
        // After heartbeat is switched off, two minutes of looper time plus a short real sleep for
        // any request still in flight must add nothing to the two heartbeats already seen.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(120));
        Thread.sleep(200);
        assertEquals(2, server.received("/userapi/heartbeat").size());
    }

    @Test
    public void logoutTellsUnityOnceWhileLoggedIn() throws Exception {
        loginVerified("dave");
        sdk.logout(activity, activity);
        await(() -> unity.contains("SdkManager.LogoutSdkCallBack()"));
        assertFalse(PreferenceUtil.getBoolean(activity, "is_login"));
        // Switching account after logout must not send a second logout message to Unity, because
        // the SDK is no longer logged in.
        sdk.switchAccount(activity, activity);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, unity.stream().filter(m -> m.contains("LogoutSdkCallBack")).count());
    }

    @Test
    public void exitClearsUserAndTellsUnityWhileContinueRestartsHeartbeat() throws Exception {
        loginVerified("erin");
        sdk.exitGame();
        // The negative button continues the game: the heartbeat runs and no exit message reaches
        // Unity.
        press(awaitAlert(), DialogInterface.BUTTON_NEGATIVE);
        awaitRequests("/userapi/heartbeat", 1);
        assertFalse(unity.contains("SdkManager.SdkEitSuccessCallBack()"));
        // The positive button of showExitDialog exits: Unity hears the exit callback and the
        // stored user is cleared.
        sdk.showExitDialog(activity, activity);
        press(awaitAlert(), DialogInterface.BUTTON_POSITIVE);
        awaitUnity("SdkManager.SdkEitSuccessCallBack()");
        assertNull(UserManager.getInstance().getUserInfo());
    }
}
